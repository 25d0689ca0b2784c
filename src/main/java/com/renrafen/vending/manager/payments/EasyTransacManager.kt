/*
 * Starts EasyTransac recharges on the server and passes each outcome to the recharge screen as a
 * bus event. A new payment comes back as a page URL and payment id for a browser tab. Saved cards
 * come back as a list, and paying with one updates the local wallet credit straight away. Every
 * request runs on the io scheduler and its result is handled on the main thread. The user id and
 * wallet brand are read from the DAOs at the moment of each call, and the object keeps no state of
 * its own.
 */
package com.renrafen.vending.manager.payments

import android.app.Activity
import android.content.Context
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.HttpErrorManager
import com.renrafen.vending.manager.eventbus.BusManager
import com.renrafen.vending.manager.eventbus.event.CreateEasytransacOneClickPaymentsEvent
import com.renrafen.vending.manager.eventbus.event.GenericRechargeErrorEvent
import com.renrafen.vending.manager.eventbus.event.GenericSuccessWithoutFinalize
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation
import com.renrafen.vending.manager.eventbus.event.OpenEasyTransacClientEvent
import com.renrafen.vending.model.dto.PaymentMethodEasytransac
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.util.network.SmartVendingClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import java.math.BigDecimal

/**
 * EasyTransac recharges: the server opens the payment and gives the page to open in a browser tab,
 * or charges a saved card at once (one click). The answers reach the recharge screen on the bus.
 * Amounts go to the server in cents.
 */
object EasyTransacManager {

    fun initClientToken(activity: Activity, credit: BigDecimal, currency: String, context: Context?) {
        // movePointRight(2) turns the credit into cents before the conversion to double, so a
        // credit of 12.50 is sent as 1250.0. On any failure only a GenericRechargeErrorEvent is
        // posted, with no details of the error.
        SmartVendingClient.easytransacInit(activity, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(), credit.movePointRight(2).toDouble(), currency)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ BusManager.getInstance().post(OpenEasyTransacClientEvent(it.url, it.paymentId)) },
                { BusManager.getInstance().post(GenericRechargeErrorEvent()) })
    }

    fun getOneClickPayments(credit: BigDecimal, context: Context?) {
        // A null context falls back to the application context. The request itself needs only the
        // user id and the current wallet brand.
        val c = context ?: SmartVendingApplication.appContext
        SmartVendingClient.getEasytransacOneClickPayment(c, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ BusManager.getInstance().post(CreateEasytransacOneClickPaymentsEvent(it)) },
                { BusManager.getInstance().post(GenericRechargeErrorEvent()) })
    }

    /** The saved card pays the credit; the wallet takes the credit the server reports. */
    fun oneClickPayment(activity: Activity, item: PaymentMethodEasytransac, context: Context?, credit: BigDecimal) {
        // The saved card is named by its clientId and alias, and the amount goes in cents as in
        // initClientToken, so 5 is sent as 500.0. The loading animation is shown on subscribe and
        // hidden in doFinally, so it is cleared after both success and error.
        SmartVendingClient.easytransacOneClickPayment(activity, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(),
            item.clientId, item.alias, credit.movePointRight(2).toDouble())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { BusManager.getInstance().post(LoadingAnimation(true)) }
            .doFinally { BusManager.getInstance().post(LoadingAnimation(false)) }
            .subscribe({
                // The walletCredit from the server and the current time go to RealmManager through
                // a Realm instance that use closes, even if the update throws.
                Realm.getDefaultInstance().use { realm -> RealmManager.updateLocalCredit(it.walletCredit, System.currentTimeMillis(), realm) }
                // Success is posted with the payment id only. This object makes no finalize call
                // after a one-click payment.
                BusManager.getInstance().post(GenericSuccessWithoutFinalize(it.paymentId))
            }, { BusManager.getInstance().post(GenericRechargeErrorEvent()) })
    }

    fun deleteEasytransacOneClick(context: Context?, item: PaymentMethodEasytransac) {
        val c = context ?: SmartVendingApplication.appContext
        // A null context falls back to the application context. Success posts nothing, and a
        // failure goes to HttpErrorManager instead of the bus, unlike the other calls here.
        SmartVendingClient.deleteEasytransacOneClick(c, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(), item.clientId, item.alias)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { HttpErrorManager.handleHttpError(it, c) })
    }
}
