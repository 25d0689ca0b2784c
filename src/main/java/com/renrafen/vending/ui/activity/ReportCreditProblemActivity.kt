package com.renrafen.vending.ui.activity

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Report of a credit problem, opened from the main page.
 */
class ReportCreditProblemActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_report_credit_problem)
    }
}
