/*
 * Opens the loyalty settings the way LoyaltyActivity does: its info button is clicked and
 * LoyaltyInfoActivity is built from the intent started for a result. The tests then follow the
 * settings' entries: leaving the programme, the conversion table and the rules page. open checks
 * that an entry starts the expected screen before building it. dialogTitle reads the title of the
 * latest dialog that is still showing. The Italian qualifiers make the literal texts in the
 * assertions valid.
 */
package com.renrafen.vending.ui.activity

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.util.WidgetUtil
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The loyalty settings as the loyalty screen opens them, and the rules and conversion table they open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it-rIT")
class LoyaltyInfoActivityTest {

    /** The settings, opened from the loyalty screen's entry as it opens them. */
    private fun openSettings(phone: String): Pair<LoyaltyActivity, LoyaltyInfoActivity> {
        // Evaluated on its own so that testBackend is initialised before goOnline and the login.
        testBackend
        goOnline()
        logInAtBackend(phone)
        val loyalty = Robolectric.buildActivity(LoyaltyActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), LoyaltyActivity::class.java)).setup().get()
        loyalty.findViewById<View>(R.id.loyaltyInfoButton)!!.performClick()
        val started = shadowOf(loyalty).nextStartedActivityForResult
        // The settings are started for a result under request code 2.
        assertEquals(2, started.requestCode)
        return loyalty to Robolectric.buildActivity(LoyaltyInfoActivity::class.java, started.intent).setup().get()
    }

    /** The screen that the entry opens, started with the intent it sends. */
    private fun <T : Activity> open(settings: LoyaltyInfoActivity, entry: Int, type: Class<T>): T {
        settings.findViewById<View>(entry)!!.performClick()
        val intent = shadowOf(settings).nextStartedActivity
        // The entry must start exactly the given screen, and its intent is then used unchanged to
        // build that screen.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Returns null when there is no dialog or the latest one has been dismissed, so a wait on it
     * cannot match a stale title.
     */
    private fun dialogTitle() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(R.id.alertTitleTxt)?.text?.toString()

    @Test
    fun leavingTheProgrammeCancelsItAtTheServerAndClosesTheLoyaltyScreen() {
        val (loyalty, settings) = openSettings("+393335000001")
        val context = SmartVendingApplication.appContext
        // Joins the programme through the client and blocks until done, so it is active at the
        // server before it is left.
        SmartVendingClient.acceptLoyaltyProgram(context).blockingAwait()

        // The switch asks for confirmation with the notice dialog, whose primary button sends the
        // cancel; the success dialog's primary button then closes the settings.
        settings.findViewById<View>(R.id.delete_loyalty_switch)!!.performClick()
        assertEquals(settings.getString(R.string.notice_dialog_title), dialogTitle())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alertPrimaryBtn)!!.performClick()
        idleMainUntil { dialogTitle() == settings.getString(R.string.loyalty_cancel_request_ok_title) }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alertPrimaryBtn)!!.performClick()

        assertTrue(settings.isFinishing)
        // The settings close with result code 2, and after the cancel the server's catalog reports
        // a first access again.
        assertEquals(2, shadowOf(settings).resultCode)
        assertTrue(SmartVendingClient.getLoyaltyCatalog(context).blockingGet().isLoyaltyUserFirstAccess)
        // Delivers that result to the loyalty screen, which must then finish with RESULT_OK.
        shadowOf(loyalty).receiveResult(settings.intent, 2, null)
        assertTrue(loyalty.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(loyalty).resultCode)
    }

    @Test
    fun theConversionTableShowsTheServersRule() {
        val (_, settings) = openSettings("+393335000002")
        val table = open(settings, R.id.conversion_table_card_container, LoyaltyTableConversionActivity::class.java)

        idleMainUntil { table.findViewById<TextView>(R.id.starNumber)!!.text.isNotEmpty() }
        // Formatted with the default locale rather than written out, so the decimal separator
        // follows that locale; with a dot it reads 0.50, followed by the symbol WidgetUtil gives
        // for EUR.
        val amount = String.format("%.2f", 0.5f) + WidgetUtil.getCurrencySymbolAsString("EUR")
        assertEquals("1", table.findViewById<TextView>(R.id.starNumber)!!.text.toString())
        assertEquals(amount, table.findViewById<TextView>(R.id.necessaryExpense)!!.text.toString())
        // One star per 0.50 spent, as both fields and the sentence must say.
        assertEquals("Ogni $amount spesi ricevi 1 stella", table.findViewById<TextView>(R.id.ConversionTableText)!!.text.toString())
    }

    @Test
    fun theRulesShowTheTermsPageOfTheLoyaltyTutorial() {
        val (_, settings) = openSettings("+393335000003")
        val rules = open(settings, R.id.rules_container, LoyaltyTutorialActivity::class.java)

        val web = rules.findViewById<WebView>(R.id.loyalty_tutorial)!!
        idleMainUntil { web.visibility == View.VISIBLE }
        // The loaded data is decoded from Base64 before the heading is checked, and the page
        // itself is the failure message.
        val html = String(Base64.decode(shadowOf(web).lastLoadData.data, Base64.DEFAULT))
        assertTrue(html, html.startsWith("<h1>Regolamento</h1>"))
        assertEquals(View.GONE, rules.findViewById<View>(R.id.progressBar)!!.visibility)
    }
}
