package com.renrafen.vending.ui.activity

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Choice of the vending machine a sold-out report is about, opened from the main page. TAG names
 * this screen to the location settings dialog.
 */
class ReportSelectVMActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_report_select_vm)
    }

    companion object {
        const val TAG = "ReportSelectVMActivity"
    }
}
