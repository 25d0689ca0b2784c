/*
 * Exercises ReceiverManager and its NetworkMonitor. The first test logs a user in at testBackend,
 * saves a default privacy model at the server, registers itself on the bus and the receiver on the
 * context, then fires a connectivity broadcast. It waits until a PrivacyTermsChangeEvent reports
 * legal content as not accepted, and checks that the stored access token has changed, which shows
 * that a new login ran. The second test calls the monitor's login-error handler with a 400
 * MISALIGNED_CREDIT body and checks that the user stays logged in.
 */
package com.renrafen.vending.manager.receiver

import android.content.Intent
import android.net.ConnectivityManager
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.eventbus.BusManager
import com.renrafen.vending.manager.network.http.messages.LoginRequestFailed
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.squareup.otto.Subscribe
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiverManagerTest {

    /**
     * Collects isLegalAccepted from each PrivacyTermsChangeEvent that the bus delivers to this
     * test instance; idleMainUntil polls it.
     */
    private val legalAccepted = mutableListOf<Boolean>()

    @Subscribe
    fun onPrivacyTermsChange(event: ReceiverManager.PrivacyTermsChangeEvent) {
        legalAccepted.add(event.isLegalAccepted)
    }

    @Test
    fun backOnlineTheStoredUserLogsInAgainThroughVolleyAndHearsOfTermsToAccept() {
        val login = logInAtBackend("+393330000005")
        val context = SmartVendingApplication.appContext
        // A default UserPrivacyAndTermsModel is stored at the server, so the later login is
        // expected to report isLegalAccepted false.
        SmartVendingClient.updatePrivacy(context, UserDAO.getUserId(), UserPrivacyAndTermsModel()).blockingAwait()
        BusManager.getInstance().register(this)
        ReceiverManager.getInstance(context).registerBroadcastOnTheContext()

        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The re-login runs asynchronously through Volley, so main-looper work is run until a
        // false value arrives.
        idleMainUntil { false in legalAccepted }

        assertNotEquals(login.accessToken, UserDAO.getOAuthTokens()["accessToken"])
        BusManager.getInstance().unregister(this)
    }

    @Test
    fun aMisalignedCreditFailureOfAnotherScreensLoginLeavesTheUserLoggedIn() {
        logInAtBackend("+393330000176")
        // the monitor's own handler, as the bus calls it: screens left resumed by other tests answer the bus too
        val monitor = NetworkMonitor()
        try {
            val body = """{"error":"invalid_grant","error_description":"MISALIGNED_CREDIT"}""".toByteArray()
            monitor.onHttpLoginResponseError(LoginRequestFailed(42, VolleyError(NetworkResponse(400, body, false, 0, emptyList()))))
        } finally {
            BusManager.getInstance().unregister(monitor)
        }
        assertNotNull(UserDAO.getLoggedUserId())
    }
}
