/*
 * Starts SuccessAnimationActivity under the Italian locale with only a catalog item type extra,
 * then checks the shown text, that OK finishes the screen, and that the result code it leaves is
 * CatalogItemDetailActivity.FROM_CATALOG_ITEM.
 */
package com.renrafen.vending.ui.activity

import android.content.Intent
import android.widget.TextView
import com.renrafen.vending.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The unlocked prize, as a prize's detail opens it: it names the prize and OK closes the detail too. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it-rIT")
class SuccessAnimationActivityTest {

    @Test
    fun anUnlockedDiscountIsShownAndOkClosesTheDetail() {
        // The only extra is the item type, and the value "PROMO_DISCOUNT" is what selects the
        // discount wording asserted below.
        val intent = Intent(RuntimeEnvironment.getApplication(), SuccessAnimationActivity::class.java)
            .putExtra("CATALOG_ITEM_TYPE", "PROMO_DISCOUNT")
        val activity = Robolectric.buildActivity(SuccessAnimationActivity::class.java, intent).setup().get()

        // The expected Italian text holds only because @Config sets the it-rIT qualifiers; under
        // another locale this assertion fails.
        assertEquals("Hai sbloccato uno sconto.", activity.findViewById<TextView>(R.id.successText)!!.text.toString())
        activity.findViewById<TextView>(R.id.successOkButton)!!.performClick()
        assertTrue(activity.isFinishing)
        // The shadow reports the code passed to setResult before finish, so this checks the code
        // the closing detail is given.
        assertEquals(CatalogItemDetailActivity.FROM_CATALOG_ITEM, shadowOf(activity).resultCode)
    }
}
