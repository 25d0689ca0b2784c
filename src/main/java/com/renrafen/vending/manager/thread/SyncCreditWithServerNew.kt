package com.renrafen.vending.manager.thread

import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.CrashlyticsManager
import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.entity.LastTransactionRealm
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.util.network.SmartVendingClient
import io.realm.Realm
import retrofit2.HttpException

/**
 * The periodic credit sync with the server (MainPageActivity schedules it every 5 s): each
 * transaction stored on the device and not sent yet goes to the server through the sync call of
 * its type, and is marked sent when the server has it. recoveryRunning is raised while the recovery
 * sends the same transactions, and the sync then waits for its next run; running is lowered when
 * the sync is stopped, and a run in progress sends nothing more.
 */
object SyncCreditWithServerNew : Runnable {

    @Volatile
    var recoveryRunning = false

    @Volatile
    var running = false

    override fun run() {
        val userId = UserDAO.getLoggedUserId() ?: return
        if (recoveryRunning) return
        running = true
        Realm.getDefaultInstance().use { realm ->
            val pending = RealmManager.getAllLastTransactionsByUserId(realm, userId)
                .filter { it.creditSent == 0 && it.badRequest == 0 && it.rollbacked != true }
            for (t in pending) {
                if (!running || recoveryRunning) return
                try {
                    send(t, userId).blockingGet()
                    realm.executeTransaction { t.creditSent = 1 }
                } catch (e: Exception) {
                    val cause = e.cause ?: e
                    // a refused transaction is not sent again; any other failure is retried at the next run
                    if (cause is HttpException && cause.code() == 400) {
                        realm.executeTransaction { t.badRequest = 1 }
                    } else {
                        CrashlyticsManager.reportException(cause)
                        return
                    }
                }
            }
        }
    }

    private fun send(t: LastTransactionRealm, userId: String) = SmartVendingApplication.appContext.let { c ->
        when (t.type) {
            TypeTransaction.CHARGE -> SmartVendingClient.syncWallet(c, userId, t)
            TypeTransaction.BRAINTREE_PAYPAL_RECHARGE, TypeTransaction.BRAINTREE_CREDIT_CARD_RECHARGE ->
                SmartVendingClient.syncBraintreeRecharge(c, userId, t, t.transactionBleAddress)
            TypeTransaction.XPAY_PAYPAL_RECHARGE, TypeTransaction.XPAY_CREDIT_CARD_RECHARGE ->
                SmartVendingClient.syncXPayRecharge(c, userId, t, t.transactionBleAddress)
            TypeTransaction.FONDY_CREDIT_CARD_RECHARGE -> SmartVendingClient.syncFondyRecharge(c, userId, t, t.transactionBleAddress)
            TypeTransaction.CLOUDPAYMETNS_CREDIT_CARD_RECHARGE ->
                SmartVendingClient.syncCloudpaymentsRecharge(c, userId, t, t.transactionBleAddress)
            TypeTransaction.ONLINE_RECHARGE -> SmartVendingClient.syncOnlineRecharge(c, userId, t, t.transactionBleAddress)
            TypeTransaction.CREDIT -> SmartVendingClient.syncCreditTransaction(c, userId, t)
            TypeTransaction.TRANSFER_CREDIT -> SmartVendingClient.syncTransferCredit(c, userId, t)
            TypeTransaction.E_COMMERCE_PURCHASE -> SmartVendingClient.syncEcommercePurchase(c, userId, t)
            // PURCHASE and CREDIT_REVERSAL (sent with operationTag "D")
            else -> SmartVendingClient.syncPurchaseProduct(c, userId, t)
        }
    }
}
