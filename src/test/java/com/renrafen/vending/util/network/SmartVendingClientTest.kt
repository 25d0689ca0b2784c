/*
 * Exercises SmartVendingClient against the test backend. It covers a right and a wrong PIN at
 * login, and a call retried once after its access token expires. It also covers a
 * service-unavailable answer, which fails the call and sends the user to the login screen while
 * keeping them logged in.
 */
package com.renrafen.vending.util.network

import com.google.gson.Gson
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.network.http.errors.ErrorCodes
import com.renrafen.vending.manager.network.http.errors.ErrorResponse
import com.renrafen.vending.persistence.dao.UserDAO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class SmartVendingClientTest {

    /**
     * A getter, so appContext is read on every use rather than once when the test object is made.
     */
    private val context get() = SmartVendingApplication.appContext

    @Test
    fun theRightPinLogsInAndAWrongOneIsRefusedWithTheCodeTheLoginScreensRead() {
        val userId = testBackend.seedUser("+393330000001", "135790")

        val response = SmartVendingClient.loginWithCredentials(context, "+393330000001", "135790", false, true, false, "IT").blockingGet()
        assertEquals(userId.toInt(), response.userProfile.userId)

        // errors().single() demands exactly one error, and the cast demands that it is an HTTP
        // failure.
        val refused = SmartVendingClient.loginWithCredentials(context, "+393330000001", "000000", false, true, false, "IT")
            .test().await().errors().single() as HttpException
        assertEquals(401, refused.code())
        val body = Gson().fromJson(refused.response()!!.errorBody()!!.string(), ErrorResponse::class.java)
        // The error body's error_description carries the code name that the login screens compare
        // against.
        assertEquals(ErrorCodes.PIN_NOT_VALID.toString(), body.error_description)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheCallRepeatedOnce() {
        val login = logInAtBackend("+393330000002")
        // From here the backend refuses the current access token, so getWallet only succeeds if
        // the client refreshes the token and repeats the call.
        testBackend.expireAccessTokens()

        val wallet = SmartVendingClient.getWallet(context, "10", null).blockingGet()

        assertEquals("10", wallet.walletBrand)
        assertNotEquals(login.accessToken, UserDAO.getOAuthTokens()["accessToken"])

        // a call that sends the token as a parameter sends the refreshed one when repeated
        testBackend.expireAccessTokens()
        // No assertion is needed: blockingGet throws if the repeated call fails.
        SmartVendingClient.getServicesList(context, false).blockingGet()
    }

    @Test
    fun aServiceUnavailableAnswerFailsTheCallAndOpensTheLoginScreenWithTheCourtesyMessage() {
        logInAtBackend("+393330000003")
        testBackend.setServiceUnavailable(true)
        // The finally block restores the service, because the backend is shared by every test in
        // this class loader.
        try {
            val error = SmartVendingClient.getWallet(context, "10", null).test().await().errors().single()
            assertEquals(503, (error as HttpException).code())
        } finally {
            testBackend.setServiceUnavailable(false)
        }

        val login = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("login_activity.LoginActivity", login.component!!.className)
        assertTrue(login.getBooleanExtra("SERVICE_UNAVAILABLE_EXTRA", false))
        // The user stays logged in, so the login screen opens with the message without a logout.
        assertTrue(UserDAO.isUserLoggedIn())
    }
}
