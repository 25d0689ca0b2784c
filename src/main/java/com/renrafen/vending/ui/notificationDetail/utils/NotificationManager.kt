package com.renrafen.vending.ui.notificationDetail.utils

import com.renrafen.vending.model.dto.WalletNotificationModel
import com.renrafen.vending.persistence.dao.UserWalletDAO
import io.realm.Realm

/** What the notification list and the push receivers share about notifications. */
object NotificationManager {

    /** GENERAL and STANDARD notifications show in the main page's list; the other types have a detail screen. */
    fun isGeneralOrStandard(type: String?): Boolean = type == "GENERAL" || type == "STANDARD"

    /** With no wallet there is nothing to recover: the list is asked for at once. */
    fun showNoContentIfNoWalletFound(): Boolean = UserWalletDAO.walletsSize() == 0

    /** The credit each wallet has after the notifications the server accepted on its own. */
    fun updateWalletAfterAutoAcceptNotification(wallets: List<WalletNotificationModel>) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r ->
                wallets.forEach { w -> w.walletCredit?.let { UserWalletDAO.getWalletByBrand(w.walletBrand, r)?.setWalletCredit(it) } }
            }
        }
    }
}
