/*
 * Walks the complete-profile flow under the Italian locale, started with no extras the way the
 * main page starts it. Each test logs a user in with start, then drives the step fragments inside
 * the nav host in fragment_container. changeNumber covers both steps: step one takes the local
 * number and the privacy switch, step two the PIN that testBackend recorded as sent to the full
 * number. Results are checked in the local user record, at testBackend, or in the next activity
 * started.
 */
package com.renrafen.vending.ui.missing_data_request

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.missing_data_request.email.fill_fields.CompleteEmailFragment
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import gardevex.RecaptchaFragmentChallange
import phone_number.step_two.CompletePhoneNumberVerificationFragment

/** The complete-profile flow as the main page starts it (its pop-up accepted: no extras). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it-rIT")
class CompleteProfileActivityTest {

    private lateinit var activity: CompleteProfileActivity

    private fun start(phone: String) {
        // The value is discarded; the line only runs testBackend's getter before going online and
        // logging in.
        testBackend
        goOnline()
        logInAtBackend(phone)
        activity = Robolectric.buildActivity(CompleteProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CompleteProfileActivity::class.java)).setup().get()
    }

    /**
     * The current step is the primary navigation fragment of the nav host in fragment_container.
     */
    private fun step() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        .childFragmentManager.primaryNavigationFragment

    /**
     * The non-null assertion throws on a missing view, so a step lacking the field fails at once.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    /** Step 1 sends the new number (the prefix shown is Italy's), step 2 the PIN sent to it. */
    private fun changeNumber(localNumber: String, pin: (String) -> String) {
        assertEquals("+39", view<TextView>(R.id.prefixTxt).text.toString())
        view<EditText>(R.id.phoneNumberEdt).setText(localNumber)
        view<CompoundButton>(R.id.privacySwitch).isChecked = true
        view<View>(R.id.confirmBtn).performClick()
        // The PIN field belongs to the second step, so it is looked up only once that fragment is
        // current.
        idleMainUntil { step() is CompletePhoneNumberVerificationFragment }
        // Only the local part was typed; the pin function receives it with the prefix, so
        // "3332000012" is passed as "+393332000012".
        view<EditText>(R.id.pinEdt).setText(pin("+39$localNumber"))
        view<View>(R.id.confirmBtn).performClick()
    }

    @Test
    fun theNewNumberIsConfirmedWithThePinSentToIt() {
        start("+393332000011")
        var pin = ""
        // The PIN is kept so the login below can reuse it with the new number.
        changeNumber("3332000012") { pin = testBackend.lastPinSentTo(it); pin }
        idleMainUntil { step() is CompleteEmailFragment }

        assertEquals("+393332000012", UserDAO.getLastLoggedUserClone().mobile)
        // A fresh login with the new number and that PIN must end without errors, which shows the
        // backend moved the account to the new number.
        assertTrue(SmartVendingClient.loginWithCredentials(SmartVendingApplication.appContext,
            "+393332000012", pin, false, false, false, "IT").test().await().errors().isEmpty())
        // Confirming the number then starts UpdateUserPinActivity.
        assertEquals(UpdateUserPinActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aWrongPinKeepsTheOldNumber() {
        start("+393332000021")
        // Picks a PIN that cannot match: "000000" unless that is the one sent, otherwise "111111";
        // a single sent PIN cannot equal both.
        changeNumber("3332000022") { "000000".takeIf { p -> p != testBackend.lastPinSentTo(it) } ?: "111111" }
        idleMainUntil { view<TextView>(R.id.errorText).visibility == View.VISIBLE }

        assertEquals(activity.getString(R.string.pincode_not_valid), view<TextView>(R.id.errorText).text.toString())
        // After the refusal, the stored user keeps the first number.
        assertEquals("+393332000021", UserDAO.getLastLoggedUserClone().mobile)
    }

    @Test
    fun theEmailStepSendsNamesAndEmailToBeConfirmed() {
        start("+393332000031")
        changeNumber("3332000032") { testBackend.lastPinSentTo(it) }
        idleMainUntil { step() is CompleteEmailFragment }
        view<EditText>(R.id.nameEdt).setText("Maria")
        view<EditText>(R.id.surnameEdit).setText("Rossi")
        view<EditText>(R.id.emailEdt).setText("maria.rossi@example.it")
        view<View>(R.id.confirmBtn).performClick()
        // Leaving the email step is what shows the request went through.
        idleMainUntil { step() !is CompleteEmailFragment }

        // For the new number, the backend holds the typed email waiting to be confirmed.
        assertEquals("maria.rossi@example.it", testBackend.emailToConfirm("+393332000032"))
    }

    @Test
    fun aChallengeRequiredByTheServerOpensTheChallengeScreen() {
        start("+393332000041")
        testBackend.requireChallenge("https://app.vendor.example/challenge")
        // The finally clears the challenge requirement even when an assertion fails, so it does
        // not stay set on testBackend.
        try {
            // Only step one is driven here; changeNumber is not used because no PIN step is
            // expected.
            view<EditText>(R.id.phoneNumberEdt).setText("3332000042")
            view<CompoundButton>(R.id.privacySwitch).isChecked = true
            view<View>(R.id.confirmBtn).performClick()
            idleMainUntil { activity.supportFragmentManager.findFragmentByTag("RecaptchaFragmentChallange") is RecaptchaFragmentChallange }

            // The challenge page is loaded from the URL set above, with action=SET_PHONE_NUMBER
            // added.
            assertEquals("https://app.vendor.example/challenge?action=SET_PHONE_NUMBER", shadowOf(view<WebView>(R.id.webView)).lastLoadedUrl)
            // No PIN went to the new number while the challenge is pending.
            assertNull(testBackend.lastPinSentTo("+393332000042"))
        } finally {
            testBackend.requireChallenge(null)
        }
    }
}
