package com.renrafen.vending.ui.additional_services

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseMvvmActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * The wallet's additional services, opened from the main page, the home page and a purchase
 * detail: the user's welfare services (additional_services_nav), each opening its detail.
 */
@AndroidEntryPoint(BaseMvvmActivity::class)
class AdditionalServicesActivity : Hilt_AdditionalServicesActivity() {

    override fun getLoadingView(): FrameLayout = ActivityCompat.requireViewById(this, R.id.spinnerContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_additional_services)
        (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController
            .setGraph(R.navigation.additional_services_nav)
    }

    companion object {
        @JvmStatic
        fun getNavigationIntent(activity: Activity) = Intent(activity, AdditionalServicesActivity::class.java)
    }
}
