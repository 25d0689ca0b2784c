package com.renrafen.vending.repository

import backend.Backend
import com.google.gson.JsonParser
import com.renrafen.vending.manager.multiwallet.KMultiWalletManager
import com.renrafen.vending.model.dto.UserProfile
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.network.testBackend
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The tests' backend stand-in (testBackend) for the tests that go through HttpClientSelector, which
 * reads the vending.server setting once, when it is first used.
 */
object TestServer {

    val backend: Backend = testBackend
    private val phones = AtomicInteger()

    /** A new user of the stand-in, logged in as the app stores it after the login, wallet "10" current; returns the phone. */
    fun logInNewUser(): String {
        val phone = "+3933300%05d".format(phones.incrementAndGet())
        val userId = backend.seedUser(phone, "135790")
        val url = "${backend.baseUrl()}/oauth/token?username=${phone.replace("+", "%2B")}&password=135790" +
            "&client_id=restapp&client_secret=restapp&scope=read,write,trust&grant_type=password"
        val body = OkHttpClient().newCall(Request.Builder().url(url).post("".toRequestBody()).build()).execute().body!!.string()
        val tokens = JsonParser.parseString(body).asJsonObject
        UserDAO.saveUserFirstLoginData(UserProfile().apply { this.userId = userId.toInt() }, "135790",
            tokens["accessToken"].asString, tokens["refreshToken"].asString, 3600L, true, 30)
        UserWalletDAO.updateUserWalletsOnAutologin(listOf(UserWallet().apply { walletBrand = "10"; walletCredit = BigDecimal.ZERO }), true)
        KMultiWalletManager.saveWalletOnShared("10", userId)
        return phone
    }
}
