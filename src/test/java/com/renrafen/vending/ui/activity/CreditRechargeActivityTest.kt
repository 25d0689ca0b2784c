/*
 * Drives the credit recharge screen against testBackend. open logs a phone in, starts the main
 * page with the post-login extras, taps its recharge entry and builds CreditRechargeActivity from
 * the intent that tap started. The tests then tap through the payment choice and check the credit
 * at the backend and in the local store. Each payment screen is handled by throughPaymentScreen,
 * or a redirect is answered with a new intent. Every controller built goes into controllers so
 * tearDown can close it, and tearDown also clears the static payment flags a test sets.
 */
package com.renrafen.vending.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cloudipsp.android.Cloudipsp
import com.renrafen.vending.R
import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.ui.fragment.CreditRechargeFragment
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import io.realm.Realm
import it.evroza.xpay.XPay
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

/** The credit recharge screen as the home page's recharge button opens it, behind the login. */
@RunWith(RobolectricTestRunner::class)
class CreditRechargeActivityTest {

    /**
     * Holds every activity controller a test builds, in build order; tearDown walks the list
     * backwards so the last screen opened is closed first.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Set by open, which every test calls first; view and all the helpers read the recharge screen
     * through it.
     */
    private lateinit var recharge: ActivityController<CreditRechargeActivity>

    @After
    fun tearDown() {
        // The payment screens' static flags and the backend's unavailable switch are cleared here,
        // so one test's setting does not carry into the next.
        XPay.testPaidBrand = null
        Cloudipsp.testPaidWith = null
        testBackend.setServiceUnavailable(false)
        // runCatching is applied to each controller, so an activity the test already finished
        // cannot stop the rest from being closed.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        MainPageActivity.stopScheduledServerTask()
    }

    private fun open(phone: String, brand: String = "10") {
        logInAtBackend(phone, brand = brand)
        goOnline()
        // These are the same extras the main page gets after a login, with automatic login off.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainPageActivity::class.java).putExtra("doAutomaticLogin", false)
            .putExtra("LEGAL_CONTENT_ACCEPTED", true).putExtra("EXTRA_DO_NOT_CONNECT", true).putExtra("FIRST_ACCESS", false)
            .putExtra("NEW_USER", false).putExtra("hasToInsertCustomPinCode", false)
        val home = Robolectric.buildActivity(MainPageActivity::class.java, intent).setup().also { controllers += it }.get()
        // 1100 ms of looper time puts the click below outside the home page buttons' 1 s tap
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        home.requireViewById<View>(R.id.rechargeContainer).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The recharge screen is built from the intent the home page's click started;
        // nextStartedActivity removes that intent from the shadow's queue.
        recharge = Robolectric.buildActivity(CreditRechargeActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        controllers += recharge
        // The screen counts as ready once its loading spinner is gone.
        idleMainUntil { view<View>(R.id.spinnerContainer).visibility == View.GONE }
    }

    /**
     * Looks the fragment up by CreditRechargeFragment.TAG on every call, so views come from
     * whichever instance is current; the !! fails the test if no fragment is attached.
     */
    private fun <T : View> view(id: Int): T = recharge.get().supportFragmentManager.findFragmentByTag(CreditRechargeFragment.TAG)!!
        .requireView().requireViewById(id)

    /** Taps within a second of the last one are ignored. */
    private fun tap(view: View) {
        // 1100 ms is past the 1 s window, so this tap counts even right after another one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun startedActivity(): Intent {
        var started: Intent? = null
        // nextStartedActivity hands each intent out once, so the first non-null one is kept in
        // started rather than read again after the wait.
        idleMainUntil { shadowOf(recharge.get()).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /** The screen the payment opens over the recharge screen is used and closes with its answer; the recharge screen comes back. */
    private fun throughPaymentScreen(forResult: Boolean = false, use: (Activity) -> Unit = {}) {
        val started = startedActivity()
        // The recharge screen is paused while the payment screen covers it, and resumed only after
        // that screen's answer is delivered.
        recharge.pause()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).create()
        controllers += controller
        // a page that closes as it opens is never shown
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        val screen = controller.get()
        use(screen)
        // This runs only for screens started for a result, and hands their result code and intent
        // back to the recharge screen.
        if (forResult) shadowOf(recharge.get()).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Resuming after receiveResult keeps the platform's order, in which a result arrives
        // before onResume.
        recharge.resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The sheet of saved payment methods, once it is shown. */
    private fun sheet(): View {
        var sheet: View? = null
        // Keeps the root view of the latest dialog holding payments_recycler, so callers can read
        // its rows and later tell a rebuilt sheet from this one by identity.
        idleMainUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.payments_recycler)?.let { sheet = it.rootView } != null }
        return sheet!!
    }

    /**
     * Reads only the list's attached children, in layout order, and expects each one to be a
     * TextView.
     */
    private fun names(sheet: View) = sheet.requireViewById<RecyclerView>(R.id.payments_recycler).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    /** A finger drawn across the row, throwing it off the list (a second after the last tap). */
    private fun swipe(row: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val list = row.parent as RecyclerView
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        // All events share one down time. For example, with a list 1000 px wide the moves go to x
        // = 101, 201 … 1001 in 10 ms steps, and the up lands at 1001 after 110 ms: a drag across
        // the whole width.
        fun touch(action: Int, x: Float, at: Long) = list.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 1f, 0)
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 1f + i * list.width / 10f, i * 10L)
        touch(MotionEvent.ACTION_UP, 1f + list.width, 110)
        // One second of looper time follows the up, so the work the swipe sets off can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Counts the shown dialogs whose title is the ok_recharge text, so a second success dialog for
     * the same payment would make the count 2.
     */
    private fun successDialogs() = ShadowDialog.getShownDialogs().count {
        it.findViewById<TextView>(R.id.alertTitleTxt)?.text == recharge.get().getString(R.string.ok_recharge)
    }

