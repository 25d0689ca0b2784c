package com.renrafen.vending.ui.automatic_reports.ocs

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Report of a problem with an OCS purchase, opened from the report menu.
 */
class ReportOcsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_report_ocs)
    }
}
