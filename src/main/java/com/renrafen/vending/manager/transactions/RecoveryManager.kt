package com.renrafen.vending.manager.transactions

import com.renrafen.vending.model.dto.TransactionEntity
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import io.realm.Realm

/** The local side of the recovery of transactions the server has not received yet. */
object RecoveryManager {

    class TransactionsNotSent(val transactionToSend: List<TransactionEntity>, val transactionIds: List<String>)

    /** The logged user's pending transactions, as RecoveryTransactionManager builds them, with their ids. */
    fun retrieveTransactionNotSent(): TransactionsNotSent {
        val manager = RecoveryTransactionManager()
        val transactions = Realm.getDefaultInstance().use { manager.getTransactionArray(UserDAO.getLoggedUserId().toInt(), it) }
        return TransactionsNotSent(transactions, manager.transactionIds)
    }

    /** The server has them: they are not sent again. */
    fun saveTransactionSent(ids: List<String>) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { ids.forEach { id -> RealmManager.getLastTransactionById(id, realm)?.creditSent = 1 } }
        }
    }

    /** The credit and free vends the server counted after the recovery replace the local ones. */
    fun updateWalletAfterRecovery(wallets: List<UserWallet>) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                for (wallet in wallets) {
                    val stored = UserWalletDAO.getWalletByBrand(wallet.walletBrand, realm) ?: continue
                    wallet.walletCredit?.let { stored.walletCredit = it }
                    stored.walletFreeVend = wallet.walletFreeVend
                    stored.walletFreeVendCold = wallet.walletFreeVendCold
                    stored.walletFreeVendSnack = wallet.walletFreeVendSnack
                    stored.walletFreeVendMixed = wallet.walletFreeVendMixed
                    stored.walletFreeVendNonFood = wallet.walletFreeVendNonFood
                    stored.walletFreeRecycle = wallet.walletFreeRecycle
                }
            }
        }
    }

    /** After the recovery that follows an automatic login the server's wallets, new ones included, replace the local ones. */
    fun updateWalletAfterAutoAcceptAutologin(wallets: List<UserWallet>?) {
        UserWalletDAO.updateUserWalletsOnAutologin(wallets, true)
    }
}
