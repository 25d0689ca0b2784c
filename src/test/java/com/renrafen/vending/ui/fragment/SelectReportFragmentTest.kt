/*
 * Tests each report that the support tab offers. openReport builds the main page, with or without
 * the post-login extras, goes to the support tab and the report card, and clicks the menu row
 * whose title matches a string resource. next then builds the activity the previous screen
 * started, so each test chains screens one at a time. A report is verified by finding the backend
 * ticket whose details equal the typed notes. Reports that need a sale point rely on machineNearby
 * and a scan. After each test the demo machine is powered off and the main page's scheduled task
 * is stopped.
 */
package com.renrafen.vending.ui.fragment

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.LastTransactionRealm
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.activity.ReportCreditProblemActivity
import com.renrafen.vending.ui.activity.ReportFaultActivity
import com.renrafen.vending.ui.activity.ReportSelectVMActivity
import com.renrafen.vending.ui.activity.SendFaultActivity
import com.renrafen.vending.ui.automatic_reports.AutomaticReportsActivity
import com.renrafen.vending.ui.automatic_reports.gift_card.ReportGiftCardActivity
import com.renrafen.vending.ui.reports.ReportsActivity
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import java.math.BigDecimal
import java.time.Duration
import machine.Machine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The reports as the support tab offers them: each opened from its row of the report menu. */
@RunWith(RobolectricTestRunner::class)
class SelectReportFragmentTest {

    /**
     * A getter, so the application is fetched again on each use.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by openReport, so next(main, …) must come after it.
     */
    private lateinit var main: MainPageActivity
    /**
     * The report tests that scan expect this machine, with serial "SVD1000001".
     */
    private val coffee = Machine(testBackend, "00:11:22:33:44:55", "SVD1000001")

    @After
    fun tearDown() {
        coffee.powerOff()
        MainPageActivity.stopScheduledServerTask()
    }

    /**
     * With the default of 0 it runs only the tasks already due, without advancing the clock.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The main page behind the login (or as the launcher starts it, logging in again), its support
     * tab, the report card, then the menu's row with this title.
     */
    private fun openReport(title: Int, afterLogin: Boolean = true) {
        // With afterLogin false the post-login extras are left off, so the page performs its
        // automatic login as a launcher start would.
        goOnline()
        val intent = Intent(context, MainPageActivity::class.java)
        if (afterLogin) intent.putExtra("doAutomaticLogin", false).putExtra("LEGAL_CONTENT_ACCEPTED", true).putExtra("EXTRA_DO_NOT_CONNECT", true)
        main = Robolectric.buildActivity(MainPageActivity::class.java, intent).setup().get()
        // Moves the clock 1.1 s before the first tab click.
        idle(1100)
        main.requireViewById<View>(R.id.action_support).performClick()
        idle()
        main.requireViewById<View>(R.id.reportCard).performClick()
        idle()
        // Throws a ClassCastException if the report card did not bring up SelectReportFragment.
        val menu = (main.currentFragment as SelectReportFragment).requireView().requireViewById<RecyclerView>(R.id.reportRv)
        // Matches a row on its title text against the resource, and only among the rows the
        // RecyclerView has laid out.
        val row = { (0 until menu.childCount).map { menu.getChildAt(it) }.firstOrNull { it.requireViewById<TextView>(R.id.reportTitleTxt).text == main.getString(title) } }
        // The menu's rows can arrive after the fragment shows, for example rows that depend on the
        // wallet's services.
        idleMainUntil { row() != null }
        row()!!.performClick()
        idle()
    }

