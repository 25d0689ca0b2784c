/*
 * Checks NotificationsDAO.updateInteractiveNotificationStatus on an interactive CREDIT
 * notification worth 2.5. Logged user 7 has 5.00 on wallet "12" and gets notification 5 in status
 * NEW. Accepting it twice must raise the local credit only once, to 7.50. It must leave one unsent
 * transaction tied to notification "5" whose credit rise is 2.50, and set the stored status to
 * ACCEPTED.
 */
package com.renrafen.vending.persistence.dao

import com.renrafen.vending.persistence.entity.NotificationRealmEntity
import com.renrafen.vending.persistence.realm.RealmManager
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class NotificationsDAOTest {

    @Test
    fun anAcceptedCreditIsAddedToTheWalletOnceAndWaitsForRecovery() {
        logInWithWallets("12" to "5.00")
        Realm.getDefaultInstance().use { realm ->
            val user = UserDAO.getUser(realm)
            // The notification is copied into Realm and added to the user's managed list inside a
            // write transaction, since that list can change only there.
            realm.executeTransaction {
                user.notifications.add(it.copyToRealm(NotificationRealmEntity().apply {
                    notificationId = 5; type = "CREDIT"; status = NotificationsDAO.NEW; creditAmount = 2.5; transactionId = 99L
                }))
            }
        }

        // The second accept is a duplicate; if both were applied, the credit would be 5.00 + 2.50
        // + 2.50 = 10.00 instead of 7.50.
        repeat(2) { NotificationsDAO.updateInteractiveNotificationStatus(RuntimeEnvironment.getApplication(), 5, NotificationsDAO.ACCEPTED) }

        assertEquals(BigDecimal("7.50"), UserDAO.getCurrentLocalCredit())
        Realm.getDefaultInstance().use { realm ->
            // The records RecoveryTransactionManager sends: not sent, no bad request, not rolled back.
            val unsent = RealmManager.getAllLastTransactionsByUserId(realm, UserDAO.getUserId())
                .filter { it.creditSent == 0 && it.badRequest == 0 && !it.rollbacked }
            assertEquals(listOf("5"), unsent.map { it.notificationId })
            assertEquals(BigDecimal("2.50"), unsent[0].currentCredit.subtract(unsent[0].previousCredit))
            assertEquals(NotificationsDAO.ACCEPTED, RealmManager.getLoggedUserNotificationById(5, realm)?.status)
        }
    }
}
