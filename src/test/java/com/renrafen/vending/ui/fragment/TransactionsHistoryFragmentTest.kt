/*
 * Tests the transaction history opened from the account tab. Each test seeds the backend through
 * SmartVendingClient calls, then builds the main page with extras that turn off the automatic
 * login and the connection, among others. It opens the history and waits until the list has the
 * expected number of children. The controller is kept in a field so the detail test can stop and
 * restart the main page around the detail screen, and so tearDown can destroy it.
 */
package com.renrafen.vending.ui.fragment

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.entity.LastTransactionRealm
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.transaction_history.NewTransactionHistoryActivity
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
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

/** The transaction history as the account tab opens it, and a transaction's detail. */
@RunWith(RobolectricTestRunner::class)
class TransactionsHistoryFragmentTest {

    /**
     * Null until openHistory runs, so tearDown still works when a test fails earlier. runCatching
     * absorbs lifecycle errors when the page is already stopped.
     */
    private var controller: ActivityController<MainPageActivity>? = null
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        runCatching { controller?.pause()?.stop()?.destroy() }
        MainPageActivity.stopScheduledServerTask()
    }

    /** A product of 0.60 bought at the demo machine, in a session the server opened. */
    private fun buyAtTheBackend() {
        // The purchase must cite the session the backend opened, so its token is taken from
        // startConnection.
        val session = SmartVendingClient.startConnection(context, "10", null, "00:11:22:33:44:55", false).blockingGet().sessionToken
        SmartVendingClient.syncPurchaseProduct(context, UserDAO.getUserId()!!, LastTransactionRealm().apply {
            id = "history-1"; type = TypeTransaction.PURCHASE; walletBrand = "10"; transactionBleAddress = "00:11:22:33:44:55"
            // From 10.00 to 9.40, the 0.60 the history lists as a negative amount.
            rackPosition = 3; previousCredit = BigDecimal("10.00"); currentCredit = BigDecimal("9.40"); sessionToken = session.toString()
        }).blockingGet()
    }

    /** The main page behind the login, its account tab, then the history the tab opens. */
    private fun openHistory(): Pair<MainPageActivity, RecyclerView> {
        goOnline()
        val intent = Intent(context, MainPageActivity::class.java)
            .putExtra("doAutomaticLogin", false).putExtra("LEGAL_CONTENT_ACCEPTED", true).putExtra("EXTRA_DO_NOT_CONNECT", true)
            .putExtra("FIRST_ACCESS", false).putExtra("NEW_USER", false).putExtra("hasToInsertCustomPinCode", false)
        // The controller is kept rather than only the activity, so that its lifecycle can be
        // driven later.
        controller = Robolectric.buildActivity(MainPageActivity::class.java, intent).setup()
        val activity = controller!!.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        activity.requireViewById<View>(R.id.action_account).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.requireViewById<View>(R.id.profileTransactionsHistory).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Throws if the profile entry did not show TransactionsHistoryFragment.
        return activity to (activity.currentFragment as TransactionsHistoryFragment).requireView().requireViewById(R.id.transactionsHistoryList)
    }

    /**
     * mapNotNull drops children with no transactionTitle, such as the day's header.
     */
    private fun rowTitles(list: RecyclerView) = (0 until list.childCount).mapNotNull {
        list.getChildAt(it).findViewById<TextView>(R.id.transactionTitle)?.text?.toString()
    }

    @Test
    fun theHistoryListsThePurchaseAndTheRechargeTheServerHolds() {
        logInAtBackend("+393330000082")
        goOnline()
        buyAtTheBackend()
        // A recharge is created at the backend by starting an order and finalizing it with that
        // order number.
        val order = SmartVendingClient.initXpayPayment(context).blockingGet().orderNumber
        SmartVendingClient.finalizeXpayPayments(context, 500, order).blockingGet()

        val (_, list) = openHistory()
        // Three children: the header, the recharge and the purchase.
        idleMainUntil { list.childCount == 3 }
        // the day's header, then the newest first
        assertEquals(listOf("Ricarica", "Acquisto"), rowTitles(list))
        // Child 2, the older purchase, shows the 0.60 as a negative euro amount.
        assertEquals("-0.60€", list.getChildAt(2).requireViewById<TextView>(R.id.itemPrice).text.toString())
    }

    @Test
    fun aDiscountedPurchasesDetailTakesTheMainPageToThePromoPage() {
        logInAtBackend("+393330000083")
        goOnline()
        buyAtTheBackend()
        val (activity, list) = openHistory()
        // Two children: the header and the purchase.
        idleMainUntil { list.childCount == 2 }

        list.getChildAt(1).performClick()
        // The history opened the detail for a result, with START_TRANSACTION_HISTORY as the
        // request code.
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainPageActivity.START_TRANSACTION_HISTORY, opened.requestCode)
        // The main page is paused and stopped, as it would be under the detail, before the detail
        // is built.
        controller!!.pause().stop()
        val detail = Robolectric.buildActivity(NewTransactionHistoryActivity::class.java, opened.intent).setup().get()
        val button = detail.requireViewById<TextView>(R.id.cardButton)
        assertEquals(detail.getString(R.string.discover_offers_button), button.text)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(detail.isFinishing)
        // The offers button finishes the detail with result 147.
        assertEquals(147, shadowOf(detail).resultCode)

        // the main page comes back with the detail's result
        controller!!.restart()
        shadowOf(activity).receiveResult(opened.intent, 147, null)
        controller!!.resume()
        // After the result the main page shows DiscountsAndPromoFragment.
        assertTrue(activity.currentFragment is DiscountsAndPromoFragment)
    }

    @Test
    fun anEmptyHistoryShowsTheEmptyText() {
        logInAtBackend("+393330000084")
        val (_, list) = openHistory()
        // The empty view is a sibling of the list, so it is looked up from the list's parent.
        val empty = (list.parent as View).requireViewById<View>(R.id.list_empty)
        idleMainUntil { empty.isShown }
        // With no transactions the list itself is GONE while the empty text shows.
        assertEquals(View.GONE, list.visibility)
    }
}
