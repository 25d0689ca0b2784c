/*
 * Starts MainPageActivity either with the extras of a fresh login or with a plain intent as a
 * launcher would send it. It checks the hand-over to the login, the automatic login with the
 * server's credit, the bottom bar's tabs, the logout on a ban or a forced update, the sync of an
 * unsent purchase and the notification bell. tap waits out the tap windows before each click.
 * tearDown closes the single controller and stops the main page's scheduled server task.
 */
package com.renrafen.vending.ui.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renrafen.vending.R
import login_activity.LoginActivity
import com.renrafen.vending.manager.thread.SyncNewNotificationsServer
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.main_page.home.HomePageFragment
import com.renrafen.vending.ui.main_page.support.SupportFragment
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.storeUnsentPurchase
import com.renrafen.vending.util.network.testBackend
import java.math.BigDecimal
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The main page as the program starts it: behind the login, as BaseLoginFragment opens it, or as the launcher. */
@RunWith(RobolectricTestRunner::class)
class MainPageActivityTest {

    /**
     * The main page under test; it is null until start runs, hence the safe calls in tearDown.
     */
    private var controller: ActivityController<MainPageActivity>? = null

    @After
    fun tearDown() {
        // runCatching makes sure that a failure in pause, stop or destroy does not skip stopping
        // the scheduled task below.
        runCatching { controller?.pause()?.stop()?.destroy() }
        MainPageActivity.stopScheduledServerTask()
    }