    @Test
    fun thePackagesTheWalletAllowsAreListed() {
        open("+393330000130")
        // the wallet's default (10), in steps of 5 up to a step below its ceiling of 50
        assertEquals("10", view<TextView>(R.id.creditPackage).text.toString())
        // Ten clicks are made. Stepping by 5 from 10, the seventh click reaches 45, so the last
        // three must leave the value there.
        repeat(10) { view<View>(R.id.nextArrow).performClick() }
        assertEquals("45", view<TextView>(R.id.creditPackage).text.toString())
    }

    @Test
    fun anXPayCardPaymentLeftUnpaidKeepsTheCreditAndTheScreenUsable() {
        val phone = "+393330000131"
        open(phone)
        tap(view(R.id.choose_payment_method))
        // XPay.testPaidBrand is still null here, so the payment screen is left unpaid.
        throughPaymentScreen()

        assertTrue(view<View>(R.id.choose_payment_method).isShown)
        assertTrue(view<View>(R.id.nextArrow).isEnabled)
        // The credit is checked both at the backend for brand 10 and on the screen.
        assertEquals(BigDecimal("0.00"), testBackend.credit(phone, "10"))
        assertEquals("0.00", view<TextView>(R.id.userCredit).text.toString())
    }

    @Test
    fun aPaidXPayPaymentIsFinalizedStoredAndRaisesTheCreditByThePackage() {
        val phone = "+393330000132"
        open(phone)
        // The flag is set before the tap, so it is in place when the payment screen opens.
        XPay.testPaidBrand = "VISA"
        tap(view(R.id.choose_payment_method))
        throughPaymentScreen()

        idleMainUntil { successDialogs() == 1 }
        assertEquals(BigDecimal("10.00"), testBackend.credit(phone, "10"))
        // compareTo is used rather than equals because BigDecimal equals also compares scale:
        // 10.00 against a local 10.0 would fail, while compareTo gives 0.
        assertEquals(0, BigDecimal("10.00").compareTo(UserDAO.getCurrentLocalCredit()))
        val stored = Realm.getDefaultInstance().use { realm ->
            RealmManager.getAllLastTransactionsByUserId(realm, UserDAO.getLoggedUserId()).map { it.type to it.currentCredit }
        }
        // Here list equality applies equals, so there must be exactly one stored transaction, and
        // its credit must carry scale 1, as in 10.0.
        assertEquals(listOf(TypeTransaction.XPAY_CREDIT_CARD_RECHARGE to BigDecimal("10.0")), stored)
    }

