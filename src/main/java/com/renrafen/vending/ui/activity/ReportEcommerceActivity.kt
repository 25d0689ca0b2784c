package com.renrafen.vending.ui.activity

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Report of a problem with an online order, opened from the report menu.
 */
class ReportEcommerceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_report_ecommerce)
    }
}
