/*
 * Runs the app's Retrofit interfaces OAuthApi and SmartVendingApi over real HTTP against a Backend
 * started on a free loopback port. Each test gets a fresh server that holds one seeded user. setUp
 * starts the server and seeds the user, each test builds its own client through retrofit(), and
 * tearDown stops the server. One test checks password login with the right PIN and with a wrong
 * one. The other checks that a recovered purchase is refused with 507 while its session is open
 * and is charged once the session has ended.
 */
package com.renrafen.vending.util.network.api

import backend.Backend
import com.google.gson.JsonParser
import com.renrafen.vending.model.dto.TransactionEntity
import com.renrafen.vending.util.network.models.EndConnectionRequest
import com.renrafen.vending.util.network.models.RecoveryTransactionRequest
import com.renrafen.vending.util.network.models.StartConnectionRequest
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit interfaces against the backend stand-in: the routes, parameters and bodies they
 * declare are the ones it serves. It runs under Robolectric, as the app does: on the plain class
 * path OkHttp's Conscrypt platform would fail to initialise android.os.Build for the later tests.
 */
@RunWith(RobolectricTestRunner::class)
class BackendAgreementTest {

    private lateinit var backend: Backend
    private lateinit var userId: String
    private val phone = "+393331234567"
    private val base = mapOf(
        "brand" to "99", "appVersion" to "A_5.4.9", "appKey" to "k", "deviceId" to "d",
        "language" to "IT", "appCrc" to "1", "clientTimestamp" to "0"
    )

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port, and baseUrl() later reads the actual one.
        // start builds a new Backend each time, so no state carries over from an earlier test.
        backend = Backend.start(0)
        // seedUser leaves the user at REGISTRATION_COMPLETED with wallet "10". The id is a numeric
        // string (the first user of a new server gets "1000"), which the login test compares as an
        // Int.
        userId = backend.seedUser(phone, "135790")
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * With a token, the interceptor adds "Authorization: Bearer <token>". Backend.authenticate
     * reads that header when no access_token query parameter is present. Without a token, only the
     * server's PUBLIC routes answer; any other route gives 401.
     */
    private fun retrofit(url: String, token: String? = null) = Retrofit.Builder()
        .baseUrl(url)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            token?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    /**
     * blockingGet returns the RxJava result directly and throws an HTTP failure as HttpException,
     * which the tests catch with runCatching. The token route refuses any client id or secret
     * other than "restapp" with 401 invalid_client, and it accepts only the password and
     * refresh_token grants.
     */
    private fun login(pin: String) = retrofit(backend.baseUrl()).create(OAuthApi::class.java).login(
        base, phone, pin, "restapp", "restapp", "read,write,trust", "password",
        "brand", "model", "14", "true", "false", "false", "IT", "false"
    ).blockingGet()

    @Test
    fun passwordLoginAcceptsTheRightPinAndRefusesAWrongOne() {
        val response = login("135790")

        assertNotNull(response.accessToken)
        // The server sends userId as a number (profileJson uses Integer.valueOf), so it is
        // compared with the seeded id converted to Int.
        assertEquals(userId.toInt(), response.userProfile.userId)
        // additionalResult is Base64 text whose first two characters are 10 + 2·k, with k from 0
        // to 44, plus 1 for a device marked trusted. An even value such as 36 shows that this
        // user's login asks the app to run its integrity check.
        val nonce = String(java.util.Base64.getDecoder().decode(response.additionalResult))
        assertEquals(0, nonce.substring(0, 2).toInt() % 2)

        // token() throws HttpError(401, invalid_grant, PIN_NOT_VALID), and handle() writes it as
        // {"error", "error_description"}. If login does not throw, the cast of null fails the
        // test.
        val refused = runCatching { login("000000") }.exceptionOrNull() as HttpException
        assertEquals(401, refused.code())
        val body = JsonParser.parseString(refused.response()!!.errorBody()!!.string()).asJsonObject
        assertEquals("invalid_grant", body["error"].asString)
        assertEquals("PIN_NOT_VALID", body["error_description"].asString)
    }

    @Test
    fun recoveryOfASessionStillOpenIsAnswered507AndAppliedOnceItEnds() = runBlocking {
        val token = login("135790").accessToken
        val api = retrofit(backend.baseUrl() + Backend.APP_SERVICE, token).create(SmartVendingApi::class.java)
        // setCredit rounds to two decimals, so the wallet holds 10.00.
        backend.setCredit(phone, "10", BigDecimal("10.00"))
        // The MAC address matches the seeded machine on wallet "10". startConnection answers with
        // a random positive session token and the session's AES key under "result".
        val session = api.startConnection(
            StartConnectionRequest("A_5.4.9", "k", "1", "IT", "d", "99", "0", userId, "10", null, "00:11:22:33:44:55", false, "BLE")
        )
        assertEquals(backend.sessionKey(session.sessionToken!!), session.result)
        // Status "N" is not "D", so recovery treats this as a charge of 1.20, not a reversal.
        val purchase = TransactionEntity().apply {
            setTransactionType("PURCHASE"); setTransactionAmount("1.20"); setTransactionId("t1")
            setWalletBrand("10"); setStatus("N"); setSessionToken(session.sessionToken.toString())
        }
        val recovery = RecoveryTransactionRequest("A_5.4.9", "k", "1", "IT", "d", "99", "0", userId, listOf(purchase))

        // recovery checks every transaction's session before it applies any of them. An open
        // session throws 507 before any credit moves and before "t1" is recorded, which is why the
        // later retry is still applied.
        val pending = runCatching { api.recoveryTransactions(recovery) }.exceptionOrNull() as HttpException
        assertEquals(507, pending.code())
        assertEquals(BigDecimal("10.00"), backend.credit(phone, "10"))

        // endConnection marks the session ended, so recovery no longer refuses the batch.
        api.endConnection(EndConnectionRequest("A_5.4.9", "k", "1", "IT", "d", "99", "0", "10", userId, null, null, session.sessionToken))
        // Now "t1" is new and of type PURCHASE, so 10.00 − 1.20 = 8.80 is taken from the wallet.
        // The answer lists the user's wallets with that credit.
        val wallets = api.recoveryTransactions(recovery).userWallets
        assertEquals(BigDecimal("8.80"), backend.credit(phone, "10"))
        // compareTo ignores scale, so a credit that arrives as 8.8 still matches 8.80.
        assertTrue(wallets.any { it.walletCredit.compareTo(BigDecimal("8.80")) == 0 })
    }
}
