package com.renrafen.vending.persistence.realm

import com.renrafen.vending.persistence.entity.NotificationRealmEntity
import com.renrafen.vending.persistence.entity.UserRealmEntity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealmManagerTest {

    @Test
    fun scannedMachinesAreCachedByAddressForOfflineUse() {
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
                    notifications.addAll((1..3).map { id -> NotificationRealmEntity().apply { notificationId = id; status = "NEW" } })
                })
            }
        }

        RealmManager.updateNotificationsStatus(intArrayOf(1, 3), "READ")

        Realm.getDefaultInstance().use { realm ->
            val notifications = RealmManager.getLoggedUserNotifications(realm)
            assertEquals(listOf(3, 2, 1), notifications.map { it.notificationId })
            assertEquals(listOf("READ", "NEW", "READ"), notifications.map { it.status })
            assertEquals(listOf(1), RealmManager.getLoggedUserNotificationsFromId(2, realm).map { it.notificationId })
        }
    }
}
