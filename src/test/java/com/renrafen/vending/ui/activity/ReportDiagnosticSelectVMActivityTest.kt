/*
 * Opens ReportDiagnosticSelectVMActivity after a login and counts testBackend's log events before
 * and after each action. One test sends the stored log and closes the answer dialog with its
 * positive button. The other turns on Bluetooth and location, posts a machine pick on the event
 * bus, and expects the diagnostic error text.
 */
package com.renrafen.vending.ui.activity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renrafen.vending.R
import com.renrafen.vending.manager.eventbus.BusManager
import com.renrafen.vending.manager.eventbus.event.OnReportDeviceItemClick
import com.renrafen.vending.ui.widget.dialogs.TicketResponseDialog
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The diagnostic screen tries the connection to the machine picked, and sends the stored log as a ticket; the answer's button takes the user home. */
@RunWith(RobolectricTestRunner::class)
class ReportDiagnosticSelectVMActivityTest {

    @Test
    fun theSentLogIsConfirmedAndTheAnswersButtonReturnsHome() {
        logInAtBackend("+393330000175")
        // Counted before the screen opens, so the check below sees only the events this test
        // sends.
        val sent = testBackend.logEvents().size
        val activity = Robolectric.buildActivity(ReportDiagnosticSelectVMActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.diagnosticSendLog)!!.performClick()
        // The ticket answer is a dialog fragment tagged TicketResponseDialog.TAG; once it is
        // present, exactly one more log event must have reached the backend.
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag(TicketResponseDialog.TAG) != null }
        assertEquals(sent + 1, testBackend.logEvents().size)

        val answer = activity.supportFragmentManager.findFragmentByTag(TicketResponseDialog.TAG) as DialogFragment
        (answer.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aMachineThatDoesNotAnswerTheConnectionIsReportedAndTheLogSent() {
        logInAtBackend("+393330000178")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Location mode is set to high accuracy before the screen starts, alongside the granted
        // permissions and the enabled adapter.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        val sent = testBackend.logEvents().size
        val activity = Robolectric.buildActivity(ReportDiagnosticSelectVMActivity::class.java).setup().get()

        // The pick arrives as a bus event carrying an address and a machine code, and the test
        // expects no answer from that machine.
        BusManager.getInstance().post(OnReportDeviceItemClick("00:11:22:33:44:99", "SVD1000009"))
        // The wait ends once a new log event has been sent, and the result line must then show
        // diagnostic_error.
        idleMainUntil(Duration.ofMillis(500)) { testBackend.logEvents().size > sent }
        assertEquals(activity.getString(R.string.diagnostic_error), activity.requireViewById<TextView>(R.id.diagnosticResult).text.toString())
    }
}
