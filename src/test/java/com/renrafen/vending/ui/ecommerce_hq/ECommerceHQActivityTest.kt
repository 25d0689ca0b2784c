/*
 * Checks the online ordering flow started for a result from the main page. The main page is built
 * with extras that skip automatic login and connecting, and it is switched to the support tab.
 * ECommerceHQActivity is then started with request code 135 and built from the intent the shadow
 * recorded. Filling the five delivery fields lets continue navigate to the checkout. Two back
 * presses return to the form and then finish with result 14. Fed back to the main page, that
 * result shows the home fragment.
 */
package com.renrafen.vending.ui.ecommerce_hq

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.main_page.home.HomePageFragment
import com.renrafen.vending.ui.main_page.support.SupportFragment
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.logInAtBackend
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

/** Online ordering, opened from the main page as its home page's banner opens it (request 135). */
@RunWith(RobolectricTestRunner::class)
class ECommerceHQActivityTest {

    /**
     * The scheduled server task is stopped through MainPageActivity, not through an instance, so
     * it is ended after the test rather than left to outlive the page.
     */
    @After
    fun tearDown() = MainPageActivity.stopScheduledServerTask()

    @Test
    fun theDeliveryFormWithAnAddressReachesTheCheckoutAndClosingItReturnsTheMainPageHome() {
        goOnline()
        logInAtBackend("+393336000002")
        val main = Robolectric.buildActivity(MainPageActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainPageActivity::class.java).putExtra("doAutomaticLogin", false)
                .putExtra("LEGAL_CONTENT_ACCEPTED", true).putExtra("EXTRA_DO_NOT_CONNECT", true)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        main.requireViewById<View>(R.id.action_support).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The support tab is selected first, so the final home assertion proves that the result
        // switched the page back.
        assertTrue(main.currentFragment is SupportFragment)

        // Robolectric only records the start. The shadow hands back the intent and request code,
        // and the screen is built from that intent.
        main.startActivityForResult(Intent(main, ECommerceHQActivity::class.java), 135)
        val started = shadowOf(main).nextStartedActivityForResult
        val hq = Robolectric.buildActivity(ECommerceHQActivity::class.java, started.intent).setup().get()
        val nav = (hq.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController
        val continueBtn = hq.requireViewById<View>(R.id.continueBtn)
        // Continue is disabled while the form is empty.
        assertEquals(false, continueBtn.isEnabled)
        mapOf(R.id.nameEdt to "Anna", R.id.surnameEdit to "Verdi", R.id.deliveryAddressEdit to "Via Roma 1",
            R.id.postCodeEdit to "20121", R.id.cityEdit to "Milano").forEach { (id, text) -> hq.requireViewById<EditText>(id).setText(text) }
        // Clicked after all five fields are set. Leaving any of them empty is not covered here.
        continueBtn.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.ecommerceCheckoutFragment, nav.currentDestination!!.id)

        // back from the checkout: the step shows the address entered; back again closes the flow
        hq.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Going back to the form keeps the address typed before continuing.
        assertEquals("Via Roma 1", hq.requireViewById<EditText>(R.id.deliveryAddressEdit).text.toString())
        hq.onBackPressedDispatcher.onBackPressed()
        assertTrue(hq.isFinishing)
        // The second back press leaves the flow, and the activity finishes with result code 14.
        assertEquals(14, shadowOf(hq).resultCode)

        // Delivers result 14 for the recorded intent to the main page's result handling, and the
        // idle then lets the fragment switch run.
        shadowOf(main).receiveResult(started.intent, 14, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.currentFragment is HomePageFragment)
    }
}
