/*
 * Opens the privacy screen for wallet brand 10 as a logged-in user and checks that the statistic
 * research consent shows its own agreement text.
 */
package com.renrafen.vending.ui.activity

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.renrafen.vending.R
import com.renrafen.vending.util.network.logInAtBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A wallet's privacy screen shows each consent with its own description. */
@RunWith(RobolectricTestRunner::class)
class PrivacyAndTermsActivityTest {

    @Test
    fun theStatisticResearchConsentShowsItsOwnDescription() {
        logInAtBackend("+393330000179")
        val intent = Intent(RuntimeEnvironment.getApplication(), PrivacyAndTermsActivity::class.java).putExtra("WALLET_BRAND", "10")
        val activity = Robolectric.buildActivity(PrivacyAndTermsActivity::class.java, intent).setup().get()
        // Lets the work posted to the main looper run before the text is read.
        shadowOf(Looper.getMainLooper()).idle()

        val description = activity.requireViewById<TextView>(R.id.static_search_msg).text.toString()
        // startsWith allows text after the agreement string, and the actual description is printed
        // on failure.
        assertTrue(description, description.startsWith(activity.getString(R.string.statistic_research_agreement)))
    }
}
