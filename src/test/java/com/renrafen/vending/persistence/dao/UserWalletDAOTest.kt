/*
 * Checks how UserWalletDAO picks the current and active wallets. With wallets "12" and "34", the
 * current brand follows what KMultiWalletManager.saveWalletOnShared stored for user 7, the local
 * credit follows that wallet, and the other active wallets exclude it. A wallet saved through
 * saveUserWalletAfterGetWallet counts as new and is stored but not activated.
 */
package com.renrafen.vending.persistence.dao

import com.renrafen.vending.manager.multiwallet.KMultiWalletManager
import com.renrafen.vending.model.dto.UserWallet
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class UserWalletDAOTest {

    @Test
    fun theCurrentWalletIsTheBrandSavedForTheLoggedUser() {
        logInWithWallets("12" to "5.00", "34" to "1.00")
        assertEquals("12", UserWalletDAO.getCurrentWalletBrand())

        KMultiWalletManager.saveWalletOnShared("34", "7")

        assertEquals("34", UserWalletDAO.getCurrentWalletBrand())
        // 1.00 is wallet "34"'s credit, not the 5.00 of "12", so getCurrentLocalCredit reads
        // whichever wallet is current.
        assertEquals(BigDecimal("1.00"), UserDAO.getCurrentLocalCredit())
        Realm.getDefaultInstance().use { realm ->
            assertEquals(listOf("12"), UserWalletDAO.getOtherActiveWallets(realm).map { it.walletBrand })
        }
    }

    @Test
    fun aWalletOnlyFetchedByBrandIsNewAndNotActive() {
        logInWithWallets("12" to "5.00")

        UserWalletDAO.saveUserWalletAfterGetWallet(UserWallet().apply { walletBrand = "56"; walletName = "Bar" }, UserDAO.getUserId())

        assertTrue(UserWalletDAO.isNewWallet("56"))
        assertFalse(UserWalletDAO.isNewWallet("12"))
        // Two wallets are stored, but only "12", set up by the login, is activated.
        assertEquals(2, UserWalletDAO.walletsSize())
        assertEquals(1, UserWalletDAO.activatedWalletsSize())
    }
}
