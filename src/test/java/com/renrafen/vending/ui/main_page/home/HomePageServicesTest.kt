/*
 * Drives three wallet services end to end through the home page: a welfare service's connect
 * button, a gift card paid with the wallet, and a break slot booked and then cancelled. Each test
 * calls openService from HomeServiceRows to log in, add the service at testBackend, tap its row
 * and collect the intent the home page opened. It then seeds what the screen needs and starts that
 * intent with start. Checks read state back from testBackend (credit, gift cards, reservation
 * statuses) or from the activity's shadow. Every wait goes through idleMainUntil, which runs the
 * main looper until the condition holds.
 */
package com.renrafen.vending.ui.main_page.home

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.renrafen.vending.R
import com.renrafen.vending.manager.TutorialManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.activity.BreakBookingActivity
import com.renrafen.vending.ui.additional_services.AdditionalServicesActivity
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.gift_card.GiftCardActivity
import com.renrafen.vending.util.clickComposeNode
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.testBackend
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The services the home page lists for the wallet, each opened from its row. */
@RunWith(RobolectricTestRunner::class)
class HomePageServicesTest : HomeServiceRows() {

    /** The dialog shown that satisfies the condition, once it is there. */
    private fun dialog(condition: (Dialog) -> Boolean): Dialog {
        // Waits until some showing dialog passes the condition, then returns the last one that
        // does, so a newer matching dialog wins over an older one still on screen.
        idleMainUntil { ShadowDialog.getShownDialogs().any { it.isShowing && condition(it) } }
        return ShadowDialog.getShownDialogs().last { it.isShowing && condition(it) }
    }

    @Test
    fun aWelfareServiceShowsTheVendsLeftAtTheServerAndItsConnectButtonOpensTheConnection() {
        val phone = "+393338100001"
        // The location and Bluetooth permissions are granted and the adapter is enabled before the
        // service row is opened and the screen is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        val intent = openService(phone, "ADDITIONAL_SERVICES")
        // Seeded after openService but before the activity starts, so the profile exists when the
        // screen loads; the 10 and 3 come back as the "3/10" text waited for below.
        testBackend.seedWelfareProfile(phone, "10", "Caffè offerto", "FREE_VEND", 10, 3)
        val activity = start(AdditionalServicesActivity::class.java, intent)
        val root = activity.window.decorView

        clickComposeNode(root, "Caffè offerto")
        idleMainUntil { root.text("3/10 prodotti disponibili") != null }
        // The button is tapped only after that text shows, so the profile has loaded by then.
        root.findViewById<View>(R.id.cardButton)!!.performClick()

        val connection = shadowOf(activity).nextStartedActivityForResult
        // The connect button starts ConnectionActivity for a result with request code 88.
        assertEquals(88, connection.requestCode)
        assertEquals(ConnectionActivity::class.java.name, connection.intent.component!!.className)
    }

    /** The gift cards opened from the home page; the first on sale is paid with the wallet. */
    private fun buyWithTheWallet(phone: String, credit: String): View {
        val intent = openService(phone, "GIFT_CARD")
        // The credit is set after the home page opened the row and before GiftCardActivity starts,
        // so the wallet holds exactly this amount at the purchase.
        testBackend.setCredit(phone, "10", BigDecimal(credit))
        val root = start(GiftCardActivity::class.java, intent).window.decorView
        tap(root, "Buono regalo")
        val wallet = RuntimeEnvironment.getApplication().getString(R.string.mode_wallet_description)
        // The payment choice opens as a dialog; the wallet row is tapped inside that dialog's own
        // view tree, not the activity's.
        tap(dialog { it.window!!.decorView.text(wallet) != null }.window!!.decorView, wallet)
        return root
    }

    @Test
    fun aGiftCardBoughtWithTheWalletLowersTheCreditAndIsListedAmongTheUsers() {
        val phone = "+393338100002"
        val root = buyWithTheWallet(phone, "12.00")

        idleMainUntil { testBackend.giftCards(phone).isNotEmpty() }
        // The card costs 5.00 here: a credit of 12.00 leaves 7.00 after the purchase.
        assertEquals(BigDecimal("7.00"), testBackend.credit(phone, "10"))
        // The screen must show the code the backend stored for the new card, so the list reflects
        // what the server issued.
        idleMainUntil { root.text(testBackend.giftCards(phone)[0]["giftCardCode"] as String)?.isShown == true }
    }

    @Test
    fun aGiftCardTheWalletCannotPayForShowsTheServersRefusal() {
        val phone = "+393338100003"
        buyWithTheWallet(phone, "2.00")

        // With 2.00 of credit, less than the 5.00 the card costs, the server refuses; the refusal
        // shows as a dialog and the credit is left untouched.
        dialog { it.window!!.decorView.text("Credito insufficiente") != null }
        assertEquals(BigDecimal("2.00"), testBackend.credit(phone, "10"))
    }

    @Test
    fun aBreakSlotIsReservedAndCancelledAtTheServer() {
        val phone = "+393338100004"
        // the TAKE5 tutorial was seen already
        val intent = openService(phone, "TAKE5") { TutorialManager.setTutorialShown(UserDAO.getUserId()!!, "TAKE5") }
        val root = start(BreakBookingActivity::class.java, intent).window.decorView

        tap(root, "Area relax")
        (dialog { (it as? AlertDialog)?.listView != null } as AlertDialog).listView.performItemClick(null, 0, 0)
        idleMainUntil { testBackend.breakReservationStatuses(phone) == listOf("CONFIRMED") }

        // Cancelling turns the same reservation to CANCELED rather than adding a second one, since
        // the status list must hold a single entry.
        tap(root, RuntimeEnvironment.getApplication().getString(R.string.break_booking_cancel))
        idleMainUntil { testBackend.breakReservationStatuses(phone) == listOf("CANCELED") }
    }
}
