/*
 * Checks the error code ErrorManager.checkErrorMessage shows when sign-up ("USER_REGISTRATION") is
 * refused with HTTP 401. The helper raises the error on a fresh activity, passes an empty
 * callback, and reads the code from the latest dialog.
 */
package com.renrafen.vending.manager.error

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renrafen.vending.R
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ErrorManagerTest {

    private fun signUpRefusedWith(body: String): String {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ErrorManager.checkErrorMessage(HttpException(Response.error<Any>(401, body.toResponseBody())), activity, "USER_REGISTRATION") {}
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertErrorCodeTxt)!!.text.toString()
    }

    @Test
    fun aSignUpRefusedWithForceAppAsksForTheNewVersionAndAnyOtherRefusalOnlyCloses() {
        // Only the FORCE_APP description gives 1011. Another description, or a body that is not
        // JSON, gives 1023. Only the code text is checked.
        assertEquals("Codice errore: 1011", signUpRefusedWith("""{"error":"invalid_grant","error_description":"FORCE_APP"}"""))
        assertEquals("Codice errore: 1023", signUpRefusedWith("""{"error":"invalid_grant","error_description":"USER_BANNED"}"""))
        assertEquals("Codice errore: 1023", signUpRefusedWith("Unauthorized"))
    }
}
