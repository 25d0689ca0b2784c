/*
 * Runs GiftCardRepository, built from RepositoryModule's providers, against testBackend for a
 * machine at BLE address 00:11:22:33:44:55. One test starts a session with 12.50 on wallet "10",
 * copies that credit into the local wallet, and checks the session key and the first online mode
 * title; it then ends the session and checks that the server reports it as disconnected. The other
 * test fetches machine info online and then with no active network, and expects the same names
 * both times.
 */
package com.renrafen.vending.repository

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.testBackend
import io.realm.Realm
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A vending-machine session through a connection repository as Hilt makes it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectionRepositoryTest {

    private val backend = testBackend
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The platform ConnectivityManager; its Robolectric shadow is how the second test switches the
     * network on and off.
     */
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val repository = GiftCardRepository(RepositoryModule.provideSmartVendingApi(),
        RepositoryModule.provideRequestHelper(context), RepositoryModule.provideVmModeManager(context))
    private val coffeeMachine = VendingMachine("00:11:22:33:44:55", "SVD1000001", 1, false, 0, 0, null, "10")

    /**
     * Unwraps a Success; any other ResultWrapper case fails the test with a ClassCastException.
     */
    private fun <T> ResultWrapper<T>.response() = (this as ResultWrapper.Success<T>).response

    @Test
    fun aSessionStartsWithTheServersCreditAndKeyAndEndsAtTheServer() = runBlocking {
        val phone = "+393330000006"
        logInAtBackend(phone)
        backend.setCredit(phone, "10", BigDecimal("12.50"))

        val start = repository.startConnection(coffeeMachine, false).response()
        // Copies the server's credit from the start response into the current local wallet, which
        // the check below reads back.
        repository.alignWalletCreditAndFreeVend(start, coffeeMachine.bleName)

        // The start response's result must equal the key testBackend holds for that session token.
        assertEquals(backend.sessionKey(start.sessionToken!!), start.result)
        assertEquals(BigDecimal("12.50"), Realm.getDefaultInstance().use { UserWalletDAO.getCurrentWallet(it)!!.walletCredit })
        assertEquals("Credito €12.50", repository.parseOnlineModes(start)[0].title)

        // endConnection takes the token from the machine object, so the token has to be set there
        // first.
        coffeeMachine.sessionToken = start.sessionToken
        assertEquals(BigDecimal("12.50"), repository.endConnection(coffeeMachine).response().walletCredit)
        assertEquals("DISCONNECTED", repository.checkConnection(start.sessionToken!!, coffeeMachine.bleAddress).response().connectionStatus)
    }

    @Test
    fun machinesAreNamedByTheServerAndOfflineByWhatWasKept() = runBlocking {
        logInAtBackend("+393330000007")
        val coldMachine = coffeeMachine.copy(bleAddress = "00:11:22:33:44:66", bleName = "SVD2000002")
        val unknownMachine = coffeeMachine.copy(bleAddress = "00:11:22:33:44:99", bleName = "SVD1000009")

        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build())
        // Only the known machine comes back, named by the server; the unknown one is left out.
        val online = repository.retrieveVmInfos(listOf(coffeeMachine, unknownMachine), null)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // With no active network, the answer has to come from what the online call kept;
        // coldMachine was never fetched online, so it is absent.
        val offline = repository.retrieveVmInfos(listOf(coffeeMachine, coldMachine), null)

        // The address comes back without colons: 00:11:22:33:44:55 becomes 001122334455.
        assertEquals(listOf("001122334455" to "Distributore 1000001"), online.map { it.bleAddress to it.nameToShow })
        assertEquals(online.map { it.bleAddress to it.nameToShow }, offline.map { it.bleAddress to it.nameToShow })
    }
}
