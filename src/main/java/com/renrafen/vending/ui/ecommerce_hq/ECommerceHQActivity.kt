package com.renrafen.vending.ui.ecommerce_hq

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Online ordering, opened from its banner on the home page.
 */
class ECommerceHQActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_ecommerce_hq)
    }
}
