/*
 * Opens ClubRulesActivity under the it-rIT qualifiers, so the toolbar title and the accept label
 * can be compared with literal Italian strings, and checks that back ends the screen as cancelled.
 */
package com.renrafen.vending.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import com.google.android.material.appbar.CollapsingToolbarLayout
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

/** The club rules document: to be accepted by default, left with back as cancelled. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it-rIT")
class ClubRulesActivityTest {

    @Test
    fun theRulesAskForAcceptanceAndBackCancels() {
        // The intent carries no extras, so the screen's defaults alone must put the accept button
        // on show.
        val intent = Intent(RuntimeEnvironment.getApplication(), ClubRulesActivity::class.java)
        val activity = Robolectric.buildActivity(ClubRulesActivity::class.java, intent).setup().get()

        assertEquals("Regole del club", activity.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)!!.title.toString())
        val accept = activity.findViewById<Button>(R.id.acceptButton)!!
        assertEquals(View.VISIBLE, accept.visibility)
        assertEquals("Accetto", accept.text.toString())

        // Back is pressed without the accept button being clicked, so the activity must finish and
        // report RESULT_CANCELED to its caller.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
