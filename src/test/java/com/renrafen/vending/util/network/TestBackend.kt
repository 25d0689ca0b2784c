package com.renrafen.vending.util.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import backend.Backend
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.multiwallet.KMultiWalletManager
import com.renrafen.vending.model.dto.LoginWithOAuth2Response
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in, started once per class loader and set as the app's server before
 * SmartVendingService and HttpManager first read the setting.
 */
val testBackend: Backend by lazy { Backend.start(0).also { System.setProperty("vending.server", it.baseUrl()) } }

/** Test setup behind the login screens: the user who logged in at the backend is stored as they store it. */
fun logInAtBackend(phone: String, pin: String = "135790"): LoginWithOAuth2Response {
    testBackend.seedUser(phone, pin)
    val response = SmartVendingClient.loginWithCredentials(SmartVendingApplication.appContext, phone, pin, false, false, false, "IT").blockingGet()
    val profile = response.userProfile
    UserDAO.saveUserFirstLoginData(profile, pin, response.accessToken, response.refreshToken, response.expiresIn,
        response.qrCodeEnabled, response.accountDeletionThreshold)
    UserDAO.updatePhoneNumber(phone, pin)
    UserWalletDAO.updateUserWalletsOnAutologin(profile.wallets, true)
    KMultiWalletManager.saveWalletOnShared(profile.wallets[0].walletBrand, profile.userId.toString())
    return response
}

/** Runs the main looper until the condition holds: answers arrive from the network threads. */
fun idleMainUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The device online, as the screens check before they call the server. */
fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build())
}
