package com.renrafen.vending.util.network

import com.renrafen.vending.persistence.dao.UserDAO
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the stored OAuth access token of the logged user to every request.
 */
class RequestAuthenticatorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val accessToken = UserDAO.getOAuthTokens()["accessToken"] ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $accessToken").build())
    }
}
