/*
 * Checks the shop screen against the test backend. Once the device is online and a user is logged
 * in, the card list must fill with the two catalogue entries at euro prices and hide the spinner.
 * A tap on the second card must then open a dialog whose web view is handed that product's HTML.
 */
package com.renrafen.vending.ui.shop_online

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.util.WidgetUtil
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The shop, as the home page's banner opens it. */
@RunWith(RobolectricTestRunner::class)
class ShopOnlineActivityTest {

    /**
     * Searches depth-first: it returns the view itself when it is a WebView, otherwise the first
     * one found among its children in order, or null when the tree holds none.
     */
    private fun webViewIn(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }

    @Test
    fun theShopListsTheCatalogueTheBackendHoldsAndATapShowsTheProductsPage() {
        // Reading the lazy value starts the backend and sets the server property before any
        // request below is made.
        testBackend
        goOnline()
        logInAtBackend("+393336000001")
        val shop = Robolectric.buildActivity(ShopOnlineActivity::class.java).setup().get()
        val cards = shop.findViewById<RecyclerView>(R.id.cardsList)!!

        // Polls the main looper until both cards are bound, since the catalogue arrives from a
        // network thread; it fails after ten seconds.
        idleMainUntil { cards.childCount == 2 }
        val prices = (0 until 2).map { cards.getChildAt(it).requireViewById<TextView>(R.id.cardPrice).text.toString() }
        val euro = WidgetUtil.getCurrencySymbolAsString("EUR")
        // String.format uses the default locale, so each expected price has two decimals followed
        // by the symbol, e.g. 12.9 becomes 12.90 plus the euro sign.
        assertEquals(listOf(String.format("%.2f", 12.9) + euro, String.format("%.2f", 3.5) + euro), prices)
        assertEquals(View.GONE, shop.findViewById<View>(R.id.spinner)!!.visibility)

        cards.getChildAt(1).performClick()
        idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val page = webViewIn(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals("<h1>Bicchieri</h1><p>100 bicchieri di carta.</p>", shadowOf(page).lastLoadDataWithBaseURL.data)
    }
}
