package com.renrafen.vending.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import com.renrafen.vending.R
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.ui.automatic_reports.sale_point_recharge.scan_section.ScanSalePointForReportFragment
import com.renrafen.vending.ui.automatic_reports.sale_point_recharge.scan_section.ScanSalePointForReportFragmentArgs
import dagger.hilt.android.AndroidEntryPoint
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Report of a credit problem, opened from the main page (request 4): the form asks for the amount,
 * the time it happened (now, unless changed) and notes, then the scan of the sale point finds the
 * machine it happened at, to which the ticket is sent; a sent ticket ends the report with RESULT_OK.
 */
@AndroidEntryPoint(BaseActivity::class)
class ReportCreditProblemActivity : Hilt_ReportCreditProblemActivity() {

    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_form)
        requireViewById<TextView>(R.id.reportTitle).setText(R.string.screen_report_credit_problem)
        val amount = requireViewById<EditText>(R.id.reportAmount).apply { isVisible = true }
        val time = requireViewById<EditText>(R.id.reportTime).apply { isVisible = true; setText(LocalTime.now().format(hhmm)) }
        val form = requireViewById<View>(R.id.reportForm)
        supportFragmentManager.addOnBackStackChangedListener { form.isVisible = supportFragmentManager.backStackEntryCount == 0 }
        requireViewById<TextView>(R.id.reportSend).apply { setText(R.string.continue_btn) }.setOnClickListener {
            val value = amount.text.toString().replace(',', '.').toDoubleOrNull()
            val issueTime = runCatching { LocalDate.now().atTime(LocalTime.parse(time.text, hhmm)) }.getOrNull()
            if (value == null || value <= 0 || issueTime == null) {
                amount.error = getString(R.string.report_amount_invalid)
                return@setOnClickListener
            }
            val args = ScanSalePointForReportFragmentArgs(value.toString(), issueTime.toString(),
                requireViewById<EditText>(R.id.reportNotes).text.toString(), NfcManager(this).nfcStatus != 0)
            form.isVisible = false
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ScanSalePointForReportFragment().apply { arguments = args.toBundle() })
                .addToBackStack(null)
                .commit()
        }
    }
}
