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

    fun initClientToken(activity: Activity, credit: BigDecimal, currency: String, context: Context?, userId: String?) {
        SmartVendingClient.cloudpaymentsInit(activity, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ BusManager.getInstance().post(OpenCloudpaymentsClientEvent(it, credit, currency, userId)) }, { error(it.message) })
    }

    fun getOneClickPayments(activity: Activity, credit: BigDecimal, context: Context?) {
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

    /** A transaction paid on the Cloudpayments screen (transactionId) or a saved card (token). */
    fun finalizeCloudpaymentsPayment(
        context: Context, token: String?, transactionId: Long?, currency: String, amount: BigDecimal, walletBrand: String,
        invoiceId: String?
    ) {
        SmartVendingClient.finalizeCloudPayment(context, UserDAO.getUserId(), walletBrand, token, transactionId, amount, currency, invoiceId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { BusManager.getInstance().post(LoadingAnimation(true)) }
            .doFinally { BusManager.getInstance().post(LoadingAnimation(false)) }
            .subscribe({
                if (it.result.equals("ok", true)) {
                    Realm.getDefaultInstance().use { realm -> RealmManager.updateLocalCredit(it.walletCredit, System.currentTimeMillis(), realm) }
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
