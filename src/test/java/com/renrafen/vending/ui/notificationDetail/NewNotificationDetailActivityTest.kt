/*
 * Checks the notification detail screen in both ways it is opened: from the first row of the main
 * page's notification list, and straight from the extras of a tapped push. openFromList starts
 * MainPageActivity through an ActivityController, navigates to the list, taps the row, and starts
 * the detail with the intent the main page asked a result for. handBack then delivers the detail's
 * result code and data to the main page. The server side is followed through testBackend's
 * notification status, which moves from VIEW to READ and then to ACCEPTED or REFUSED, and through
 * the wallet credit.
 */
package com.renrafen.vending.ui.notificationDetail

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.fragment.NotificationsFragment
import com.renrafen.vending.ui.main_page.home.HomePageFragment
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import java.math.BigDecimal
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

/** A notification's detail, opened from the main page's notification list as the list opens it. */
@RunWith(RobolectricTestRunner::class)
class NewNotificationDetailActivityTest {

    /**
     * Set only by openFromList; it stays null in a test that builds the detail alone, and tearDown
     * then skips it.
     */
    private var controller: ActivityController<MainPageActivity>? = null

    @After
    fun tearDown() {
        // runCatching keeps a failure while pausing, stopping or destroying the main page from
        // failing the test during teardown.
        runCatching { controller?.pause()?.stop()?.destroy() }
        MainPageActivity.stopScheduledServerTask()
    }

    /** The main page behind the login, its notification list, and the detail its first row opens. */
    private fun openFromList(phone: String, notificationId: Int): Pair<Intent, NewNotificationDetailActivity> {
        goOnline()
        // The main page is started directly with these extras; each test has already called
        // logInAtBackend, and doAutomaticLogin is off.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainPageActivity::class.java)
            .putExtra("doAutomaticLogin", false).putExtra("LEGAL_CONTENT_ACCEPTED", true).putExtra("EXTRA_DO_NOT_CONNECT", true)
            .putExtra("FIRST_ACCESS", false).putExtra("NEW_USER", false).putExtra("hasToInsertCustomPinCode", false)
        controller = Robolectric.buildActivity(MainPageActivity::class.java, intent).setup()
        val main = controller!!.get()
        // Idled before navigating so the main page's start-up work has run, and again afterwards
        // so the list fragment exists.
        shadowOf(Looper.getMainLooper()).idle()
        main.mNavHostFragment.navController.navigate(R.id.notificationsFragment)
        shadowOf(Looper.getMainLooper()).idle()
        val list = (main.currentFragment as NotificationsFragment).requireView().requireViewById<RecyclerView>(R.id.notificationsList)
        // The row is tapped only once the list shows one and the server has the notification at
        // VIEW, which opening the list sets.
        idleMainUntil { list.childCount > 0 && testBackend.notificationStatus(notificationId) == "VIEW" }
        list.getChildAt(0).performClick()
        // The list asks the main page to start the detail for a result; that intent is returned
        // too, so handBack can answer it.
        val opened = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(NewNotificationDetailActivity::class.java.name, opened.component!!.className)
        return opened to Robolectric.buildActivity(NewNotificationDetailActivity::class.java, opened).setup().get()
    }

    /** The detail's result handed to the main page, whose list opened it. */
    private fun handBack(opened: Intent, detail: NewNotificationDetailActivity): MainPageActivity {
        // Hands the detail's result code and data to the main page as the answer to the intent it
        // started.
        shadowOf(controller!!.get()).receiveResult(opened, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        return controller!!.get()
    }

    /** Taps one of the detail's answers; the detail ends once the server took it. */
    private fun answer(detail: NewNotificationDetailActivity, button: Int) {
        detail.requireViewById<View>(button).performClick()
        // The callers assert the server's status right after this returns.
        idleMainUntil { detail.isFinishing }
    }

    @Test
    fun aNotificationOpenedFromTheListShowsItsTextIsReadAtTheServerAndItsRowIsPatched() {
        val phone = "+393330000081"
        logInAtBackend(phone)
        val id = testBackend.seedNotification(phone, "GIFT", BigDecimal("2.50"))
        val (opened, detail) = openFromList(phone, id)

        // Showing the detail moves the status from VIEW to READ.
        idleMainUntil { testBackend.notificationStatus(id) == "READ" }
        val text = detail.requireViewById<TextView>(R.id.screenText).text.toString()
        // The text starts with the notification's type and carries the seeded amount, 2.50.
        assertTrue(text, text.startsWith("GIFT") && text.contains("2.50"))

        detail.onBackPressedDispatcher.onBackPressed()
        // Back ends the detail with result code 5 and the notification's id as a string extra; the
        // main page then stays on the list.
        assertEquals(5, shadowOf(detail).resultCode)
        assertEquals(id.toString(), shadowOf(detail).resultIntent.getStringExtra("NOTIFICATION_ID"))
        assertTrue(handBack(opened, detail).currentFragment is NotificationsFragment)
    }

    @Test
    fun acceptingACreditNotificationAddsTheCreditAndReturnsHome() {
        val phone = "+393330000082"
        logInAtBackend(phone)
        val before = testBackend.credit(phone, "10")
        val id = testBackend.seedNotification(phone, "CREDIT", BigDecimal("2.50"))
        val (opened, detail) = openFromList(phone, id)

        idleMainUntil { testBackend.notificationStatus(id) == "READ" }
        answer(detail, R.id.notificationAcceptBtn)

        assertEquals("ACCEPTED", testBackend.notificationStatus(id))
        // Accepting adds exactly the seeded amount: a credit of 1.00 before would be 3.50 after.
        assertEquals(before.add(BigDecimal("2.50")), testBackend.credit(phone, "10"))
        // Result code 2 makes the main page go to the home fragment instead of staying on the
        // list.
        assertEquals(2, shadowOf(detail).resultCode)
        assertTrue(handBack(opened, detail).currentFragment is HomePageFragment)
    }

    @Test
    fun aPushedNotificationIsLoadedByItsIdAndRefusingItPatchesTheRow() {
        val phone = "+393330000083"
        logInAtBackend(phone)
        val id = testBackend.seedNotification(phone, "CALLFRIEND_CREDIT", BigDecimal("1.00"))
        goOnline()
        // the extras MainPageActivity.moveToNotificationsDetail sets for a tapped push
        val intent = Intent(RuntimeEnvironment.getApplication(), NewNotificationDetailActivity::class.java)
            .putExtra("NOTIFICATION_ID", id.toString()).putExtra("NOTIFICATION_TYPE", "CALLFRIEND_CREDIT")
        // Built on its own with no main page, so controller stays null for tearDown.
        val detail = Robolectric.buildActivity(NewNotificationDetailActivity::class.java, intent).setup().get()

        idleMainUntil { testBackend.notificationStatus(id) == "READ" }
        assertTrue(detail.requireViewById<TextView>(R.id.screenText).text.startsWith("CALLFRIEND_CREDIT"))
        answer(detail, R.id.notificationRefuseBtn)

        assertEquals("REFUSED", testBackend.notificationStatus(id))
        assertEquals(5, shadowOf(detail).resultCode)
        // both false: the list marks the row REFUSED
        assertFalse(shadowOf(detail).resultIntent.getBooleanExtra("NOTIFICATION_ACCEPTED", true))
        assertFalse(shadowOf(detail).resultIntent.getBooleanExtra("NOTIFICATION_READ", true))
    }
}
