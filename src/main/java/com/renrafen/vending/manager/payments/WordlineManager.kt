/*
 * Starts Worldline recharges on the server and passes each outcome to the recharge screen as a bus
 * event. Opening a payment yields a page URL and a payment id for a browser tab. A saved card can
 * be chosen by its id, listed with the others, or deleted. Each request runs on the io scheduler
 * and its result is handled on the main thread. The user id and wallet brand are read from the
 * DAOs at the moment of each call.
 */
package com.renrafen.vending.manager.payments

import android.app.Activity
import android.content.Context
import com.renrafen.vending.manager.HttpErrorManager
import com.renrafen.vending.manager.eventbus.BusManager
import com.renrafen.vending.manager.eventbus.event.CreateWordlineOneClickPaymentsEvent
import com.renrafen.vending.manager.eventbus.event.GenericRechargeErrorEvent
import com.renrafen.vending.manager.eventbus.event.OpenWordlineClientEvent
import com.renrafen.vending.model.dto.PaymentMethodWordline
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.network.SmartVendingClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

/**
 * Worldline recharges: the server opens the payment, for a new card or a saved one (its id), and
 * gives the page to open in a browser tab. Amounts go to the server in cents.
 */
object WordlineManager {

    fun initClientToken(activity: Activity, credit: BigDecimal, currency: String, context: Context, savedMethodId: String?) {
        // The request goes through context, not activity. A null savedMethodId is passed on as it
        // is, meaning a new card. The credit is sent in cents, so 9.99 becomes 999.0. On failure
        // only a GenericRechargeErrorEvent is posted.
        SmartVendingClient.wordlineInit(context, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(), credit.movePointRight(2).toDouble(), currency, savedMethodId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ BusManager.getInstance().post(OpenWordlineClientEvent(it.url, it.paymentId)) },
                { BusManager.getInstance().post(GenericRechargeErrorEvent()) })
    }

    fun getOneClickPayments(credit: BigDecimal, context: Context) {
        // The credit parameter takes no part in this request. The saved cards reach the screen
        // inside CreateWordlineOneClickPaymentsEvent, and a failure gives only the generic error
        // event.
        SmartVendingClient.getWordlineOneClickPayment(context, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ BusManager.getInstance().post(CreateWordlineOneClickPaymentsEvent(it)) },
                { BusManager.getInstance().post(GenericRechargeErrorEvent()) })
    }

    fun deleteWordlineOneClick(context: Context, item: PaymentMethodWordline) {
        // Only the saved method's id identifies the card to remove. Success posts nothing, and
        // errors go to HttpErrorManager rather than the bus.
        SmartVendingClient.deleteWordlineOneClick(context, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(), item.id)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { HttpErrorManager.handleHttpError(it, context) })
    }
}
