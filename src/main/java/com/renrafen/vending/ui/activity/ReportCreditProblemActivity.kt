package com.renrafen.vending.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import com.renrafen.vending.R
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.ui.automatic_reports.sale_point_recharge.scan_section.ScanSalePointForReportFragment
import com.renrafen.vending.ui.automatic_reports.sale_point_recharge.scan_section.ScanSalePointForReportFragmentArgs
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Report of a credit problem, opened from the main page (request 4): the form asks for the amount,
 * the time it happened (now, unless changed) and notes, then the scan of the sale point finds the
 * machine it happened at, to which the ticket is sent; a sent ticket ends the report with RESULT_OK.
 */
@AndroidEntryPoint(BaseActivity::class)
class ReportCreditProblemActivity : Hilt_ReportCreditProblemActivity() {

    private val hhmm = SimpleDateFormat("HH:mm", Locale.ROOT).apply { isLenient = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_form)
        ActivityCompat.requireViewById<TextView>(this, R.id.reportTitle).setText(R.string.screen_report_credit_problem)
        val amount = ActivityCompat.requireViewById<EditText>(this, R.id.reportAmount).apply { isVisible = true }
        val time = ActivityCompat.requireViewById<EditText>(this, R.id.reportTime).apply { isVisible = true; setText(hhmm.format(Date())) }
        val form = ActivityCompat.requireViewById<View>(this, R.id.reportForm)
        supportFragmentManager.addOnBackStackChangedListener { form.isVisible = supportFragmentManager.backStackEntryCount == 0 }
        form.isVisible = supportFragmentManager.backStackEntryCount == 0
        ActivityCompat.requireViewById<TextView>(this, R.id.reportSend).apply { setText(R.string.continue_btn) }.setOnClickListener {
            val value = amount.text.toString().replace(',', '.').toDoubleOrNull()
            // Today at the time entered, exactly as HH:mm, as the server reads it (2026-12-17T10:30).
            val entered = time.text.toString()
            val issueTime = runCatching { hhmm.format(hhmm.parse(entered)!!) }.getOrNull()?.takeIf { it == entered }
                ?.let { SimpleDateFormat("yyyy-MM-dd'T'", Locale.ROOT).format(Date()) + it }
            if (value == null || value <= 0 || issueTime == null) {
                amount.error = getString(R.string.report_amount_invalid)
                return@setOnClickListener
            }
            val args = ScanSalePointForReportFragmentArgs(value.toString(), issueTime,
                ActivityCompat.requireViewById<EditText>(this, R.id.reportNotes).text.toString(), NfcManager(this).nfcStatus != 0)
            form.isVisible = false
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ScanSalePointForReportFragment().apply { arguments = args.toBundle() })
                .addToBackStack(null)
                .commit()
        }
    }
}
