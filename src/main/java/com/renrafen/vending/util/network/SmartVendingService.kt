/*
 * Provides the app's Retrofit APIs, starting with plain clients and switching to clients with a
 * certificate transparency network interceptor once the server's app-version check approves it.
 * The first read of any API property calls init, which launches one background version check. The
 * response goes to checkSecureClient, and on approval activateSecureClients builds the secure set.
 * Until then, and whenever the check fails or is refused, the getters return the plain APIs. The
 * two flags are volatile so that getters on other threads see the switch made by the coroutine.
 */
package com.renrafen.vending.util.network

import android.os.Build
import android.util.Log
import com.appmattus.certificatetransparency.certificateTransparencyInterceptor
import com.google.gson.Gson
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.util.CertificateTransparencyActivatorUtils
import com.renrafen.vending.util.CheckAppVersionResult
import com.renrafen.vending.util.network.api.AnalyticsApi
import com.renrafen.vending.util.network.api.AppApi
import com.renrafen.vending.util.network.api.MapsApi
import com.renrafen.vending.util.network.api.OAuthApi
import com.renrafen.vending.util.network.models.BaseResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object SmartVendingService {

    //region CONSTANTS
    const val FB_PSW = "fb"
    const val CLIENT_ID = "YOUR_CLIENT_ID"
    const val CLIENT_SECRET = "YOUR_CLIENT_SECRET"
    const val LOGIN_GRANT = "password"
    const val REFRESH_TOKEN_GRANT = "refresh_token"
    const val AUTH_SCOPE = "read,write,trust"
    private const val HTTP_CALL_TIMEOUT = 30L
    //endregion

    private val BASE_URL = System.getProperty("vending.server", "https://api.service.example:443")
    private const val GOOGLE_BASE_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/"

    /**
     * Every client is derived from this one with newBuilder, so under OkHttp they share its
     * dispatcher and connection pool. The plain clients are built when this object loads and the
     * secure one only in activateSecureClients, so reassigning this reaches only the secure one.
     */
    var okHttpClient: OkHttpClient = OkHttpClient()

    @Volatile
    private var isClientInitialized = false
    @Volatile
    private var isClientSecure = false

    private var secureOAuthRetrofit: Retrofit? = null
    private var secureAppApiRetrofit: Retrofit? = null
    private var secureAnalyticsApiRetrofit: Retrofit? = null
    private var secureOAuthApi: OAuthApi? = null
    private var secureAppApi: AppApi? = null
    private var secureAnalyticsApi: AnalyticsApi? = null
    private var secureClient: OkHttpClient? = null

    /**
     * Level NONE makes this interceptor log nothing. Raising it sends HTTP lines to logcat under
     * the tag "OkHttp".
     */
    private val loggingInterceptor = HttpLoggingInterceptor { message -> Log.d("OkHttp", message) }
            .setLevel(HttpLoggingInterceptor.Level.NONE)


    private val unsecureClient: OkHttpClient = provideOkHttpClient(false)

    /**
     * BASE_URL has no path, so it passes Retrofit's rule that a base URL must end in "/". The
     * app-service URLs below carry their trailing slash for the same reason.
     */
    private val unsecureOAuthRetrofit = provideRetrofit(unsecureClient, BASE_URL)

    private val unsecureAppApiRetrofit = provideRetrofit(unsecureClient, "$BASE_URL/smart-vending-webapp/rest/oauth2/app-service/")

    private val unsecureAnalyticsApiRetrofit = provideRetrofit(unsecureClient, "$BASE_URL/smart-vending-webapp/rest/oauth2/app-service/analytics/")

    private val unsecureMapsApiRetrofit = provideRetrofit(unsecureClient, GOOGLE_BASE_URL)

    private val unsecureOAuthApi: OAuthApi = unsecureOAuthRetrofit.create(OAuthApi::class.java)

    private val unsecureAppApi: AppApi = unsecureAppApiRetrofit.create(AppApi::class.java)

    private val unsecureAnalyticsApi: AnalyticsApi = unsecureAnalyticsApiRetrofit.create(AnalyticsApi::class.java)

    private val unsecureMapsApi: MapsApi = unsecureMapsApiRetrofit.create(MapsApi::class.java)

    /**
     * The getter never reads the backing field. It starts init on the first read and returns the
     * secure API only if the check approved and the API has been built, otherwise the plain one.
     * The appApi and analyticsApi getters follow the same rule.
     */
    var oAuthApi: OAuthApi = unsecureOAuthApi
        get() {
            if (!isClientInitialized) {
                init()
            }

            return if (isClientSecure)
                secureOAuthApi ?: unsecureOAuthApi
            else
                unsecureOAuthApi
        }

    var appApi: AppApi = unsecureAppApi
        get() {
            if (!isClientInitialized) {
                init()
            }

            return if (isClientSecure)
                secureAppApi ?: unsecureAppApi
            else
                unsecureAppApi
        }

    var analyticsApi: AnalyticsApi = unsecureAnalyticsApi
        get() {
            if (!isClientInitialized) {
                init()
            }

            return if (isClientSecure)
                secureAnalyticsApi ?: unsecureAnalyticsApi
            else
                unsecureAnalyticsApi
        }

    /**
     * Maps calls always go through the plain client, even after the switch. Reading this property
     * still starts init, so the version check begins here too.
     */
    var mapsApi: MapsApi = unsecureMapsApi
        get() {
            if (!isClientInitialized) {
                init()
            }

            return unsecureMapsApi
        }


    /**
     * Synchronized together with the early return, so only the first caller launches the check.
     * The flag is set before the launch, so later getter reads return the plain APIs at once
     * rather than waiting for the result.
     */
    @Synchronized
    fun init() {
        if (isClientInitialized) return
        isClientInitialized = true
        // The dispatcher is shared by every client built from okHttpClient, so this limits all of
        // them to one request at a time and queues the rest.
        unsecureClient.dispatcher.maxRequests = 1
        GlobalScope.launch {
            try {
                // This is a blocking call on the coroutine's thread. Network or parsing exceptions
                // land in the catch, which leaves isClientSecure false.
                val response = performCheckAppVersionCall()
                handleCheckAppVersionResponse(response) { }
            } catch (e: Exception) {
                // On failure the unsecure clients stay in use
            }
        }
    }

    /**
     * Runs synchronously on the plain client, and Android rejects this on the main thread. The URL
     * is built by plain concatenation without encoding, giving for example
     * "...check-app-version?appVersion=A_5.4.9&...&brand=99&...&os=" followed by the release
     * string. The caller must consume or close the response.
     */
    internal fun performCheckAppVersionCall(): Response {

        val queryParams = RequestHelper(SmartVendingApplication.appContext).composeBaseQueryParam()

        unsecureClient.dispatcher.maxRequests = 1

        val request = Request.Builder().url("$BASE_URL/smart-vending-webapp/rest/oauth2/app-service/check-app-version?" +
                "appVersion=${queryParams["appVersion"]}" +
                "&appCrc=${queryParams["appCrc"]}" +
                "&appKey=${queryParams["appKey"]}" +
                "&language=${queryParams["language"]}" +
                "&brand=${queryParams["brand"]}" +
                "&deviceId=${queryParams["deviceId"]}" +
                "&clientTimestamp=${queryParams["clientTimestamp"]}" +
                "&os=${Build.VERSION.RELEASE}"
        ).build()

        return unsecureClient.newCall(request).execute()
    }
    /**
     * Reading the body with string() consumes and closes it. A failed or bodiless response is
     * closed explicitly and reported as UNEVALUATED, leaving the secure state unchanged.
     */
    internal fun handleCheckAppVersionResponse(response: Response, result: (CheckAppVersionResult) ->Unit) {

        if (response.isSuccessful && response.body != null) {

            val gson = Gson()
            val jsonResponse = response.body!!.string()
            val responseBody = gson.fromJson<BaseResponse>(jsonResponse, BaseResponse::class.java)

            var checkAppVersionResult: CheckAppVersionResult = CheckAppVersionResult.KO
            val secureClient = checkSecureClient(responseBody)
            // The flag is set before the secure APIs exist, so a getter running in between finds
            // them null and falls back to the plain ones through the ?: in each getter.
            isClientSecure = secureClient
            if (isClientSecure) activateSecureClients()

            result(checkAppVersionResult)
        } else {
            response.close()
            result(CheckAppVersionResult.UNEVALUATED)
        }
    }

    private fun checkSecureClient(response: BaseResponse): Boolean {
        val composer =  RequestHelper(SmartVendingApplication.appContext).composeBaseQueryParam()
        // composeBaseQueryParam always puts a "deviceId" entry, so the !! here always finds a
        // value.
        return CertificateTransparencyActivatorUtils.checkAdditionalData(response, SmartVendingApplication.appContext, composer["deviceId"]!!)
    }

    // region OKHTTP3 CLIENT SETUP
    fun provideClientForImageDownloader(): OkHttpClient {
        // Built from a fresh OkHttpClient, so it has none of the timeouts or interceptors and does
        // not share the service's dispatcher.
        return OkHttpClient().newBuilder().build()
    }

    private fun provideOkHttpClient(secure: Boolean): OkHttpClient {
        // Both variants get 30-second read, write and connect timeouts, the logging interceptor
        // and RequestAuthenticatorInterceptor. Only the secure one adds the certificate
        // transparency check for api.service.example, as a network interceptor that sees each real
        // connection.
        return if(secure) okHttpClient.newBuilder()
                .readTimeout(HTTP_CALL_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(HTTP_CALL_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(HTTP_CALL_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(RequestAuthenticatorInterceptor())
                .addNetworkInterceptor(certificateTransparencyInterceptor { +"api.service.example" })
                .build() else okHttpClient.newBuilder()
                .readTimeout(HTTP_CALL_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(HTTP_CALL_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(HTTP_CALL_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(RequestAuthenticatorInterceptor())
                .build()
    }
    // endregion


    // region OAUTH2 PROVIDER SETUP
    private fun activateSecureClients() {

        // Builds the secure client and three Retrofit and API pairs on the same base URLs as the
        // plain ones; Maps has no secure counterpart. The closing maxRequests line again sets the
        // shared dispatcher to one request at a time.
        secureClient = provideOkHttpClient(true)

        secureOAuthRetrofit = provideRetrofit(secureClient!!, BASE_URL)
        secureAppApiRetrofit = provideRetrofit(secureClient!!, "$BASE_URL/smart-vending-webapp/rest/oauth2/app-service/")
        secureAnalyticsApiRetrofit = provideRetrofit(secureClient!!, "$BASE_URL/smart-vending-webapp/rest/oauth2/app-service/analytics/")
        secureOAuthApi = secureOAuthRetrofit!!.create(OAuthApi::class.java)
        secureAppApi = secureAppApiRetrofit!!.create(AppApi::class.java)
        secureAnalyticsApi = secureAnalyticsApiRetrofit!!.create(AnalyticsApi::class.java)
        secureClient!!.dispatcher.maxRequests = 1
    }

    private fun provideRetrofit(okHttpClient: OkHttpClient, url: String): Retrofit {
        // Uses a Gson converter for bodies and the RxJava2 call adapter, so API interface methods
        // can return Rx types.
        return Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(url)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    @Suppress("unused")
    private fun provideCertificatePinner(): CertificatePinner {
        return CertificatePinner.Builder()
                .add("api.service.example", "sha256/BCI9MGu3jLVrfUf46xceUfw6m+ozIyTuPmRSK/kCon4=")
                .add("api.service.example", "sha256/x274XFtkgh8C6/JOXBeQ+4MyHN/Vi4+gR0NtScD1jpg=")
                .build()
    }
    // endregion
}
