/*
 * Checks that SyncCreditWithServerNew.run pushes a stored unsent purchase to testBackend. The
 * server starts with 10.00 on wallet "10", and the local purchase leaves 8.80. One run must set
 * the server credit to 8.80 and mark the single local transaction with creditSent 1.
 */
package com.renrafen.vending.manager.thread

import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.storeUnsentPurchase
import com.renrafen.vending.util.network.testBackend
import io.realm.Realm
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncCreditWithServerNewTest {

    @Test
    fun thePeriodicSyncPushesAnUnsentPurchaseAndMarksItSent() {
        val phone = "+393330000031"
        logInAtBackend(phone)
        testBackend.setCredit(phone, "10", BigDecimal("10.00"))
        storeUnsentPurchase("8.80", 12)

        SyncCreditWithServerNew.run()

        // 8.80 is what the purchase reports as current credit; any other value would mean the
        // purchase was not applied, or was applied differently.
        assertEquals(BigDecimal("8.80"), testBackend.credit(phone, "10"))
        Realm.getDefaultInstance().use { realm ->
            assertEquals(listOf(1), RealmManager.getAllLastTransactionsByUserId(realm, UserDAO.getUserId()).map { it.creditSent })
        }
        // sent once: the next run finds nothing to send
        SyncCreditWithServerNew.run()
        // A second push of the same purchase would change the server credit, so an unchanged 8.80
        // shows it was marked sent.
        assertEquals(BigDecimal("8.80"), testBackend.credit(phone, "10"))
    }
}
