/*
 * Drives a machine connection end to end against the shared test backend. Each test builds a
 * returning user's main page through the inherited mainPage. It then reaches ConnectionActivity in
 * one of two ways: by handing the machine's tap intent to the first screen started, or by the
 * search button and the scan list. It picks the wallet mode in the sheet and polls with runUntil
 * until the machine, the screen or the backend shows the result. Each test uses a different phone
 * number. The default machine is powered off after every test, and any extra machine is powered
 * off in a finally block.
 */
package com.renrafen.vending.ui.connection

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import com.renrafen.vending.R
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.onboarding.OnboardingActivity
import com.renrafen.vending.util.clickComposeNode
import com.renrafen.vending.util.composeNodes
import com.renrafen.vending.util.network.testBackend
import com.renrafen.vending.util.toFormattedAmount
import java.math.BigDecimal
import java.time.Duration
import machine.Machine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Connecting to a machine stand-in as the program does it: from the main page, by NFC tap or by the home page's search. */
@RunWith(RobolectricTestRunner::class)
class ConnectionActivityTest : ConnectionScreens() {

    /**
     * The search list is matched on this serial, and the connection test's sale point is this
     * address.
     */
    private val coffee = Machine(testBackend, "00:11:22:33:44:55", "SVD1000001")

    @After
    fun tearDown() {
        // JUnit runs this subclass @After before the inherited closeScreens, so the machine goes
        // off before the screens are destroyed.
        coffee.powerOff()
    }

    /** A returning user's main page, with Bluetooth on or off and the machine switched on. */
    private fun mainPage(phone: String, bluetoothOn: Boolean = true): MainPageActivity = mainPage(phone) {
        // Runs as mainPage's beforeStart hook, so the adapter is already on or off when the main
        // page starts and reads it.
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().apply { if (bluetoothOn) enable() else disable() }
        // Powered on before the page starts, so the machine is advertising by the time a tap or a
        // search needs it.
        coffee.powerOn()
    }

