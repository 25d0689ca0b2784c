/*
 * Shows a full-screen error dialog on a bare activity and checks three things. Its error code must
 * be printed, its secondary button must be the retry, and a tap on that button must both close the
 * dialog and run the retry callback once.
 */
package com.renrafen.vending.ui.widget.dialogs

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renrafen.vending.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertDialogManagerTest {

    @Test
    fun fullScreenErrorRetryClosesTheScreenAndRetries() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Counts the calls to the retry lambda passed below.
        var retries = 0

        val dialog = AlertDialogManager.showFullScreenErrorDialog(
            activity, R.string.no_connection_alert_title, "offline", R.string.generic_close, null,
            R.string.retry, { retries++ }, "1001"
        )

        assertEquals("Codice errore: 1001", dialog.findViewById<TextView>(R.id.alertErrorCodeTxt)!!.text.toString())
        val retry = dialog.findViewById<Button>(R.id.alertSecondaryBtn)!!
        assertEquals("Riprova", retry.text.toString())
        retry.performClick()

        // Dismissing and retrying both happen within the one click.
        assertFalse(dialog.isShowing)
        assertEquals(1, retries)
    }
}
