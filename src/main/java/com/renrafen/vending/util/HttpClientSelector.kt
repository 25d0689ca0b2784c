package com.renrafen.vending.util

import com.renrafen.vending.util.network.RequestAuthenticatorInterceptor
import com.renrafen.vending.util.network.api.SmartVendingApi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The client of SmartVendingApi, the app service called by the repositories with coroutines: the
 * same server as SmartVendingService (the setting vending.server, default the host the code
 * names), with the stored OAuth access token on every request.
 */
object HttpClientSelector {

    private val BASE_URL = System.getProperty("vending.server", "https://api.service.example:443")

    @JvmField
    val smartVendingApi: SmartVendingApi = Retrofit.Builder()
        .client(OkHttpClient.Builder().addInterceptor(RequestAuthenticatorInterceptor()).build())
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl("$BASE_URL/smart-vending-webapp/rest/oauth2/app-service/")
        .build()
        .create(SmartVendingApi::class.java)

    fun getSmartVendingApi(): SmartVendingApi = smartVendingApi
}
