/*
 * Runs the two-step PIN change against the test backend in the Italian locale. Each test logs in
 * with PIN 135790 and opens the screen, then types digits into the cells and presses continue. It
 * waits for the second step before typing the confirmation. Matching PINs must end the screen with
 * RESULT_OK and make only the new PIN log in; a mismatch must show the code_not_valid error and
 * leave the old PIN valid.
 */
package com.renrafen.vending.ui.update_user_pin_code

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.ui.update_user_pin_code.update_pin_screen.UpdateUserPinFragmentStep2
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The custom PIN as the login and the main page start it: a new PIN in step 1, confirmed in step 2. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it-rIT")
class UpdateUserPinActivityTest {

    private lateinit var activity: UpdateUserPinActivity

    @Before
    fun start() {
        testBackend
        goOnline()
        logInAtBackend("+393332000001", "135790")
        val intent = Intent(RuntimeEnvironment.getApplication(), UpdateUserPinActivity::class.java)
            .putExtra("disableBackNavigation", true)
        activity = Robolectric.buildActivity(UpdateUserPinActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the fragment currently primary in the container's child fragment manager, which
     * tells which step is on screen.
     */
    private fun step() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        .childFragmentManager.primaryNavigationFragment

    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    private fun enter(pin: String) {
        val digits = view<ViewGroup>(R.id.digitsWrapper)
        // Digit i goes into the EditText that is the first child of the i-th cell; a PIN longer
        // than the number of cells makes the cast of a missing child fail.
        pin.forEachIndexed { i, c -> ((digits.getChildAt(i) as ViewGroup).getChildAt(0) as EditText).setText(c.toString()) }
        view<View>(R.id.continueButton).performClick()
    }

    /**
     * True when the login call ends without error; test().await() waits for the call to finish, so
     * a refusal shows up as an error rather than a throw.
     */
    private fun logsInWith(pin: String) = SmartVendingClient.loginWithCredentials(SmartVendingApplication.appContext,
        "+393332000001", pin, false, false, false, "IT").test().await().errors().isEmpty()

    @Test
    fun theConfirmedPinReplacesTheCurrentOneAndEndsWithResultOk() {
        enter("246813")
        idleMainUntil { step() is UpdateUserPinFragmentStep2 }
        enter("246813")
        // Waits for a dialog to be showing, then presses its primary button, which must finish the
        // screen.
        idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alertPrimaryBtn)!!.performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(logsInWith("246813"))
        // The old PIN 135790 must no longer log in.
        assertFalse(logsInWith("135790"))
    }

    @Test
    fun aDifferentPinInStep2IsRefusedAndKeepsTheCurrentOne() {
        enter("246813")
        idleMainUntil { step() is UpdateUserPinFragmentStep2 }
        // Differs from the step 1 PIN only in the last digit.
        enter("246810")

        assertEquals(activity.getString(R.string.code_not_valid), view<TextView>(R.id.pinErrorText).text.toString())
        assertFalse(activity.isFinishing)
        assertTrue(logsInWith("135790"))
    }
}
