/*
 * Tests OtpActivity as started from the intents the home page produces: a row that generates a
 * code, a row that verifies a typed one, and an OTP notification reached through the bell's list.
 * Codes are compared with the last one testBackend generated for the user. Closing a
 * notification's code screen hands its result back to the home page.
 */
package com.renrafen.vending.ui.otp_foodstamps

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renrafen.vending.R
import com.renrafen.vending.ui.main_page.home.HomePageFragment
import com.renrafen.vending.ui.main_page.home.HomeServiceRows
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.testBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The OTP steps, opened from the home page's rows and from the notification list as the app opens them. */
@RunWith(RobolectricTestRunner::class)
class OtpActivityTest : HomeServiceRows() {

    private fun OtpActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /** The code the backend generated for the user last. */
    private fun generated(phone: String) = testBackend.lastPinSentTo("$phone#otp")

    @Test
    fun theGenerateRowShowsTheCodeTheServerGenerated() {
        val phone = "+393338200001"
        // start asserts that the row's intent names OtpActivity before the activity is built.
        val otp = start(OtpActivity::class.java, openService(phone, "OTP_GENERATE"))

        // Waits for the code to load, then compares it with the backend's.
        idleMainUntil { otp.text(R.id.otpCode).isNotEmpty() }
        assertEquals(generated(phone), otp.text(R.id.otpCode))
    }

    @Test
    fun aVerifyRowShowsTheServersRefusalOfAWrongCodeThenAcceptsTheGeneratedOne() {
        val phone = "+393338200002"
        val otp = start(OtpActivity::class.java, openService(phone, "ASSIOPAY"))
        // The wait is the check: it ends only when the answer text equals the expected one.
        fun confirm(code: String, answer: String) {
            otp.requireViewById<EditText>(R.id.otpInsertCode).setText(code)
            otp.requireViewById<View>(R.id.otpConfirm).performClick()
            idleMainUntil { otp.text(R.id.otpAnswer) == answer }
        }

        confirm("12345", "OTP non valido")
        // A refused code does not block the next try, since the freshly generated code is
        // accepted.
        confirm(testBackend.generateOtp(phone), otp.getString(R.string.otp_verified))
    }

    @Test
    fun anOtpNotificationShowsItsCodeFullScreenAndClosingItReturnsHome() {
        val phone = "+393338200003"
        val home = homePage(phone)
        val id = testBackend.seedNotification(phone, "OTP", null)
        // The bell is tapped only once the automatic login has run.
        idleMainUntil { home.hasAutologinBeenPerformed }
        // the bell opens the notification list, which marks the rows seen
        home.requireViewById<View>(R.id.notificationIcon).performClick()
        idleMainUntil { testBackend.notificationStatus(id) == "VIEW" }
        tap(home.window.decorView, "OTP")
        val intent = next(home)
        val otp = start(OtpActivity::class.java, intent)

        assertEquals(generated(phone), otp.text(R.id.otpCode))
        otp.requireViewById<View>(R.id.otpClose).performClick()
        // The home page receives the OTP screen's result code with no data and returns to its home
        // fragment.
        shadowOf(home).receiveResult(intent, shadowOf(otp).resultCode, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.currentFragment is HomePageFragment)
    }
}
