package com.renrafen.vending.ui.connection

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import java.math.BigDecimal
import java.time.Duration
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the connection tests share: a returning user's main page, the screens started as the app
 * starts them (closed after each test), and time passing on the main looper.
 */
abstract class ConnectionScreens {

    protected val app = RuntimeEnvironment.getApplication()
    protected val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun closeScreens() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        MainPageActivity.stopScheduledServerTask()
    }

    /**
     * A returning user, online, with the camera, location and nearby-devices permissions and
     * location on, who accepted the terms of wallet "10", which holds 10.00; [beforeStart] runs
     * just before the main page starts.
     */
    protected fun mainPage(phone: String, intent: Intent = Intent(app, MainPageActivity::class.java), beforeStart: () -> Unit = {}): MainPageActivity {
        logInAtBackend(phone)
        testBackend.setCredit(phone, "10", BigDecimal("10.00"))
        testBackend.trustDevice(phone)
        PrivacyAndTermsDAO.saveWalletPrivacy(listOf(UserWallet().apply {
            walletBrand = "10"
            walletPrivacy = WalletPrivacyAndTermsModel().apply { isLegalContentAccepted = true }
        }), UserDAO.getUserId())
        readyToScan()
        beforeStart()
        return start(MainPageActivity::class.java, intent).also { runUntil { it.hasAutologinBeenPerformed } }
    }

    /** The phone as a scan for machines or codes wants it: online, with the camera, location and nearby-devices permissions and location on. */
    protected fun readyToScan() {
        goOnline()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
    }

    protected fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** Time passes on the main looper (machines advertise, scans end, sessions are polled) while the network answers. */
    protected fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** The next screen the activity opened, once it has opened one; where a type is named, screens of other types opened before it are passed over. */
    protected fun opened(activity: Activity, type: Class<*>? = null): Intent {
        var next: Intent? = null
        runUntil { next = shadowOf(activity).nextStartedActivity?.takeIf { type == null || it.component?.className == type.name }; next != null }
        return next!!
    }
}
