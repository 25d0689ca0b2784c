package com.renrafen.vending.util.network

import com.renrafen.vending.persistence.dao.UserDAO
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the stored OAuth access token of the logged user to each request, read when the request is
 * sent, so a request repeated after a token refresh carries the new token.
 */
class RequestAuthenticatorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val accessToken = UserDAO.getOAuthTokens()["accessToken"]
        if (accessToken == null || request.header("Authorization") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $accessToken").build())
    }
}