    @Test
    fun aSavedCardIsListedByItsNameAndDeleted() {
        val phone = "+393330000133"
        open(phone)
        // The cards are seeded in this order, and the sheet is expected to list them in the same
        // order.
        testBackend.seedCard(phone, "VISA")
        testBackend.seedCard(phone, "MASTERCARD")
        tap(view(R.id.choose_payment_method))
        val sheet = sheet()
        assertEquals(listOf("VISA", "MASTERCARD"), names(sheet))

        // Swipes the first row, VISA, then waits until the backend holds a single card for the
        // phone.
        swipe(sheet.requireViewById<RecyclerView>(R.id.payments_recycler).getChildAt(0))
        idleMainUntil { testBackend.cards(phone) == 1 }
        // the list is asked for again, without the deleted card
        idleMainUntil { sheet() !== sheet }
        assertEquals(listOf("MASTERCARD"), names(sheet()))
    }

    @Test
    fun aPaidFondyPaymentRaisesTheCreditOnce() {
        val phone = "+393330000134"
        open(phone, brand = "30")
        // As with the XPay flag, this is set before the tap so it is in place when the payment
        // screen's pay button is clicked.
        Cloudipsp.testPaidWith = "card"
        tap(view(R.id.choose_payment_method))
        throughPaymentScreen(forResult = true) { fondy ->
            val card = fondy.requireViewById<LinearLayout>(R.id.card_input)
            // card_input's first three children are filled in child order: card number, expiry,
            // security code.
            listOf("4242424242424242", "12/40", "123").forEachIndexed { i, text -> (card.getChildAt(i) as EditText).setText(text) }
            fondy.requireViewById<EditText>(R.id.edit_email).setText("mario@example.com")
            fondy.requireViewById<View>(R.id.btn_pay_card).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The pay click must end the payment screen, so throughPaymentScreen can hand its
            // result back.
            assertTrue(fondy.isFinishing)
        }

        idleMainUntil { successDialogs() == 1 }
        // One more second passes after the first success dialog and the count must still be 1, so
        // the payment is not finalised a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, successDialogs())
        assertEquals(BigDecimal("10.00"), testBackend.credit(phone, "30"))
        assertEquals(0, BigDecimal("10.00").compareTo(UserDAO.getCurrentLocalCredit()))
    }

    @Test
    fun satispayReachesItsRedirectAndTheReturnLinkFinalizes() {
        val phone = "+393330000135"
        open(phone, brand = "40")
        tap(view(R.id.choose_payment_method))
        tap(sheet().requireViewById(R.id.satispay))
        val redirect = startedActivity()
        assertEquals(Intent.ACTION_VIEW, redirect.action)

        // paid in Satispay, which sends the payer back to the app
        val paymentId = redirect.data!!.fragment!!
        // The part after '#' in the redirect's data URI is taken as the payment id; the backend
        // marks it accepted before the app is sent back.
        testBackend.acceptAtSatispay(paymentId)
        // newIntent delivers the return link to the running recharge screen, carrying the same id
        // as its paymentId query parameter.
        recharge.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendingapp.example/recharge?paymentId=$paymentId")))

        idleMainUntil { successDialogs() == 1 }
        assertEquals(BigDecimal("10.00"), testBackend.credit(phone, "40"))
    }

    @Test
    fun aBackendErrorShowsItsDialog() {
        open("+393330000136")
        // The backend is switched to unavailable after open, so only the calls made from the
        // payment-method tap meet it; tearDown switches it back.
        testBackend.setServiceUnavailable(true)
        tap(view(R.id.choose_payment_method))

        // The error appears as a fragment tagged PAYMENT_NOT_ENABLE, and the payment choice stays
        // shown behind it.
        idleMainUntil { recharge.get().supportFragmentManager.findFragmentByTag("PAYMENT_NOT_ENABLE") != null }
        assertTrue(view<View>(R.id.choose_payment_method).isShown)
    }
}