    /** The activity the main page (or a report screen) started last, as the app starts it. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // peek does not consume the intent, so the wait leaves it for the next line.
        // nextStartedActivity then consumes it, and a later call from the same screen gets the one
        // after.
        idleMainUntil { shadowOf(from).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get().also { idle() }
    }

    /**
     * Each pair is an EditText id and the text to set in it.
     */
    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> activity.requireViewById<EditText>(id).setText(text) }

    /**
     * Returns the first backend ticket whose details equal this text, or null while none exists.
     */
    private fun ticket(details: String) = testBackend.tickets().firstOrNull { it.get("details")?.asString == details }

    /** The nearby-devices permissions, location and Bluetooth on, and the demo machine advertising. */
    private fun machineNearby() {
        // Only the permissions the scan needs are granted here. The camera permission is not.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        Settings.Secure.putInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        coffee.powerOn()
    }

    /**
     * Checks that the machine-off fault, with a note, becomes a FAULT_VM_OFF ticket and that
     * dismissing the alert leaves RESULT_OK.
     */
    @Test
    fun aFaultWithItsNoteReachesTheBackendsTickets() {
        logInAtBackend("+393331600001")
        openReport(R.string.fault_report)
        val fault = next(main, ReportFaultActivity::class.java)
        // The machine-off option leads to SendFaultActivity, whose title is the machine-off
        // string.
        fault.requireViewById<View>(R.id.faultMachineOff).performClick()
        val send = next(fault, SendFaultActivity::class.java)
        assertEquals(send.getString(R.string.fault_vm_off), send.requireViewById<TextView>(R.id.reportTitle).text)

        fill(send, R.id.reportNotes to "Lo schermo è nero")
        send.requireViewById<View>(R.id.reportSend).performClick()
        idleMainUntil { ticket("Lo schermo è nero") != null }
        assertEquals("FAULT_VM_OFF", ticket("Lo schermo è nero")!!.get("contentCode").asString)
        // Waits for a shown dialog that has a primary button, then clicks it. The result code is
        // read only after that click.
        val sent = { ShadowDialog.getShownDialogs().lastOrNull { it.findViewById<View>(R.id.alertPrimaryBtn) != null } }
        idleMainUntil { sent() != null }
        sent()!!.requireViewById<View>(R.id.alertPrimaryBtn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(send).resultCode)
    }

    @Test
    fun aFaultTheServerAlreadyHasIsRefusedAndItsReportStaysOpen() {
        logInAtBackend("+393331600007")
        goOnline()
        // Both screens are built from the same intent, so the second one sends the same fault type
        // with the same notes.
        val intent = Intent(context, SendFaultActivity::class.java).putExtra(SendFaultActivity.EXTRA_VM_FAULT_TYPE, "FAULT_VM_ND")
        // Reads the message of the last shown dialog, or null while there is none.
        val message = { ShadowDialog.getShownDialogs().lastOrNull()?.findViewById<TextView>(R.id.alertMessageTxt)?.text?.toString() }
        // Both screens exist before either one sends.
        val sends = List(2) { Robolectric.buildActivity(SendFaultActivity::class.java, intent).setup().get() }
        // The first send is expected to show the success label and the second the ticket error.
        for ((send, answer) in sends.zip(listOf(R.string.report_success_alert_label, R.string.error_ticket_send))) {
            fill(send, R.id.reportNotes to "Non eroga")
            send.requireViewById<View>(R.id.reportSend).performClick()
            idleMainUntil { message() == context.getString(answer) }
        }
        // One ticket only: the refused send adds nothing at the backend.
        assertEquals(1, testBackend.tickets().count { it.get("details")?.asString == "Non eroga" })
        // The refused report is not finishing, so the user can still edit or resend it.
        assertFalse(sends[1].isFinishing)
    }

    @Test
    fun withTicketAutomationTheFaultIsSentByTheAutomaticReport() {
        val phone = "+393331600002"
        logInAtBackend(phone)
        // Automation is enabled for wallet "10" and the device is trusted before the page starts,
        // so the automatic login fetches both.
        testBackend.enableTicketAutomation(phone, "10")
        testBackend.trustDevice(phone)
        openReport(R.string.fault_report, afterLogin = false)
        idleMainUntil { UserWalletDAO.hasAutomaticReports() } // the automatic login stored the wallet as the server has it
        val fault = next(main, ReportFaultActivity::class.java)
        // With automation on, this option leads to AutomaticReportsActivity instead of
        // SendFaultActivity.
        fault.requireViewById<View>(R.id.faultNotDispensing).performClick()
        val automatic = next(fault, AutomaticReportsActivity::class.java)

        fill(automatic, R.id.reportNotes to "Non scende il bicchiere")
        automatic.requireViewById<View>(R.id.reportSend).performClick()
        idleMainUntil { ticket("Non scende il bicchiere") != null }
        // The automatic path still files the ticket with content code FAULT_VM_ND.
        assertEquals("FAULT_VM_ND", ticket("Non scende il bicchiere")!!.get("contentCode").asString)
    }

    @Test
    fun aWalletsTicketServiceOffersItsReportWhichSendsItsTicket() {
        val phone = "+393331600003"
        logInAtBackend(phone)
        // The gift card row is listed only because this service is added to the wallet before
        // openReport.
        testBackend.addServices(phone, "10", "TICKET_GIFT_CARD_PURCHASE")
        openReport(R.string.gift_card_banner_title)
        val giftCard = next(main, ReportGiftCardActivity::class.java)

        fill(giftCard, R.id.reportNotes to "Codice non valido")
        giftCard.requireViewById<View>(R.id.reportSend).performClick()
        idleMainUntil { ticket("Codice non valido") != null }
        assertEquals("GIFT_CARD", ticket("Codice non valido")!!.get("contentCode").asString)
    }

    @Test
    fun aCreditProblemWithAmountAndNotesReachesTheBackendAfterTheSalePointIsScanned() {
        logInAtBackend("+393331600004")
        machineNearby()
        openReport(R.string.credit_problem)
        val report = next(main, ReportCreditProblemActivity::class.java)

        // The amount uses a decimal comma, "1,50", and reaches the ticket as 1.5.
        fill(report, R.id.reportAmount to "1,50", R.id.reportNotes to "Ha preso la moneta e non ha dato il caffè")
        report.requireViewById<View>(R.id.reportSend).performClick()
        idle(6000) // the scan the step started ends
        val machines = report.requireViewById<ListView>(R.id.scanMachines)
        // Exactly one machine has to be listed before the first item is clicked.
        idleMainUntil { machines.count == 1 }
        // ListView.performItemClick needs a view, so the adapter builds one for position 0.
        machines.performItemClick(machines.adapter.getView(0, null, machines), 0, 0)

        idleMainUntil { ticket("Ha preso la moneta e non ha dato il caffè") != null }
        val ticket = ticket("Ha preso la moneta e non ha dato il caffè")!!
        assertEquals(1.5, ticket.get("requestedCredit").asDouble, 0.0)
        // The ticket holds the machine's serial without its "SVD" letters: "1000001" for
        // "SVD1000001".
        assertEquals("1000001", ticket.get("ticketSerialNumberVm").asString)
    }

    @Test
    fun aSoldOutReportNamesTheMachinePicked() {
        val phone = "+393331600006"
        logInAtBackend(phone)
        // Without TICKET_SOLD_OUT the sold-out row would not be in the menu.
        testBackend.addServices(phone, "10", "TICKET_SOLD_OUT")
        machineNearby()
        openReport(R.string.product_soldout)
        val report = next(main, ReportSelectVMActivity::class.java)
        val machines = report.requireViewById<ListView>(R.id.diagnosticDevices)
        idle(500) // the machine advertises to the scan
        // The scan list's items are the serials of the machines found.
        assertEquals("SVD1000001", machines.adapter.getItem(0))

        machines.performItemClick(machines.adapter.getView(0, null, machines), 0, 0)
        // A sold-out ticket of this user must exist. The serial is then read from the last
        // SOLD_OUT ticket at the backend.
        idleMainUntil { testBackend.tickets().any { it.get("type").asString == "SOLD_OUT" && it.get("userId").asString == UserDAO.getUserId() } }
        assertEquals("1000001", testBackend.tickets().last { it.get("type").asString == "SOLD_OUT" }.get("ticketSerialNumberVm").asString)
    }

    @Test
    fun theFridgeReportSendsTheCheckedProductsOnceItsMandatoryNoteIsWritten() {
        val phone = "+393331600005"
        // A machine on wallet "10" with a code as its third argument, used as the fridge's sale
        // point.
        testBackend.seedMachine("00:11:22:33:44:88", "SVD1000008", "CN-SVD-001122334488", "10", 7)
        logInAtBackend(phone)
        testBackend.addServices(phone, "10", "TICKET_FRIDGE")
        goOnline()
        // Opens a backend session so that both purchases below carry its token.
        val session = SmartVendingClient.startConnection(context, "10", null, "00:11:22:33:44:88", false).blockingGet().sessionToken
        // Racks 3 and 4 become two purchases in the history. Each is recorded as 10.00 to 9.00.
        for (rack in listOf(3, 4)) SmartVendingClient.syncPurchaseProduct(context, UserDAO.getUserId()!!, LastTransactionRealm().apply {
            id = "fridge-$rack"; type = TypeTransaction.PURCHASE; walletBrand = "10"; transactionBleAddress = "00:11:22:33:44:88"
            rackPosition = rack; previousCredit = BigDecimal("10.00"); currentCredit = BigDecimal("9.00"); sessionToken = session.toString()
        }).blockingGet()
        openReport(R.string.report_fridge_reservation_card_title)
        val report = next(main, ReportsActivity::class.java)
        idleMainUntil { report.findViewById<View>(R.id.detailCardRecycler) != null } // the history's products arrive
        val products = report.requireViewById<RecyclerView>(R.id.detailCardRecycler)
        val row = { products.children.firstOrNull { it.findViewById<TextView>(R.id.itemTitle)?.text?.toString() == "Selezione 4" } }
        idleMainUntil { products.childCount == 3 && row() != null } // two products and the tag scan

        idle(600)
        // Checks only the selection 4 row. Rack 3 stays unchecked, so the ticket lists a single
        // product.
        row()!!.performClick()
        idle()
        val send = report.requireViewById<View>(R.id.sendReportBtn)
        assertFalse(send.isEnabled) // the note is mandatory
        fill(report, R.id.valueNote to "Non ho preso questo prodotto")
        // Writing the note enables send, with no other step between.
        assertTrue(send.isEnabled)
        send.performClick()

        idleMainUntil { ticket("Non ho preso questo prodotto") != null }
        val ticket = ticket("Non ho preso questo prodotto")!!
        // Only the checked product, selection 4, is sent.
        assertEquals(listOf("Selezione 4"), ticket.getAsJsonArray("ticketProducts").map { it.asString })
        assertEquals("FRIDGE", ticket.get("type").asString)
    }
}
