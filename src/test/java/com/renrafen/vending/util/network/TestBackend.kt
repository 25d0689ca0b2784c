package com.renrafen.vending.util.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import backend.Backend
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.manager.multiwallet.KMultiWalletManager
import com.renrafen.vending.model.dto.LoginWithOAuth2Response
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.entity.LastTransactionRealm
import com.renrafen.vending.persistence.realm.RealmManager
import io.realm.Realm
import java.math.BigDecimal
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in, started once per class loader and set as the app's server before
 * SmartVendingService and HttpManager first read the setting.
 */
val testBackend: Backend by lazy { Backend.start(0).also { System.setProperty("vending.server", it.baseUrl()) } }

/** The device online, as the screens check before each request. */
fun goOnline() {
    val connectivity = SmartVendingApplication.appContext.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build())
}

/**
 * Test setup behind the login screens: the user who logged in at the backend (with this wallet; with
 * none, a new user at the onboarding's wallet step) is stored as they store it.
 */
fun logInAtBackend(phone: String, pin: String = "135790", brand: String? = "10"): LoginWithOAuth2Response {
    if (brand == null) testBackend.seedNewUser(phone, pin) else testBackend.seedUser(phone, pin)
    brand?.let { testBackend.useWallet(phone, it) }
    val response = SmartVendingClient.loginWithCredentials(SmartVendingApplication.appContext, phone, pin, false, false, false, "IT").blockingGet()
    val profile = response.userProfile
    SharedPreferenceManager.get().save("LOGOUT_FOR_CHANGE_PASSWORD", false)
    UserDAO.saveUserFirstLoginData(profile, pin, response.accessToken, response.refreshToken, response.expiresIn,
        response.qrCodeEnabled, response.accountDeletionThreshold)
    UserDAO.updatePhoneNumber(phone, pin)
    SharedPreferenceManager.get().save("LAST_MULTI_WALLET_REGEX", profile.walletPrefixesRegex)
    UserWalletDAO.updateUserWalletsOnAutologin(profile.wallets, true)
    profile.wallets.firstOrNull()?.let { KMultiWalletManager.saveWalletOnShared(it.walletBrand, profile.userId.toString()) }
    return response
}

/** A purchase the machine reported and the server has not had yet: the wallet went from 10.00 to [credit]. */
fun storeUnsentPurchase(credit: String, rack: Int) = Realm.getDefaultInstance().use { realm ->
    runBlocking {
        RealmManager.suspendInsertTransactionAndUpdateLocalCreditIfPurchase(LastTransactionRealm().apply {
            type = TypeTransaction.PURCHASE; walletBrand = "10"; rackPosition = rack
            previousCredit = BigDecimal("10.00"); currentCredit = BigDecimal(credit)
        }, UserDAO.getUserId(), BigDecimal(credit), 1000L, realm)
    }
}

/**
 * Runs the main looper until the condition holds: answers arrive from the network threads. With a
 * [step], the main looper's time passes by that much each round and so does real time, as a user's
 * time passes: looper time never runs ahead of the answers, which take real time.
 */
fun idleMainUntil(step: Duration = Duration.ZERO, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(maxOf(10, step.toMillis()))
    }
}
