/*
 * Backs the gift card screen with three LiveData streams: catalog, paymentModes and bought. Every
 * server call goes through load. load shows the loading state around the call, shows the generic
 * full-screen error on failure and returns null, so callers can stop with an elvis return. buy
 * runs the checkout. When the checkout carries xPayParameters, buy waits on a channel for the card
 * payment result before finalizing the order. It then reloads the catalogue and posts bought.
 */
package com.renrafen.vending.ui.gift_card

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.R
import com.renrafen.vending.manager.CreditCardManager
import com.renrafen.vending.manager.CreditCardManager.CreditCardResult
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.dto.ShoppingCatalogResponse
import com.renrafen.vending.model.dto.ShoppingCatalogRetailerCard
import com.renrafen.vending.repository.GiftCardRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.network.models.ResultWrapper
import dagger.hilt.android.lifecycle.HiltViewModel
import java.math.BigDecimal
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel

/**
 * The gift card catalogue and its checkout: the wallet pays at once, a card on the XPay payment
 * page before the order is finalized.
 */
@HiltViewModel
class GiftCardViewModel @Inject constructor(
    private val giftCardRepository: GiftCardRepository
) : BaseViewModel() {

    /**
     * Holds the last catalogue, so a recreated view receives it again as soon as it observes.
     */
    val catalog: MutableLiveData<ShoppingCatalogResponse> by lazy { MutableLiveData() }
    /**
     * The card travels with its modes, so the sheet's choice can be tied back to the card it pays
     * for.
     */
    val paymentModes: MutableLiveData<Event<Pair<ShoppingCatalogRetailerCard, List<VmMode>>>> by lazy { MutableLiveData() }
    val bought: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }

    suspend fun loadCatalog() {
        load { giftCardRepository.getShoppingCatalog() }?.let { catalog.postValue(it) }
    }

    /** The ways to pay for the gift card, for the user to pick one. */
    suspend fun getPaymentModes(card: ShoppingCatalogRetailerCard) {
        load { giftCardRepository.getShoppingPaymentMethods() }?.let {
            paymentModes.postValue(Event(card to giftCardRepository.parsePaymentMethods(it.paymentMethods.orEmpty())))
        }
    }

    suspend fun buy(activity: Activity, card: ShoppingCatalogRetailerCard, mode: VmMode) {
        // A failed call has already shown its error inside load, so returning here leaves nothing
        // else to do.
        val checkout = load { giftCardRepository.shoppingCheckoutProduct(mode, card.retailerId, 1, null) } ?: return
        // A call that succeeds can still carry "ko" in result. In that case the server's message
        // is shown and the purchase stops.
        if (checkout.result == "ko") return showErrorMessage(checkout.message)
        // When the checkout has no xPayParameters, the purchase skips the card step and finalize
        // and goes straight to the reload and the bought event.
        checkout.xPayParameters?.let { xPay ->
            val result = Channel<CreditCardResult>()
            // A missing total is passed as zero. The timeout is multiplied by 60, so 15 becomes
            // 900, and a null timeout stays null.
            CreditCardManager.remainingAmountPayment(checkout.productsTotalAmount ?: BigDecimal.ZERO, xPay.xPayApiKey!!,
                xPay.xPaySecretKey!!, xPay.xPayOrderNumber!!, xPay.xPayContractNumber!!, activity, checkout.xPayTimeout?.let { it * 60 }, result)
            // An Error result ends the purchase with the full-screen error and no finalize; any
            // other result goes on.
            if (result.receive() is CreditCardResult.Error) return showGenericErrorFullScreen()
            // Finalize is keyed by the order number that the checkout returned.
            val finalize = load { giftCardRepository.shoppingCheckoutFinalize(xPay.xPayOrderNumber) } ?: return
            if (finalize.result == "ko") return showErrorMessage(finalize.message)
        }
        // Reloaded so that the rebuilt pager's bought tab includes the new card.
        loadCatalog()
        bought.postValue(Event(Unit))
    }

    /** The answer, with the loading shown meanwhile; null, after the error is shown, when the call fails. */
    private suspend fun <T : Any> load(call: suspend () -> ResultWrapper<T>): T? {
        showLoading.postValue(Event(true))
        val result = wrapApiCall(call)
        showLoading.postValue(Event(false))
        // Only an Error shows the alert here. Any other result that is not a Success returns null
        // without showing anything.
        if (result is ResultWrapper.Error) showGenericErrorFullScreen()
        return (result as? ResultWrapper.Success)?.response
    }

    /**
     * The server's message is shown under the generic error title.
     */
    private fun showErrorMessage(message: String?) =
        alertDialog.postValue(Event(Alert.FullscreenWithMessage(R.string.generic_something_went_wrong_error, message)))
}