    /** The extras BaseLoginFragment.goToMainPageActivity sets; null: the launcher's plain intent. */
    private fun start(afterLogin: Boolean = true): MainPageActivity {
        goOnline()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainPageActivity::class.java)
        // With afterLogin false the intent carries no extras, as a launcher's intent would.
        if (afterLogin) intent.putExtra("doAutomaticLogin", false).putExtra("LEGAL_CONTENT_ACCEPTED", true)
            .putExtra("EXTRA_DO_NOT_CONNECT", true).putExtra("FIRST_ACCESS", false).putExtra("NEW_USER", false)
            .putExtra("hasToInsertCustomPinCode", false)
        controller = Robolectric.buildActivity(MainPageActivity::class.java, intent).setup()
        // Runs what the setup posted to the main looper before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return controller!!.get()
    }

    /** Taps within 500 ms of the last one are ignored by the bottom bar (and 1 s by the home page's buttons). */
    private fun tap(activity: MainPageActivity, id: Int) {
        // 1100 ms is past both the 500 ms bottom-bar window and the 1 s home-page window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        activity.requireViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withNobodyLoggedInTheLauncherHandsOverToTheLogin() {
        testBackend
        // Logs every user out, so the launcher start finds nobody.
        UserDAO.logoutAllUser()
        val activity = start(afterLogin = false)

        assertTrue(activity.isFinishing)
        // The sequence reads started intents one at a time until the queue is empty; any stops at
        // the first one aimed at LoginActivity.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component!!.className == LoginActivity::class.java.name })
    }

    @Test
    fun aReturningUserIsLoggedInAutomaticallyAndTheHomePageShowsTheServersCredit() {
        val phone = "+393330000070"
        logInAtBackend(phone)
        // Sets 12.40 for wallet 10 and trusts the device, so the automatic login must show the
        // server's credit as text with two decimals.
        testBackend.setCredit(phone, "10", BigDecimal("12.40"))
        testBackend.trustDevice(phone)
        val activity = start(afterLogin = false)

        assertTrue(activity.currentFragment is HomePageFragment)
        idleMainUntil { activity.requireViewById<TextView>(R.id.creditAmount).text.toString() == "12.40" }
    }

    @Test
    fun theBottomBarSwitchesTabsAndTheSupportTabShowsTheServersTopics() {
        logInAtBackend("+393330000071")
        val activity = start()
        assertTrue(activity.currentFragment is HomePageFragment)

        tap(activity, R.id.action_support)
        val support = activity.currentFragment as SupportFragment
        // Waits for the topic list, then checks the first card's text and the FAQ entry.
        idleMainUntil { support.requireView().requireViewById<View>(R.id.tutorialAllArgumentsContainer).isShown }
        // four topics besides FAQ and PROMO: three cards and the entry to all of them
        assertEquals(activity.getString(R.string.connection_tutorial_card_text), support.requireView().requireViewById<TextView>(R.id.card1name).text)
        assertTrue(support.requireView().requireViewById<View>(R.id.faqContainer).isShown)

        tap(activity, R.id.action_account)
        assertTrue(activity.currentFragment is NewProfileFragment)
        // a second tap at once is ignored
        activity.requireViewById<View>(R.id.action_home).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The screen is still on the profile, because the home tap came within 500 ms of the
        // previous tap.
        assertTrue(activity.currentFragment is NewProfileFragment)

        tap(activity, R.id.action_home)
        assertTrue(activity.currentFragment is HomePageFragment)
    }

    @Test
    fun aBannedUserIsLoggedOutAndSentToTheLogin() {
        logInAtBackend("+393330000072")
        // Location and Bluetooth permissions are granted and the adapter is enabled before the
        // start, ahead of the tap on connectBtn.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        val activity = start()

        tap(activity, R.id.connectBtn)
        val connection = shadowOf(activity).nextStartedActivityForResult
        // The connection screen is started for a result under request code 88.
        assertEquals(88, connection.requestCode)
        // the connection screen ends with the server's "user banned"
        shadowOf(activity).receiveResult(connection.intent, 4, null)

        // After result 4, the user is logged out locally, the main page finishes, and the login is
        // started with USER_BANNED true.
        assertFalse(UserDAO.isUserLoggedIn())
        assertTrue(activity.isFinishing)
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("USER_BANNED", false))
    }

    @Test
    fun theScheduledCreditSyncPushesAnUnsentPurchase() {
        val phone = "+393330000073"
        logInAtBackend(phone)
        testBackend.setCredit(phone, "10", BigDecimal("10.00"))
        // The backend credit is 10.00 beforehand, and the purchase stored as unsent must bring it
        // to 9.40.
        storeUnsentPurchase("9.40", 3)

        start()

        // == on BigDecimal calls equals, so the backend credit must be exactly 9.40 with two
        // decimals; 9.4 would not match.
        idleMainUntil { testBackend.credit(phone, "10") == BigDecimal("9.40") }
    }

    @Test
    fun aForcedUpdateAnswerShowsTheUpdateDialogAndLogsOut() {
        logInAtBackend("+393330000074")
        val activity = start()
        // the check runs on every return to the app
        testBackend.setMinAppVersion("A_9.0.0")
        // try/finally restores the minimum version even when an assertion fails, so the raised
        // minimum is not left on testBackend.
        try {
            // Pausing and then resuming is a return to the app, which runs the check against the
            // new minimum.
            controller!!.pause().resume()
            idleMainUntil { !UserDAO.isUserLoggedIn() }

            // Takes the last shown dialog that has an alertTitleTxt view, skipping dialogs with
            // other layouts.
            val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<TextView>(R.id.alertTitleTxt) != null }
            assertEquals(activity.getString(R.string.mandatory_update_title), dialog.requireViewById<TextView>(R.id.alertTitleTxt).text.toString())
            assertTrue(dialog.requireViewById<TextView>(R.id.alertMessageTxt).text.startsWith("È disponibile una nuova versione"))
            assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        } finally {
            testBackend.setMinAppVersion("A_5.4.9")
        }
    }

    @Test
    fun aNotificationArrivingLightsTheHomePageBell() {
        val phone = "+393330000075"
        logInAtBackend(phone)
        val activity = start()
        val bell = activity.requireViewById<ImageView>(R.id.notificationIcon)
        // Either active drawable counts, and the bell must start out as neither of them.
        val active = setOf(R.drawable.mp_notification_icon_bell_active, R.drawable.mp_notification_icon_bell_dark_active)
        assertFalse(shadowOf(bell.drawable).createdFromResId in active)

        // The notification is seeded after start, so the bell can only turn active through a later
        // check.
        testBackend.seedNotification(phone, "GENERIC", null)
        // the periodic check, as the main page repeats it (the home page's first count may answer after it)
        idleMainUntil { SyncNewNotificationsServer.getInstance(activity).run(); shadowOf(bell.drawable).createdFromResId in active }
    }
}
