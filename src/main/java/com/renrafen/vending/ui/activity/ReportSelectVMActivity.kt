package com.renrafen.vending.ui.activity

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renrafen.vending.R
import com.renrafen.vending.manager.eventbus.event.OnReportDeviceItemClick
import com.renrafen.vending.manager.eventbus.event.RetryScanInDiagnosticSessionEvent
import com.renrafen.vending.ui.automatic_reports.loggedEvents
import com.renrafen.vending.ui.automatic_reports.reportSent
import com.renrafen.vending.ui.automatic_reports.sent
import com.renrafen.vending.ui.fragment.ReportDiagnosticSelectVMFragment
import com.renrafen.vending.util.network.SmartVendingClient
import com.squareup.otto.Subscribe
import kotlinx.coroutines.launch

/**
 * Choice of the vending machine a sold-out report is about, opened from the main page (request 4):
 * the machines nearby are found as the connection diagnostic finds them (its scan and list, or an
 * NFC tap), and the one picked gets the sold-out ticket (openTicketForFaultOrSoldOut), with the
 * events logged on the device; a sent ticket ends the screen with RESULT_OK. TAG names this screen
 * to the location settings dialog.
 */
class ReportSelectVMActivity : ReportDiagnosticSelectVMActivity() {

    override fun createFragment(position: Int): Fragment =
        ReportDiagnosticSelectVMFragment.newInstance(intent.getBooleanExtra(EXTRA_IS_BLUETOOTH_ENABLED, false), R.string.screen_report_select_vm)

    // Otto finds a listener's handlers in its own class only: the diagnostic's are handed on.
    @Subscribe
    override fun onReportDeviceItemClicked(onReportDeviceItemClick: OnReportDeviceItemClick) =
        super.onReportDeviceItemClicked(onReportDeviceItemClick)

    @Subscribe
    override fun onRetryScanInDiagnosticSessionEvent(event: RetryScanInDiagnosticSessionEvent) =
        super.onRetryScanInDiagnosticSessionEvent(event)

    /** The machine picked, from the list or by its tag: the sold-out ticket names it. */
    override fun tryConnection(deviceAddress: String?) {
        lifecycleScope.launch {
            reportSent(sent(SmartVendingClient.openTicketForFaultOrSoldOut(this@ReportSelectVMActivity, "SOLD_OUT", null, "SOLD_OUT", loggedEvents(), deviceAddress)))
        }
    }

    companion object {
        const val TAG = "ReportSelectVMActivity"
    }
}
