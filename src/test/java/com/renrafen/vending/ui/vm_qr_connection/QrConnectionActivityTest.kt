/*
 * Connects to machines by QR code through the real chain of screens. The home page's QR button
 * opens the scanner, and the scanned code opens the QR connection screen. connectWithWallet then
 * picks the wallet's credit mode and waits for the connected state. The tests drive the machine
 * from the backend side, check the server's error for an unknown code, and open the same screen
 * from a connectionUrl link.
 */
package com.renrafen.vending.ui.vm_qr_connection

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import camera.BarcodeCamera
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.connection.ConnectionScreens
import com.renrafen.vending.ui.scan_vending_point.ScanVendingPointActivity
import com.renrafen.vending.util.network.testBackend
import java.math.BigDecimal
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Connecting to a machine by its QR code: scanned from the home page, or opened as a connectionUrl link. */
@RunWith(RobolectricTestRunner::class)
class QrConnectionActivityTest : ConnectionScreens() {

    /** The home page's QR code button, then the code in front of the camera. */
    private fun scan(main: MainPageActivity, code: String): QrConnectionActivity {
        // Moves main-looper time on by 1.1 s before the tap, so anything the home page posted with
        // a shorter delay has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        main.requireViewById<View>(R.id.qrCodeContainer).performClick()
        val scanner = start(ScanVendingPointActivity::class.java, opened(main))
        runUntil { BarcodeCamera.show(code) }
        return start(QrConnectionActivity::class.java, opened(scanner))
    }

    /** Picks the wallet's mode once the mode sheet lists it (another alert may show over it); the connection screen shows the session connected. */
    private fun connectWithWallet(qr: QrConnectionActivity) {
        // Evaluated afresh on each call. It searches every showing dialog, not just the latest,
        // because another alert may sit over the mode sheet.
        val modes = { ShadowDialog.getShownDialogs().filter { it.isShowing }.firstNotNullOfOrNull { it.findViewById<ListView>(R.id.selectModeList) } }
        runUntil { (modes()?.count ?: 0) > 0 }
        val list = modes()!!
        // Clicks the first mode whose label starts with Credito; first throws if the list has
        // none.
        shadowOf(list).performItemClick((0 until list.count).first { (list.adapter.getItem(it) as String).startsWith("Credito") })
        runUntil { qr.findViewById<TextView>(R.id.qrConnectionStatus)?.text == app.getString(R.string.connect_vm_state_connected) }
    }

    @Test
    fun aMachineCodeScannedFromTheHomePageConnectsUntilTheMachineEndsTheSessionAndTheReceiptListsItsPurchase() {
        val phone = "+393330000150"
        val qr = scan(mainPage(phone), "CN-SVD-001122334455")
        connectWithWallet(qr)

        // The machine address is the last part of the scanned code with colons added back:
        // 001122334455 becomes 00:11:22:33:44:55.
        testBackend.machineVend("00:11:22:33:44:55", 4, "0.80")
        testBackend.machineDisconnect("00:11:22:33:44:55")
        // a single-vend machine: the app says the session is over
        val ended = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.findViewById<View>(R.id.alertPrimaryBtn) }
        runUntil { ended() != null }
        ended()!!.performClick()
        val receipt = start(ConnectionActivity::class.java, opened(qr))
        runUntil { (receipt.findViewById<ListView>(R.id.receiptList)?.count ?: 0) > 0 }
        assertTrue((receipt.requireViewById<ListView>(R.id.receiptList).adapter.getItem(0) as String).startsWith("Selezione 4"))
        // The wallet ends at 9.20 after the 0.80 vend is taken off: 9.20 + 0.80 = 10.00.
        assertEquals(BigDecimal("9.20"), testBackend.credit(phone, "10"))
    }

    @Test
    fun aCodeOfNoMachineShowsTheServersError() {
        // Differs from the first test's code only in the last byte of the address.
        scan(mainPage("+393330000151"), "CN-SVD-001122334499")
        val message = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.findViewById<TextView>(R.id.alertMessageTxt)?.text?.toString() }
        runUntil { message() != null }
        assertEquals("Distributore non riconosciuto", message())
    }

    @Test
    fun aConnectionLinkOpensTheQrConnectionAndConnects() {
        // The link carries another machine's code in its connectionUrl parameter, and the screen
        // then names it Distributore 2000002.
        val link = Uri.parse("https://vendingapp.example/connect?connectionUrl=CN-SVD-001122334466")
        val main = mainPage("+393330000152", Intent(Intent.ACTION_VIEW, link, app, MainPageActivity::class.java))
        val qr = start(QrConnectionActivity::class.java, opened(main))
        connectWithWallet(qr)
        assertEquals("Distributore 2000002", qr.requireViewById<TextView>(R.id.qrConnectionVm).text)
    }
}
