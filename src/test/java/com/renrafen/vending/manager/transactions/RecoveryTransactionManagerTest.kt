/*
 * Checks RecoveryTransactionManager against testBackend when the purchase to recover belongs to a
 * session the server still holds open. The test logs in with 10.00 on wallet "10", starts a
 * connection through SmartVendingClient, and stores a local PURCHASE to 8.80 under that session
 * token. makeRecoveryCall then runs. After onRecoverySuccess fires, the record must still have
 * creditSent 0 and the server must still hold 10.00, which is the open-session case the test name
 * ties to a 507 answer.
 */
package com.renrafen.vending.manager.transactions

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.entity.LastTransactionRealm
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import io.realm.Realm
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecoveryTransactionManagerTest {

    @Test
    fun aPurchaseOfASessionStillOpenIsAnswered507AndStaysPending() {
        val phone = "+393330000004"
        logInAtBackend(phone)
        testBackend.setCredit(phone, "10", BigDecimal("10.00"))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // blockingGet waits for the session to start, so its token exists before the purchase is
        // stored under it.
        val session = SmartVendingClient.startConnection(activity, "10", BigDecimal("10.00"), "00:11:22:33:44:55", false).blockingGet()
        Realm.getDefaultInstance().use { realm ->
            runBlocking {
                // The insert is a suspend function, so runBlocking holds the test until the record
                // and the local credit are written.
                RealmManager.suspendInsertTransactionAndUpdateLocalCreditIfPurchase(LastTransactionRealm().apply {
                    type = TypeTransaction.PURCHASE; walletBrand = "10"; sessionToken = session.sessionToken.toString()
                    previousCredit = BigDecimal("10.00"); currentCredit = BigDecimal("8.80")
                }, UserDAO.getUserId(), BigDecimal("8.80"), 1000L, realm)
            }
        }
        // Only onRecoverySuccess sets this flag; the other two callbacks do nothing, so a recovery
        // that ended through them would leave the wait below running.
        var recovered = false

        RecoveryTransactionManager().makeRecoveryCall(false, activity, object : RecoveryTransactionManager.RecoveryTransactionCallback {
            override fun onRecoverySuccess(activity: Activity) { recovered = true }
            override fun successWithNoNfcOrTransaction(activity: Activity) {}
            override fun onMoveToHome() {}
        })
        idleMainUntil { recovered }

        Realm.getDefaultInstance().use { realm ->
            assertEquals(listOf(0), RealmManager.getAllLastTransactionsByUserId(realm, UserDAO.getUserId()).map { it.creditSent })
        }
        // An unchanged 10.00 shows the server did not apply the 1.20 purchase.
        assertEquals(BigDecimal("10.00"), testBackend.credit(phone, "10"))
    }
}
