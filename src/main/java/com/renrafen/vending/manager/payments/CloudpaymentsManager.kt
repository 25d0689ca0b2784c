package com.renrafen.vending.manager.payments

import android.app.Activity
import android.content.Context
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.HttpErrorManager
import com.renrafen.vending.manager.eventbus.BusManager
import com.renrafen.vending.manager.eventbus.event.CreateCloudpaymentsOneClickPaymentsEvent
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation
import com.renrafen.vending.manager.eventbus.event.OpenCloudpaymentsClientEvent
import com.renrafen.vending.manager.eventbus.event.ShowAnimationRechargeFragment
import com.renrafen.vending.manager.eventbus.event.ShowCloudpaymentsErrorRechargeFragment
import com.renrafen.vending.model.dto.PaymentMethodCloudpayments
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentEndData
import com.renrafen.vending.util.network.SmartVendingClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import ru.cloudpayments.sdk.configuration.CloudpaymentsSDK
import java.math.BigDecimal

/**
 * Cloudpayments recharges: the server opens an invoice, the Cloudpayments screen takes the card
 * (its result comes back to the activity), and the server confirms the transaction or charges a
 * saved card. Each answer reaches the recharge screen on the bus.
 */
object CloudpaymentsManager {

    private fun error(message: String?) = BusManager.getInstance().post(ShowCloudpaymentsErrorRechargeFragment(
        message ?: SmartVendingApplication.appContext.getString(R.string.generic_temporary_error_retry)))

    /** The package being paid, and the invoice the server opened for the Cloudpayments screen: the finalize's. */
    private var creditSelected = BigDecimal.ZERO
    private var invoiceId: String? = null

    fun initClientToken(activity: Activity, credit: BigDecimal, currency: String, context: Context?, userId: String?) {
        creditSelected = credit
        SmartVendingClient.cloudpaymentsInit(activity, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                invoiceId = it.invoiceId
                BusManager.getInstance().post(OpenCloudpaymentsClientEvent(it, credit, currency, userId))
            }, { error(it.message) })
    }

    fun getOneClickPayments(activity: Activity, credit: BigDecimal, context: Context?) {
        creditSelected = credit
        SmartVendingClient.getCloudpaymentsOneClickPayment(activity, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ BusManager.getInstance().post(CreateCloudpaymentsOneClickPaymentsEvent(it)) }, { error(it.message) })
    }

    /** The Cloudpayments screen for the invoice; its result arrives in onActivityResult under requestCode. */
    fun openPaymentUI(
        activity: Activity, requestCode: Int, publicId: String?, credit: BigDecimal, currency: String, invoiceId: String?,
        userId: String?, dualMessagePayment: Boolean
    ) {
        CloudpaymentsSDK.start(activity, requestCode, publicId, credit.toPlainString(), currency, invoiceId, userId, dualMessagePayment)
    }

    /**
     * The package paid on the Cloudpayments screen (transactionId, for the invoice the init opened) or with a
     * saved card (token, for the invoice of the one-click list). walletCredit is the credit before it, for the log.
     */
    fun finalizeCloudpaymentsPayment(
        context: Context, token: String?, transactionId: Long?, currency: String, walletCredit: BigDecimal, walletBrand: String,
        invoiceId: String?
    ) {
        val invoice = invoiceId ?: this.invoiceId
        SmartVendingClient.finalizeCloudPayment(context, UserDAO.getUserId(), walletBrand, token, transactionId, creditSelected, currency, invoice)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { BusManager.getInstance().post(LoadingAnimation(true)) }
            .doFinally { BusManager.getInstance().post(LoadingAnimation(false)) }
            .subscribe({
                if (it.result.equals("ok", true)) {
                    Realm.getDefaultInstance().use { realm -> RealmManager.updateLocalCredit(it.walletCredit, System.currentTimeMillis(), realm) }
                    EventsLog.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END,
                        OnlinePaymentEndData(walletBrand, walletCredit.toFloat(), creditSelected.toFloat(), invoice, -1, "", "CLOUDPAYMENTS"))
                    BusManager.getInstance().post(ShowAnimationRechargeFragment())
                } else error(it.message)
            }, { error(it.message) })
    }

    fun deleteCloudpaymentsOneClick(context: Context?, item: PaymentMethodCloudpayments) {
        val c = context ?: SmartVendingApplication.appContext
        SmartVendingClient.deleteCloudpaymentsOneClick(c, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(), item.token)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { HttpErrorManager.handleHttpError(it, c) })
    }
}
