package com.renrafen.vending.ui.vm_qr_connection

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import camera.BarcodeCamera
import com.renrafen.vending.R
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.scan_vending_point.ScanVendingPointActivity
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import java.math.BigDecimal
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Connecting to a machine by its QR code: scanned from the home page, or opened as a connectionUrl link. */
@RunWith(RobolectricTestRunner::class)
class QrConnectionActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        MainPageActivity.stopScheduledServerTask()
    }

    /** A returning user, online, with the camera and location permissions, who accepted the terms of wallet "10". */
    private fun mainPage(phone: String, intent: Intent = Intent(app, MainPageActivity::class.java)): MainPageActivity {
        logInAtBackend(phone)
        testBackend.setCredit(phone, "10", BigDecimal("10.00"))
        testBackend.trustDevice(phone)
        PrivacyAndTermsDAO.saveWalletPrivacy(listOf(UserWallet().apply {
            walletBrand = "10"
            walletPrivacy = WalletPrivacyAndTermsModel().apply { isLegalContentAccepted = true }
        }), UserDAO.getUserId())
        goOnline()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        return start(MainPageActivity::class.java, intent).also { runUntil { it.hasAutologinBeenPerformed } }
    }

    private fun <T : android.app.Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** Time passes on the main looper (scans end, the session is polled) while the network answers. */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun opened(activity: android.app.Activity): Intent {
        runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** The home page's QR code button, then the code in front of the camera. */
    private fun scan(main: MainPageActivity, code: String): QrConnectionActivity {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        main.requireViewById<View>(R.id.qrCodeContainer).performClick()
        val scanner = start(ScanVendingPointActivity::class.java, opened(main))
        runUntil { BarcodeCamera.show(code) }
        return start(QrConnectionActivity::class.java, opened(scanner))
    }

    /** Picks the wallet's mode once the mode sheet lists it; the connection screen shows the session connected. */
    private fun connectWithWallet(qr: QrConnectionActivity) {
        val modes = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.findViewById<ListView>(R.id.selectModeList) }
        runUntil { (modes()?.count ?: 0) > 0 }
        val list = modes()!!
        shadowOf(list).performItemClick((0 until list.count).first { (list.adapter.getItem(it) as String).startsWith("Credito") })
        runUntil { qr.findViewById<TextView>(R.id.qrConnectionStatus)?.text == app.getString(R.string.connect_vm_state_connected) }
    }

    @Test
    fun aMachineCodeScannedFromTheHomePageConnectsUntilTheMachineEndsTheSessionAndTheReceiptListsItsPurchase() {
        val phone = "+393330000150"
        val qr = scan(mainPage(phone), "CN-SVD-001122334455")
        connectWithWallet(qr)

        testBackend.machineVend("00:11:22:33:44:55", 4, "0.80")
        testBackend.machineDisconnect("00:11:22:33:44:55")
        // a single-vend machine: the app says the session is over
        val ended = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.findViewById<View>(R.id.alertPrimaryBtn) }
        runUntil { ended() != null }
        ended()!!.performClick()
        val receipt = start(ConnectionActivity::class.java, opened(qr))
        runUntil { (receipt.findViewById<ListView>(R.id.receiptList)?.count ?: 0) > 0 }
        assertTrue((receipt.requireViewById<ListView>(R.id.receiptList).adapter.getItem(0) as String).startsWith("Selezione 4"))
        assertEquals(BigDecimal("9.20"), testBackend.credit(phone, "10"))
    }

    @Test
    fun aCodeOfNoMachineShowsTheServersError() {
        scan(mainPage("+393330000151"), "CN-SVD-001122334499")
        val message = { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.findViewById<TextView>(R.id.alertMessageTxt)?.text?.toString() }
        runUntil { message() != null }
        assertEquals("Distributore non riconosciuto", message())
    }

    @Test
    fun aConnectionLinkOpensTheQrConnectionAndConnects() {
        val link = Uri.parse("https://vendingapp.example/connect?connectionUrl=CN-SVD-001122334466")
        val main = mainPage("+393330000152", Intent(Intent.ACTION_VIEW, link, app, MainPageActivity::class.java))
        val qr = start(QrConnectionActivity::class.java, opened(main))
        connectWithWallet(qr)
        assertEquals("Distributore 2000002", qr.requireViewById<TextView>(R.id.qrConnectionVm).text)
    }
}
