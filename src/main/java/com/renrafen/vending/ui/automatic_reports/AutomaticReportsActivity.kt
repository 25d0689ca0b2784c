package com.renrafen.vending.ui.automatic_reports

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.activity.SendFaultActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Automatic report of the type in the REPORT_TYPE extra: a machine fault (FAULT_VM_ND,
 * FAULT_VM_OFF) or the title of an online recharge issue. Opened from the fault report and the
 * credit recharge screens.
 */
class AutomaticReportsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_automatic_reports, SendFaultActivity.faultText(this, intent.getStringExtra("REPORT_TYPE")))
    }
}
