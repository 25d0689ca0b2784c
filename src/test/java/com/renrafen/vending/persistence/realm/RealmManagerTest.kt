/*
 * Checks RealmManager's Realm-backed stores. These cover scanned machines keyed by BLE address,
 * the logged user's notifications and their statuses, machine transactions and how they move the
 * local credit, and the trimming of log entries. Each test seeds Realm directly or through
 * logInWithWallets, calls one RealmManager operation, and then reads the result back through a
 * fresh default Realm instance that use closes.
 */
package com.renrafen.vending.persistence.realm

import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.logInWithWallets
import com.renrafen.vending.persistence.entity.LastTransactionRealm
import com.renrafen.vending.persistence.entity.LogRealmEntity
import com.renrafen.vending.persistence.entity.NotificationRealmEntity
import com.renrafen.vending.persistence.entity.UserRealmEntity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.runBlocking
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class RealmManagerTest {

    @Test
    fun scannedMachinesAreCachedByAddressForOfflineUse() {
        // The same address is saved twice. The second save replaces serial S1 with S2, and the
        // vmTypeInfo check below shows that type 3 is kept even though saveVmScannedSync takes no
        // type.
        RealmManager.saveVmScanned("AABBCC", "ABC1234567", "S1", "Bar", "O1", 3, "logo")
        RealmManager.saveVmScannedSync("AABBCC", "ABC1234567", "S2", "Bar 2", "O1", "logo")
        RealmManager.saveVmScanned("DDEEFF", "ABC7654321", "S3", "Hall", "O1", 2, null)

        Realm.getDefaultInstance().use { realm ->
            val cached = RealmManager.getVmListScannedByAddress(listOf("AABBCC", "112233"), realm)
            assertEquals(listOf("S2"), cached.map { it.serial })
            assertEquals(3, cached[0].vmTypeInfo)
            assertEquals("Hall", RealmManager.getVmScannedByAddress("DDEEFF", realm)?.nameToShow)
        }
    }

    @Test
    fun notificationStatusesAreUpdatedOnTheLoggedUsersNotifications() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.copyToRealm(UserRealmEntity().apply {
                    userId = "7"
                    loggedIn = true
                    // The three notifications are created as NEW inside the user object, so a
                    // single copyToRealm stores them along with the user.
                    notifications.addAll((1..3).map { id -> NotificationRealmEntity().apply { notificationId = id; status = "NEW" } })
                })
            }
        }

        // Only ids 1 and 3 are marked READ; id 2 must stay NEW.
        RealmManager.updateNotificationsStatus(intArrayOf(1, 3), "READ")

        Realm.getDefaultInstance().use { realm ->
            val notifications = RealmManager.getLoggedUserNotifications(realm)
            // The notifications come back ordered by descending id.
            assertEquals(listOf(3, 2, 1), notifications.map { it.notificationId })
            assertEquals(listOf("READ", "NEW", "READ"), notifications.map { it.status })
            // With ids 1 to 3 stored, asking from id 2 returns only id 1, the one below it.
            assertEquals(listOf(1), RealmManager.getLoggedUserNotificationsFromId(2, realm).map { it.notificationId })
        }
    }

    @Test
    fun aPurchaseIsTakenFromTheLocalCreditAtOnceAndAChargeOnlyAfterItsAck() {
        logInWithWallets("12" to "5.00")
        // Both transactions start from 5.00 on wallet "12" and differ only in type and current
        // credit.
        fun fromMachine(type: TypeTransaction, current: String) = LastTransactionRealm().apply {
            this.type = type; previousCredit = BigDecimal("5.00"); currentCredit = BigDecimal(current); walletBrand = "12"
        }

        Realm.getDefaultInstance().use { realm ->
            runBlocking {
                RealmManager.suspendInsertTransactionAndUpdateLocalCreditIfPurchase(
                    fromMachine(TypeTransaction.PURCHASE, "4.20"), "7", BigDecimal("4.20"), 1000L, realm)
                RealmManager.suspendInsertTransactionAndUpdateLocalCreditIfPurchase(
                    fromMachine(TypeTransaction.CHARGE, "6.00"), "7", BigDecimal("6.00"), 2000L, realm)
            }
        }

        // 4.20 shows the purchase was taken at once; the charge to 6.00 has not moved the credit,
        // because no ack has set creditSent.
        assertEquals(BigDecimal("4.20"), UserDAO.getCurrentLocalCredit())
        Realm.getDefaultInstance().use { realm ->
            val stored = RealmManager.getAllLastTransactionsByUserId(realm, "7")
            assertEquals(listOf(TypeTransaction.PURCHASE, TypeTransaction.CHARGE), stored.map { it.type })
            // Both records are kept in insertion order, and neither is marked as sent.
            assertEquals(listOf(0, 0), stored.map { it.creditSent })
        }
    }

    @Test
    fun onlyTheNewest100LogEntriesAreKept() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r -> (0 until 105).forEach { r.copyToRealm(LogRealmEntity().apply { timestamp = "$it" }) } }
        }

        RealmManager.retainLast100Logs()

        Realm.getDefaultInstance().use { realm ->
            assertEquals((5 until 105).map { "$it" }, realm.where(LogRealmEntity::class.java).findAll().map { it.timestamp })
        }
    }
}
