package com.renrafen.vending.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.widget.dialogs.TicketResponseDialog
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The diagnostic screen sends the stored log as a ticket; the answer's button takes the user home. */
@RunWith(RobolectricTestRunner::class)
class ReportDiagnosticSelectVMActivityTest {

    @Test
    fun theSentLogIsConfirmedAndTheAnswersButtonReturnsHome() {
        logInAtBackend("+393330000175")
        val sent = testBackend.logEvents().size
        val activity = Robolectric.buildActivity(ReportDiagnosticSelectVMActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.diagnosticSendLog)!!.performClick()
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag(TicketResponseDialog.TAG) != null }
        assertEquals(sent + 1, testBackend.logEvents().size)

        val answer = activity.supportFragmentManager.findFragmentByTag(TicketResponseDialog.TAG) as DialogFragment
        (answer.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
