/*
 * Checks MultiWalletManager's two saveCurrentWalletWithUserId forms. The six-argument call for
 * logged user 7 makes "34" the current brand, stamps that wallet's walletLastUpdate and writes a
 * SWITCH_WALLET log entry. The three-argument call stores "12" for user "8" only.
 */
package com.renrafen.vending.manager.multiwallet

import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.persistence.dao.LogDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.dao.logInWithWallets
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import com.renrafen.vending.util.network.testBackend
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiWalletManagerTest {

    @Test
    fun aSwitchedWalletIsStoredAsTheCurrentOneEvenForAUserWhoHadNone() {
        testBackend // the switch is also sent to the server
        logInWithWallets("12" to "5.00", "34" to "1.00")

        MultiWalletManager.saveCurrentWalletWithUserId("34", "7", false, SwitchWalletType.USER_CHANGE_WALLET, SmartVendingApplication.appContext, true)

        assertEquals("34", UserWalletDAO.getCurrentWalletBrand())
        Realm.getDefaultInstance().use { realm ->
            assertTrue(UserWalletDAO.getWalletByBrand("34", realm).walletLastUpdate != null)
            assertTrue(LogDAO.getLogEntries(realm).any { it.eventType == "SWITCH_WALLET" })
        }

        // User "8" had no saved wallet; the call still records "12" for it, read back through
        // getCurrentWalletBrandByUserId.
        MultiWalletManager.saveCurrentWalletWithUserId("12", "8", SwitchWalletType.TAP)

        assertEquals("12", MultiWalletManager.getCurrentWalletBrandByUserId("8"))
        // getCurrentWalletBrand reads the logged user 7's brand, so the save for user "8" leaves
        // it at "34".
        assertEquals("34", UserWalletDAO.getCurrentWalletBrand())
    }
}