    /** Picks the wallet's mode in the mode sheet, once it shows. */
    private fun payWithWallet() {
        // A lambda, so it can be queried again: the mode sheet is shown some time after the tap or
        // list pick. It takes the last showing dialog that holds the mode list.
        val sheet = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.selectVmModeList) != null } }
        // Waits for the sheet. Looking up the list before it is shown would throw on the null
        // dialog.
        runUntil { sheet() != null }
        // The row is chosen by a text starting with "Credito", not by position, so reordering the
        // modes does not change which one is clicked.
        val modes = sheet()!!.requireViewById<android.view.ViewGroup>(R.id.selectVmModeList)
        (0 until modes.childCount).map { modes.getChildAt(it) }
            .first { it.requireViewById<TextView>(R.id.sheetItemTxt).text.startsWith("Credito") }.performClick()
    }

    /** The session screen, connected to the machine, which has read the app's welcome. */
    private fun connected(connection: ConnectionActivity): ConnectionActivity {
        // welcomeCredit turns non-null only once the machine has read the app's welcome, so the
        // status label is checked after the session exists.
        runUntil { coffee.welcomeCredit != null }
        assertEquals(app.getString(R.string.vm_connection_connected), connection.requireViewById<TextView>(R.id.vmConnectionStatus).text)
        return connection
    }

    /** The home page's search button (taps within 1 s of the last one are ignored). */
    private fun search(main: MainPageActivity) {
        // Advances the main looper 1.1 s, past the 1 s window in which a second tap on the button
        // is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        main.requireViewById<View>(R.id.connectBtn).performClick()
    }

    /** Taps the machine of this name once the search lists it. */
    private fun tapInList(connection: ConnectionActivity, name: String) {
        // The adapter's items are Strings, and each is matched by its suffix because a row may
        // carry more text before the serial.
        val list = connection.requireViewById<ListView>(R.id.selectVmList)
        // A lambda, so that after the wait the index is recomputed from the list as the scan has
        // filled it.
        val position = { (0 until list.count).indexOfFirst { (list.adapter.getItem(it) as String).endsWith(name) } }
        runUntil { position() >= 0 }
        // Clicks by the index found. If the scan never lists the machine, runUntil fails with
        // "timed out" after 30 s.
        shadowOf(list).performItemClick(position())
    }

    /**
     * Shared by the tap tests: main page, tap, wallet mode, then the connection screen the main
     * page opened, returned once connected.
     */
    private fun openSessionByTap(phone: String): ConnectionActivity {
        val main = mainPage(phone)
        // The first controller is the main page, because mainPage started it before any other
        // screen. The tap is delivered to it as a new intent.
        controllers.first().newIntent(coffee.tap(app.packageName))
        payWithWallet()
        // opened(main) waits for the intent the main page started after the mode was picked, and
        // start builds ConnectionActivity from it.
        return connected(start(ConnectionActivity::class.java, opened(main)))
    }

    @Test
    fun anNfcTapOnAMachineOpensASessionWithIt() {
        openSessionByTap("+393330000140")
        // The machine was credited with the wallet's full 10.00 that mainPage seeded at the
        // backend for wallet "10".
        assertEquals(BigDecimal("10.00"), coffee.welcomeCredit)
    }

    @Test
    fun theSearchListShowsTheMachineAndATapOpensASession() {
        val main = mainPage("+393330000141")
        search(main)
        val connection = start(ConnectionActivity::class.java, opened(main))
        tapInList(connection, "SVD1000001")
        payWithWallet()
        connected(connection)
    }

    @Test
    fun aProductVendedLowersTheCreditInTheAppAndAtTheBackendAndTheReceiptListsIt() {
        val phone = "+393330000142"
        val connection = openSessionByTap(phone)

        // The machine reports a vend of selection 3 at 0.60.
        coffee.vend(3, "0.60")
        // Waits until the machine's paid list is exactly [0] before reading the app's credit
        // label.
        runUntil { coffee.paid == listOf(0) }
        // 10.00 minus 0.60 gives 9.40, formatted the way the app formats amounts inside the credit
        // string.
        assertEquals(app.getString(R.string.vm_connection_credit, BigDecimal("9.40").toFormattedAmount()), connection.requireViewById<TextView>(R.id.vmConnectionCredit).text)
        // The same 9.40 has to reach the backend for wallet "10", not only the screen.
        runUntil { testBackend.credit(phone, "10") == BigDecimal("9.40") }

        // The receipt list appears only once the session ends, hence findViewById with a fallback
        // count of 0 until then.
        coffee.disconnect()
        runUntil { (connection.findViewById<ListView>(R.id.receiptList)?.count ?: 0) > 0 }
        // The first receipt row names selection 3, the one vended above.
        assertTrue((connection.requireViewById<ListView>(R.id.receiptList).adapter.getItem(0) as String).startsWith("Selezione 3"))
    }

    @Test
    fun productsWithoutATagPickedBeforeTheModesArePaidWithTheConnection() {
        // A second machine on wallet "10", seeded at the backend before its Machine object exists.
        testBackend.seedMachine("00:11:22:33:55:66", "SVD3000004", null, "10", 3)
        testBackend.addProductWithoutTag("00:11:22:33:55:66", "Acqua", "1.50", 5)
        // powerOn returns the machine, so it is created and switched on in one expression.
        val snacks = Machine(testBackend, "00:11:22:33:55:66", "SVD3000004").powerOn()
        try {
            val phone = "+393330000145"
            val main = mainPage(phone)
            search(main)
            val connection = start(ConnectionActivity::class.java, opened(main))
            tapInList(connection, "SVD3000004")
            // The sheet here is Compose, so its nodes are read from the last showing dialog's
            // decor view rather than by view id.
            val sheet = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView }
            // Returns false while no dialog shows yet, and stops waiting once a node's texts
            // contain the product name.
            runUntil { composeNodes(sheet() ?: return@runUntil false).any { "Acqua" in it.second } }
            // Invokes the OnClick semantics action of the first clickable node that has no text,
            // the product's selector, because the node has no view to click.
            composeNodes(sheet()!!).first { (node, texts) -> texts.isEmpty() && SemanticsActions.OnClick in node.config }
                .first.config[SemanticsActions.OnClick].action!!.invoke()
            // The continue button is found by its string resource among the Compose nodes.
            clickComposeNode(sheet()!!, app.getString(R.string.continue_btn))
            payWithWallet()
            // 10.00 minus the product's 1.50 leaves 8.50 at the backend, which shows the product
            // was charged through this connection.
            runUntil { testBackend.credit(phone, "10") == BigDecimal("8.50") }
        } finally {
            snacks.powerOff()
        }
    }

    @Test
    fun aMachineOfAWalletTheUserLacksAsksToAcceptThatWalletAndItsAcceptanceAddsIt() {
        // A machine whose wallet the user lacks. The asserts below expect wallet "20".
        val bar = Machine(testBackend, "00:11:22:33:44:77", "VBR3000003").powerOn()
        try {
            val main = mainPage("+393330000143")
            search(main)
            val connection = start(ConnectionActivity::class.java, opened(main))
            tapInList(connection, "VBR3000003")
            // Picking this machine from the list makes the connection screen open the onboarding
            // with the wallet's privacy terms.
            val privacy = start(OnboardingActivity::class.java, opened(connection))
            assertEquals("20", privacy.intent.getStringExtra("WALLET_ID"))

            // Accept is pressed only after the privacy text has loaded.
            runUntil { privacy.findViewById<TextView>(R.id.salePointPrivacyText)?.text?.isNotEmpty() == true }
            privacy.requireViewById<View>(R.id.salePointPrivacyAccept).performClick()
            // The onboarding finishes with RESULT_OK. Afterwards wallet "20" is the current wallet
            // and holds 0.00 at the backend.
            runUntil { privacy.isFinishing }
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(privacy).resultCode)
            assertEquals("20", UserWalletDAO.getCurrentWalletBrand())
            assertEquals(BigDecimal("0.00"), testBackend.credit("+393330000143", "20"))
        } finally {
            bar.powerOff()
        }
    }

    @Test
    fun anNfcTapWithBluetoothOffAsksToTurnItOn() {
        // Bluetooth is disabled before the main page starts, while the machine is still powered
        // on.
        val main = mainPage("+393330000144", bluetoothOn = false)
        controllers.first().newIntent(coffee.tap(app.packageName))
        val connection = start(ConnectionActivity::class.java, opened(main))

        // The connection screen's first started intent is the system request to enable Bluetooth,
        // not a session.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, opened(connection).action)
    }
}
