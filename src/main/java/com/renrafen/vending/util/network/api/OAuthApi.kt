/*
 * Declares two Retrofit calls that post to the same token path, each returning an RxJava Single
 * that emits one decoded response or an error. login sends credentials plus device and session
 * details, and refreshToken sends a refresh token. Every value travels as a URL query parameter of
 * the POST rather than in a request body.
 */
package com.renrafen.vending.util.network.api

import com.renrafen.vending.model.dto.LoginWithOAuth2Response
import com.renrafen.vending.model.dto.RefreshOAuth2Response
import io.reactivex.Single
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The OAuth2 token endpoint (password and refresh_token grants), on the server's base URL.
 */
interface OAuthApi {

    /**
     * Entries from queryParams are added next to the named parameters. Every named value is a
     * non-null String except countryIsoCode, which Retrofit drops from the URL when null. Flags
     * such as hasNfc, firstLogin and autoLogin are typed String, so the caller decides their text
     * form.
     */
    @POST("oauth/token")
    fun login(
        @QueryMap queryParams: Map<String, String>,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String,
        @Query("scope") scope: String,
        @Query("grant_type") grantType: String,
        @Query("deviceBrand") deviceBrand: String,
        @Query("deviceModel") deviceModel: String,
        @Query("clientOsVersion") clientOsVersion: String,
        @Query("hasNfc") hasNfc: String,
        @Query("firstLogin") firstLogin: String,
        @Query("autoLogin") autoLogin: String,
        @Query("countryIsoCode") countryIsoCode: String?,
        @Query("skipCheckDeviceId") skipCheckDeviceId: String
    ): Single<LoginWithOAuth2Response>

    /**
     * Unlike login, this takes no query map and adds a language parameter. grantType is passed
     * through from the caller unchanged, so the caller must supply the refresh grant itself.
     */
    @POST("oauth/token")
    fun refreshToken(
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String,
        @Query("refresh_token") refreshToken: String,
        @Query("scope") scope: String,
        @Query("grant_type") grantType: String,
        @Query("language") language: String
    ): Single<RefreshOAuth2Response>
}
