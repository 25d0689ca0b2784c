package com.renrafen.vending.persistence.dao

import com.renrafen.vending.manager.multiwallet.KMultiWalletManager
import com.renrafen.vending.model.dto.UserProfile
import com.renrafen.vending.model.dto.UserWallet
import java.math.BigDecimal

/** Test setup: user 7 logged in with a PIN, holding the given wallets, the first one current. */
fun logInWithWallets(vararg wallets: Pair<String, String>) {
    UserDAO.saveUserFirstLoginData(UserProfile().apply { userId = 7 }, "1234", "access-1", "refresh-1", 3600L, true, 30)
    UserWalletDAO.updateUserWalletsOnAutologin(wallets.map { (brand, credit) ->
        UserWallet().apply { walletBrand = brand; walletCredit = BigDecimal(credit) }
    }, true)
    KMultiWalletManager.saveWalletOnShared(wallets.first().first, "7")
}
