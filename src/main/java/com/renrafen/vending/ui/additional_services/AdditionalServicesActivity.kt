package com.renrafen.vending.ui.additional_services

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * The wallet's additional services, opened from the main page, the home page and a purchase
 * detail.
 */
class AdditionalServicesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_additional_services)
    }

    companion object {
        @JvmStatic
        fun getNavigationIntent(activity: Activity) = Intent(activity, AdditionalServicesActivity::class.java)
    }
}
