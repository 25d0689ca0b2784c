/*
 * Drives LoginActivity under Robolectric in the Italian locale against testBackend. The paths
 * covered are phone entry, sign-up, PIN login, a PIN sent again, the email link and the visual
 * challenge. Each test builds the activity after goOnline, acts on its views, and then polls with
 * idleMainUntil until the expected fragment, text or dialog appears. Every test uses its own phone
 * number, and the challenge test clears its setting in finally. The server state that one test
 * leaves behind therefore never meets another test's number or flow.
 */
package login_activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.renrafen.vending.R
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.testBackend
import gardevex.RecaptchaFragmentChallange
import loginStep2.LoginStep2Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import signUpStep1.SignUpStep1Fragment
import signUpStep2.SignUpStep2Fragment
import java.time.Duration
import java.util.Calendar

/** The logged-out flow as the program starts it: LoginActivity on the welcome screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it-rIT")
class LoginActivityTest {

    private lateinit var controller: ActivityController<LoginActivity>
    private val activity get() = controller.get()

    @Before
    fun start() {
        testBackend
        goOnline()
        // setup() runs the activity through create, start, resume and visible, so the welcome
        // screen is showing when a test begins.
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
    }

    /**
     * The fragment in fragment_container is what the tests poll to tell the screens apart.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * The !! makes a missing view fail at once, not at a later use.
     */
    private fun <T : View> view(id: Int, on: Activity = activity): T = on.findViewById<T>(id)!!

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * This is null while no dialog, or no such view, is showing, so a polling condition built on
     * it just keeps waiting.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    /** The welcome screen's phone entry (prefix +39 from the locale) and its continue button. */
    private fun continueWith(localNumber: String) {
        view<EditText>(R.id.phoneNumberEdt).setText(localNumber)
        view<View>(R.id.continueBtn).performClick()
    }

    /** The next start of this screen, past the system's permission requests. */
    private fun started(screen: Class<*>): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }

    /**
     * Each child of digitsWrapper is a ConstraintLayout whose first child is the EditText for one
     * digit. The list is in screen order, so index i takes the PIN's i-th character.
     */
    private fun pinDigits() = view<ViewGroup>(R.id.digitsWrapper).let { w ->
        (0 until w.childCount).map { (w.getChildAt(it) as ConstraintLayout).getChildAt(0) as EditText }
    }

    private fun toLoginStep2(phone: String, pin: String) {
        // The number is seeded with +39 so that it matches what the welcome screen builds from the
        // locale. A known number reaches LoginStep2Fragment, while a new one goes to sign-up.
        testBackend.seedUser("+39$phone", pin)
        continueWith(phone)
        idleMainUntil { shown() is LoginStep2Fragment }
    }

    /** A new number's sign-up step 1, with the birth date of someone this many years old picked. */
    private fun toSignUpStep1WithBirthDate(localNumber: String, years: Int) {
        continueWith(localNumber)
        idleMainUntil { shown() is SignUpStep1Fragment }
        view<View>(R.id.birthDateEdt).performClick()
        idleMainUntil { ShadowDialog.getLatestDialog() is DatePickerDialog }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar months count from 0, so this is 1 January of the current year minus years. For
        // years = 15, the person is exactly 15, which is under 16.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - years, 0, 1)
        // The positive button writes the chosen date back to birthDateEdt, which is what triggers
        // the age check.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aNewPhoneNumberRegistersAndReachesSignUpStep1() {
        continueWith("3331000001")
        idleMainUntil { shown() is SignUpStep1Fragment }
        assertEquals("+393331000001", text(R.id.PhoneNumberText))
        // userRegistration records each new PIN in lastPinSent. A value here shows that
        // registration reached sendPin and was not stopped by a challenge.
        assertTrue(testBackend.lastPinSentTo("+393331000001") != null)
    }

    @Test
    fun signUpRefusesABirthDateUnderSixteen() {
        toSignUpStep1WithBirthDate("3331000002", 15)
        idleMainUntil { text(R.id.errorTxt).isNotEmpty() }
        assertEquals(activity.getString(R.string.age_error_message), text(R.id.errorTxt))

        // While the age error is shown, confirm leaves step 1 in place.
        view<View>(R.id.confirmBtn).performClick()
        assertTrue(shown() is SignUpStep1Fragment)
    }

    @Test
    fun signUpStep2ShowsTheServersErrorForAWrongPinAndTheSentOneStopsAtTheIntegrityGate() {
        val userTime = Duration.ofMillis(100)
        toSignUpStep1WithBirthDate("3471234590", 30)
        idleMainUntil { text(R.id.birthDateEdt).isNotEmpty() }
        view<SwitchCompat>(R.id.termsSwitch).isChecked = true
        view<SwitchCompat>(R.id.privacySwitch).isChecked = true
        view<View>(R.id.confirmBtn).performClick()
        idleMainUntil(userTime) { shown() is SignUpStep2Fragment }

        "000000".forEachIndexed { i, c -> pinDigits()[i].setText(c.toString()) }
        view<View>(R.id.confirmBtn).performClick()
        idleMainUntil(userTime) { text(R.id.pinErrorText).contains("1007") }
        assertTrue(text(R.id.pinErrorText).startsWith(activity.getString(R.string.wrong_verification_code_error)))

        // The right code is the random one that sendPin generated and recorded for this number.
        testBackend.lastPinSentTo("+393471234590")!!.forEachIndexed { i, c -> pinDigits()[i].setText(c.toString()) }
        view<View>(R.id.confirmBtn).performClick()
        // The login answer always carries sequence 0x7F, and IntegrityManagerTest expects a store
        // error for it under Robolectric. With the right code, the flow therefore ends at this
        // dialog and not on the main page.
        idleMainUntil(userTime) { dialogText(R.id.alertTitleTxt) == activity.getString(R.string.mandatory_play_store) }
        assertEquals(activity.getString(R.string.play_store_disabled_error), dialogText(R.id.alertMessageTxt))
    }

    @Test
    fun theWrongPinShowsTheServersErrorAndTheRightOneStopsAtTheIntegrityGate() {
        toLoginStep2("3331000003", "246813")
        "111111".forEachIndexed { i, c -> pinDigits()[i].setText(c.toString()) }
        // A wrong PIN makes the token route answer 401 invalid_grant PIN_NOT_VALID, which the
        // screen shows in pinErrorText.
        view<View>(R.id.loginBtn).performClick()
        idleMainUntil { text(R.id.pinErrorText).contains("1007") }
        assertTrue(text(R.id.pinErrorText).startsWith(activity.getString(R.string.login_pin_not_valid_error_description)))

        "246813".forEachIndexed { i, c -> pinDigits()[i].setText(c.toString()) }
        view<View>(R.id.loginBtn).performClick()
        idleMainUntil { dialogText(R.id.alertTitleTxt) == activity.getString(R.string.mandatory_play_store) }
        assertEquals(activity.getString(R.string.play_store_disabled_error), dialogText(R.id.alertMessageTxt))
        // The gate logs the user out: the login starts again, not the main page.
        assertNotNull(started(LoginActivity::class.java))
    }

    @Test
    fun sendNewPinSendsOneByEmailAndTheCourtesyScreenSendsAgain() {
        toLoginStep2("3331000004", "246813")
        // With an email set, sendNewPin answers pinCodeSentByEmail true. It masks the address as
        // its first character, then "***", then everything from the "@" on, which is the form
        // checked on the courtesy screen.
        testBackend.setEmail("+393331000004", "mario@example.com")
        view<View>(R.id.sendAgainTv).performClick()
        var next: Intent? = null
        // The intent is kept here because started() uses it up. It is needed below to build the
        // courtesy screen.
        idleMainUntil { started(UpdateUserPinActivity::class.java)?.also { next = it } != null }
        val first = testBackend.lastPinSentTo("+393331000004")
        // sendNewPin replaced the seeded PIN with six random digits. This check fails only if the
        // draw happens to repeat 246813, a one-in-a-million chance.
        assertNotEquals("246813", first)

        // Robolectric only records activity starts, so the courtesy screen is built by hand from
        // the captured intent.
        val courtesy = Robolectric.buildActivity(UpdateUserPinActivity::class.java, next).setup().get()
        idleMainUntil { courtesy.findViewById<View>(R.id.emailSentToText) != null }
        assertTrue(view<TextView>(R.id.emailSentToText, courtesy).text.contains("m***@example.com"))
        view<View>(R.id.sendAgainButton, courtesy).performClick()
        idleMainUntil { dialogText(R.id.alertTitleTxt) == courtesy.getString(R.string.send_sms_confirmation_title) }
        // Each sendNewPin draws a new random PIN, so the recorded value changes unless the draw
        // repeats.
        assertNotEquals(first, testBackend.lastPinSentTo("+393331000004"))
    }

    @Test
    fun theEmailLinkOpensLoginStep2WithItsPin() {
        testBackend.seedUser("+393331000005", "975310")
        // The link arrives through onNewIntent as an ACTION_VIEW intent. In the query, "%2B"
        // decodes to "+", giving the seeded number +393331000005 and its PIN.
        controller.newIntent(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://vendingapp.example/login?pinCode=975310&phoneNumber=%2B393331000005&countryIsoCode=IT")))
        idleMainUntil { shown() is LoginStep2Fragment }
        assertEquals("975310", pinDigits().joinToString("") { it.text })
        assertEquals(activity.getString(R.string.insert_code_after_reset), text(R.id.pageSubheaderText))
    }

    @Test
    fun aChallengeRequiredByTheServerOpensTheChallengeScreen() {
        // While a URL is set, recaptchaStatus answers ACTIVE with it. userRegistration and
        // sendNewPin then answer ko CHALLENGE_REQUIRED unless fromVisualChallenge is true.
        testBackend.requireChallenge("https://app.vendor.example/challenge")
        try {
            continueWith("3331000006")
            idleMainUntil { shown() is RecaptchaFragmentChallange }
            val web = shadowOf(view<WebView>(R.id.webView))
            // The WebView loads the challenge URL with action=USER_REGISTRATION added as a query
            // parameter.
            assertEquals("https://app.vendor.example/challenge?action=USER_REGISTRATION", web.lastLoadedUrl)
            // userRegistration returned before sendPin, so no PIN was recorded for the number.
            assertNull(testBackend.lastPinSentTo("+393331000006"))
        } finally {
            // Clearing the URL in finally stops a failure here from leaving the challenge on for
            // later tests.
            testBackend.requireChallenge(null)
        }
    }
}
