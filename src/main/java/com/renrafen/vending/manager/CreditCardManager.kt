/*
 * Starts a card operation on the payment page opened by the XPay library and turns its outcome
 * into a CreditCardResult. Each public entry builds an ApiFrontOfficeQPRequest through request,
 * choosing the amount, the TCONTAB accounting value and optional card and timeout extras. It then
 * hands the request to pay, with a function that wraps the transaction code in the matching
 * success type. The channel overloads reuse the callback path by wrapping the channel with sendTo.
 * The object keeps no state between calls.
 */
package com.renrafen.vending.manager

import android.app.Activity
import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException
import it.evroza.xpay.XPay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import java.math.BigDecimal

/**
 * Card payments on the XPay payment page, with the keys, order and contract the server gave:
 * the pre-authorisation of a connection, the registration of a card and the payment of a
 * purchase's remaining amount. One result per call, to a callback or a channel.
 */
object CreditCardManager {

    /**
     * Each success type carries the codTrans of a valid confirmed response. Error carries the code
     * found on the failing path, defaulting to an empty string.
     */
    sealed class CreditCardResult {
        class PreAuthCompleted(val codTrans: String) : CreditCardResult()
        class CardAdded(val codTrans: String) : CreditCardResult()
        class PurchaseRemainingPayCompleted(val codTrans: String) : CreditCardResult()
        class Error(val errorCode: String) : CreditCardResult()
    }

    /** The amount is held on the card and charged later (deferred accounting, TCONTAB D). */
    fun preAuthPayment(
        amount: BigDecimal, apiKey: String?, secretKey: String?, orderNumber: String?, contractNumber: String?,
        timeout: Int?, activity: Activity, callback: (CreditCardResult) -> Unit
    ) = pay(activity, secretKey, request(apiKey, orderNumber, amount, contractNumber, "D", null, timeout), callback) {
        // pay calls this only for a valid response, passing response.codTrans.
        CreditCardResult.PreAuthCompleted(it)
    }

    /**
     * Here activity comes before timeout, the reverse of the callback overload that this one
     * forwards to.
     */
    fun preAuthPayment(
        amount: BigDecimal, apiKey: String?, secretKey: String?, orderNumber: String?, contractNumber: String?,
        activity: Activity, timeout: Int?, resultChannel: SendChannel<CreditCardResult>
    ) = preAuthPayment(amount, apiKey, secretKey, orderNumber, contractNumber, timeout, activity, sendTo(resultChannel))

    /** The card is registered under the contract number, with no charge. */
    fun addXPayCreditCard(
        apiKey: String?, secretKey: String?, orderNumber: String?, contractNumber: String?, enabledMop: String?,
        activity: Activity, timeout: Int?, callback: (CreditCardResult) -> Unit
    ) = pay(activity, secretKey, request(apiKey, orderNumber, BigDecimal.ZERO, contractNumber, "C", enabledMop, timeout), callback) {
        // Card registration sends BigDecimal.ZERO, so the request carries 0 cents, accounting C
        // and, when given, enabledMop as the selectedcard extra.
        CreditCardResult.CardAdded(it)
    }

    /**
     * Same parameter order as the callback overload; only the last argument is replaced by a
     * sendTo wrapper.
     */
    fun addXPayCreditCard(
        apiKey: String?, secretKey: String?, orderNumber: String?, contractNumber: String?, enabledMop: String?,
        activity: Activity, timeout: Int?, resultChannel: SendChannel<CreditCardResult>
    ) = addXPayCreditCard(apiKey, secretKey, orderNumber, contractNumber, enabledMop, activity, timeout, sendTo(resultChannel))

    /**
     * The keys and contract number are non-null here, so request always adds the contract extras.
     * Accounting is C, as in card registration.
     */
    fun remainingAmountPayment(
        amount: BigDecimal, xPayApiKey: String, xPaySecretKey: String, xPayOrderNumber: String, xPayContractNumber: String,
        activity: Activity, timeout: Int?, resultChannel: SendChannel<CreditCardResult>
    ) = pay(activity, xPaySecretKey, request(xPayApiKey, xPayOrderNumber, amount, xPayContractNumber, "C", null, timeout),
        sendTo(resultChannel)) { CreditCardResult.PurchaseRemainingPayCompleted(it) }

    /**
     * channel.send is a suspend call, so it is launched in a new coroutine on the main dispatcher.
     * The callback returns at once, and the result lands in the channel when a receiver or buffer
     * space takes it.
     */
    private fun sendTo(channel: SendChannel<CreditCardResult>): (CreditCardResult) -> Unit =
        { result -> CoroutineScope(Dispatchers.Main).launch { channel.send(result) } }

    /** Amount in cents, EUR; the contract extras make it a first payment that saves the card. */
    private fun request(
        apiKey: String?, orderNumber: String?, amount: BigDecimal, contractNumber: String?, accounting: String,
        selectedCard: String?, timeout: Int?
    ) = ApiFrontOfficeQPRequest(apiKey, orderNumber, "EUR", amount.movePointRight(2).toLong()).apply {
        // The amount above is converted to cents by moving the decimal point two places and
        // truncating, so 12.50 becomes 1250 and 0.999 becomes 99. The three contract extras are
        // added only when a contract number is given.
        if (contractNumber != null) {
            addExtraKey("tipo_richiesta", "PP")
            addExtraKey("tipo_servizio", "paga_oc3d")
            addExtraKey("num_contratto", contractNumber)
        }
        // TCONTAB is always sent: D for pre-authorisation, C for card registration and
        // remaining-amount payment.
        addExtraKey("TCONTAB", accounting)
        // Only addXPayCreditCard passes a value here; null leaves the selectedcard key out.
        selectedCard?.let { addExtraKey("selectedcard", it) }
        // The timeout is sent as text, for example 60 as "60"; a null timeout omits the key.
        timeout?.let { addExtraKey("xpayTimeout", it.toString()) }
    }

    private fun pay(
        activity: Activity, secretKey: String?, request: ApiFrontOfficeQPRequest,
        callback: (CreditCardResult) -> Unit, completed: (String) -> CreditCardResult
    ) {
        // If constructing XPay throws DeviceRootedException, the caller gets an Error result and
        // no payment page is opened.
        val xPay = try {
            XPay(activity, secretKey)
        } catch (e: DeviceRootedException) {
            callback(CreditCardResult.Error(""))
            return
        }
        // From here the outcome arrives through the three handlers below, each turning it into one
        // CreditCardResult for the callback.
        xPay.FrontOffice.paga(request, false, object : FrontOfficeCallbackQP {
            // A valid response becomes the success type built by completed. An invalid one becomes
            // Error with the codiceEsito extra parameter, or an empty code when that parameter is
            // absent.
            override fun onConfirm(response: ApiFrontOfficeQPResponse) = callback(
                if (response.isValid) completed(response.codTrans)
                else CreditCardResult.Error(response.extraParameters["codiceEsito"] ?: "")
            )

            // The code is read from the nested error object and defaults to empty when that object
            // is null.
            override fun onError(error: ApiErrorResponse) = callback(CreditCardResult.Error(error.error?.code ?: ""))

            // A cancelled page is also reported as Error, so callers can tell it from a failure
            // only by the code it carries.
            override fun onCancel(response: ApiFrontOfficeQPResponse) = callback(CreditCardResult.Error(response.error?.code ?: ""))
        })
    }
}
