package com.renrafen.vending.ui.main_page

import com.renrafen.vending.persistence.dao.UserWalletDAO
import io.realm.Realm

@Suppress("PrivatePropertyName")
object PromoManager {

    // This function is called to update the notification's counter in the DB
    fun updateNotificationCounterOnDb(walletPromoCounter: Int) {
        // A zero counter never reaches the DB, so this cannot reset the stored value to 0.
        if (walletPromoCounter != 0) {
            Realm.getDefaultInstance().use { realmTemp ->
                // Get current wallet from DB
                val userWallet = UserWalletDAO.getCurrentWallet(realmTemp)

                // Realm writes must run inside a transaction, and use() closes the instance
                // afterwards.
                realmTemp.executeTransaction { realm ->
                    userWallet.walletPromoCounter = walletPromoCounter
                    realm.copyToRealm(userWallet)
                }
            }
        }
    }

}
