package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.ui.activity.SendFaultActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Automatic report of the type in the REPORT_TYPE extra, opened where the current wallet has
 * ticket automation: a machine fault (FAULT_VM_ND, FAULT_VM_OFF) from the fault report screen goes
 * through openVmFaultTicket; the title of an online recharge issue, from the credit recharge
 * screen, through checkOnlineRechargeReport.
 */
@AndroidEntryPoint(ReportFormActivity::class)
class AutomaticReportsActivity : Hilt_AutomaticReportsActivity() {

    private val reportType get() = intent.getStringExtra("REPORT_TYPE")

    override fun reportTitle() = SendFaultActivity.faultText(this, reportType)

    override suspend fun send() = sent(
        if (reportType?.startsWith("FAULT_VM") == true) reportsRepository.openVmFaultTicket(reportType!!, notes)
        else reportsRepository.checkOnlineRechargeReport(notes)
    )
}
