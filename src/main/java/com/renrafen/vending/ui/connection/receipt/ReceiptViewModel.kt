/*
 * Drives a receipt screen. initialize turns a ReceiptModel into LiveData values that the view
 * observes. The suspend methods run network flows for paying a remaining balance, adding a payment
 * card and opening a support ticket. The payment and add-card flows call the repository and check
 * the response's result string against "ok". For XPAY they then hand the keys to CreditCardManager
 * and suspend on a private channel until a CreditCardResult comes back, which leads to a finalize
 * call. Outcomes reach the view through alertDialog, xpayError or one-shot Event values, and list
 * exists only after initialize has run for a fridge receipt.
 */
package com.renrafen.vending.ui.connection.receipt

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.R
import com.renrafen.vending.manager.CreditCardManager
import com.renrafen.vending.manager.CreditCardManager.CreditCardResult
import com.renrafen.vending.manager.bluetooth.BleSessionManager
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.ReceiptItem
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.repository.ReceiptRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.connection.vm_connection.model.ReceiptModel
import com.renrafen.vending.ui.fridge_incorrect_charge.models.FridgeTransactionDetailModel
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.FridgeBalanceData
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickResponse
import com.renrafen.vending.util.network.models.FridgeSoldProducts
import com.renrafen.vending.util.network.models.PurchasePayRemainingFinalizeResponse
import com.renrafen.vending.util.network.models.PurchasePayRemainingResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import com.renrafen.vending.util.toFormattedAmount
import dagger.hilt.android.lifecycle.HiltViewModel
import io.realm.Realm
import java.math.BigDecimal
import java.math.RoundingMode
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import retrofit2.Response

/**
 * reportUtil is exposed to the view. initialize gives it the session token of a fridge receipt.
 */
@HiltViewModel
class ReceiptViewModel @Inject constructor(private val repository: ReceiptRepository,
    private val bleSessionManager: BleSessionManager,
    val reportUtil: FridgeTransactionDetailModel): BaseViewModel() {

    /**
     * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException. The
     * payment and ticket methods take their own ReceiptModel argument instead of reading this
     * field.
     */
    lateinit var model: ReceiptModel
    /**
     * Posted by closeClicked. It is separate from closeNavigation, which the network flows post
     * after success or a fullscreen error.
     */
    val backToHomeNavigation: MutableLiveData<Event<Unit>> by lazy {
        MutableLiveData<Event<Unit>>()
    }
    val messageVisible: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val messageText: MutableLiveData<Int> by lazy { MutableLiveData<Int>() }
    val totalText: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val vmLabel: MutableLiveData<Pair<Int, String>> by lazy {
        MutableLiveData<Pair<Int, String>>()
    }
    val vmLabelVisible: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val modeLabel: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val modeLabelRes: MutableLiveData<Int> by lazy {
        MutableLiveData<Int>()
    }
    val modeIcon: MutableLiveData<Int> by lazy {
        MutableLiveData<Int>()
    }
    /**
     * Pair of a fallback drawable and the card's icon URL. It is posted only for a CreditCardMode
     * whose creditCard is non-null.
     */
    val modeRemoteIcon: MutableLiveData<Pair<Int, String?>> by lazy {
        MutableLiveData<Pair<Int, String?>>()
    }
    val receiptItems: MutableLiveData<List<ReceiptItem>> by lazy {
        MutableLiveData<List<ReceiptItem>>()
    }


    /**
     * Holds the formatted leftover amount, or null when the model has none or it equals zero.
     */
    val remainingAmountText: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val closeNavigation: MutableLiveData<Event<Unit>> by lazy {
        MutableLiveData<Event<Unit>>()
    }

    /**
     * Pair of the CreditCardManager error code and the server's xPayTimeout as text, taken before
     * the times-60 scaling used for the card flow.
     */
    val xpayError: MutableLiveData<Pair<String, String?>> by lazy {
        MutableLiveData<Pair<String, String?>>()
    }

    /**
     * Receives the server message when a pay-remaining response returns result ADD_CARD.
     */
    val addCardRequiredData: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val addCardSheetVisible: MutableLiveData<Event<Boolean>> by lazy {
        MutableLiveData()
    }

    /**
     * Assigned only when isFridgeReceipt is true, so reading it for any other receipt throws.
     */
    lateinit var list: List<FridgeSoldProducts>
    /**
     * Both channels are rendezvous channels: receive suspends until CreditCardManager sends. Two
     * separate channels keep an add-card result from being taken by the remaining-payment flow,
     * and the other way round.
     */
    private val addCardResultChannel = Channel<CreditCardResult>()
    private val remainingResultChannel = Channel<CreditCardResult>()

    fun closeClicked() {
        backToHomeNavigation.postValue(Event(Unit))
    }

    /**
     * Every value is set with postValue, so this may be called off the main thread; observers get
     * the values once the main thread runs.
     */
    fun initialize(model: ReceiptModel){
        this.model = model
        if (model.vmTitle != null) {
            vmLabel.postValue(model.vmTitle to model.vmNameToShow)
            vmLabelVisible.postValue(true)
        }
        else
            vmLabelVisible.postValue(false)

        if (model.infoMessage != null) {
            messageText.postValue(model.infoMessage)
            messageVisible.postValue(true)
        }
        else
            messageVisible.postValue(false)

        val mode = model.mode
        when {
            // A CreditCardMode with a null creditCard falls through to the else branch and shows
            // the mode's generic title and icon.
            mode is CreditCardMode && mode.creditCard != null -> {
                modeRemoteIcon.postValue(R.drawable.arg_option_card to mode.creditCard?.cardIconUrl)
                modeLabel.postValue(mode.creditCard?.cardNumber)
            }
            mode is WalletMode -> {
                modeLabelRes.postValue(R.string.mode_wallet_title)
                modeIcon.postValue(mode.icon)
            }
            else -> {
                modeLabel.postValue(mode.title)
                modeIcon.postValue(mode.icon)
            }
        }
        receiptItems.postValue(model.items)
        totalText.postValue(model.totalSpent?.toFormattedAmount())

        // compareTo is used instead of equals because BigDecimal.equals also compares scale: 0.00
        // equals 0 is false, but compareTo returns 0. With 0.00, takeIf yields null, run posts
        // null and no remaining line shows.
        model.remainingAmount?.takeIf { it.compareTo(BigDecimal(0)) != 0 }?.also {
            remainingAmountText.postValue(it.toFormattedAmount())
        } ?: run {
            remainingAmountText.postValue(null)
        }

        // isFridgeReceipt is nullable, so null is handled like false.
        if (model.isFridgeReceipt == true){
            reportUtil.sessionToken = model.vmSessionToken
            list = parseList(model.items, model.vmSessionToken )
        }
    }

    /**
     * Runs in this order: pre-request on the server, XPAY card payment through CreditCardManager,
     * then purchasePayRemainingFinalize. The call suspends until the card activity reports back
     * through remainingResultChannel. vmSessionToken must be non-null or the !! throws inside the
     * wrapped call.
     */
    suspend fun purchasePayRemaing(model: ReceiptModel, activity: Activity) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            showNoNetworkAlert()
            return
        }
        showLoading.postValue(Event(true))
        val result = wrapApiCall {
            repository.purchasePayRemaining(
                model.vmBleAddress,
                model.vmSessionToken!!,
                model.mode
            )
        }

        showLoading.postValue(Event(false))
        val handledResult = when (result) {
            is ResultWrapper.Error -> {
                showGenericErrorAlert()
                return
            }
            is ResultWrapper.Success<PurchasePayRemainingResponse> -> {
                result.response
            }
            else -> return
        }

        if (!handledResult.result.equals("ok", ignoreCase = true)){
            if (!handledResult.message.isNullOrEmpty()) {
                // The message check comes first, so an ADD_CARD result without a message gets the
                // generic alert, not the add-card prompt.
                if (handledResult.result.equals("ADD_CARD", ignoreCase = true)) {
                    addCardRequiredData.postValue(handledResult.message)

                } else
                    alertDialog.postValue(
                        Event(
                            Alert.SimpleWithMessage(
                                R.string.notice_dialog_title,
                                handledResult.message,
                                positiveButtonFunction = {}
                            )
                        )
                    )
            } else {
                showGenericErrorAlert()
            }
            return
        }
        // The service name is compared case-sensitively here, unlike the result check above. Any
        // other service, or XPAY without parameters, ends in the generic alert.
        if (handledResult.onlinePaymentService == "XPAY" && handledResult.xPayParameters != null) {
            val xPayParam = handledResult.xPayParameters
            val remainingAmount = handledResult.remainingAmount
            val brand = UserWalletDAO.getCurrentWalletBrand()
            EventsLog.logEvent(
                LoggableEvents.Events.FRIDGE_BALANCE_BEGIN,
                FridgeBalanceData(
                    remainingAmount?.toFloat(),
                    brand,
                    handledResult.onlinePaymentService ?: "",
                    xPayParam?.xPayOrderNumber ?: "",
                    null, null
                )
            )

            // use closes the Realm instance when the block ends, even on an exception. If no
            // current wallet is stored, the method ends here without posting anything.
            Realm.getDefaultInstance().use {
                val currentWallet = UserWalletDAO.getCurrentWallet(it)
                if (currentWallet != null) {
                    val remainingAmount = handledResult.remainingAmount!!
                    // The server sends the amount as an integer in minor units. For example, 1250
                    // with walletDecimalPlaces 2 becomes 12.50.
                    val totalTransaction = BigDecimal.valueOf(
                        remainingAmount.toDouble()
                    ).movePointLeft(
                        currentWallet.walletDecimalPlaces.toInt()
                    )
                    // The server timeout is scaled by 60 before it reaches CreditCardManager; for
                    // example, 5 becomes 300. A null timeout is passed as null.
                    val kioskTimeout = handledResult.xPayTimeout?.let{ it * 60 }
                    CreditCardManager.remainingAmountPayment(
                        totalTransaction,
                        xPayParam?.xPayApiKey!!,
                        xPayParam.xPaySecretKey!!,
                        xPayParam.xPayOrderNumber!!,
                        xPayParam.xPayContractNumber!!,
                        activity,
                        kioskTimeout,
                        remainingResultChannel
                    )
                    // Suspends until CreditCardManager sends a result. If it never sends, this
                    // coroutine stays suspended.
                    val xPayResult = remainingResultChannel.receive()

                    when (xPayResult) {
                        is CreditCardResult.PurchaseRemainingPayCompleted -> {
                            purchasePayRemainingFinalize(xPayResult.codTrans, activity)
                        }
                        is CreditCardResult.Error -> {
                            xpayError.postValue(
                                xPayResult.errorCode to handledResult.xPayTimeout?.toString()
                            )
                        }
                        else -> showGenericErrorAlert()
                    }

                }
            }

        } else {
            showGenericErrorAlert()
            return
        }
    }

    /**
     * Same shape as the remaining payment: request, XPAY card entry suspended on
     * addCardResultChannel, then finalizeAddCard on success. Errors use fullscreen alerts that
     * post closeNavigation when dismissed.
     */
    suspend fun addCardClick(activity: Activity) {
        // Hides the add-card sheet before any check, so it stays closed even when the flow stops
        // on no network.
        addCardSheetVisible.postValue(Event(false))
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            alertDialog.postValue(Event(Alert.Fullscreen(
                R.string.generic_something_went_wrong_error,
                R.string.generic_error_retry_no_connection,
                R.string.generic_close
            )))
            return
        }
        showLoading.postValue(Event(true))
        val result = repository.addNewPaymentMethod()
        showLoading.postValue(Event(false))
        val handledResult = when (result) {
            is ResultWrapper.Error -> {
                showGenericErrorFullScreen{ closeNavigation.postValue(Event(Unit)) }
                return
            }
            is ResultWrapper.Success<AddPaymentMethodOneClickResponse> -> {
                result.response
            }
            else -> return
        }
        val xPayTimeout = handledResult.xPayTimeout?.let{ it * 60 }
        // A non-"ok" result shows a fullscreen alert with no button callback, so the screen stays
        // open.
        if (handleResponseError(handledResult.result, handledResult.message)){
            return
        }

        // All four XPAY keys must be non-null. xPayEnabledMop is passed as it is and may be null.
        if (handledResult.onlinePaymentService == "XPAY" && handledResult.xPayApiKey != null &&
            handledResult.xPaySecretKey != null &&
            handledResult.xPayOrderNumber != null && handledResult.xPayContractNumber != null) {
            CreditCardManager.addXPayCreditCard(
                handledResult.xPayApiKey,
                handledResult.xPaySecretKey,
                handledResult.xPayOrderNumber,
                handledResult.xPayContractNumber,
                handledResult.xPayEnabledMop,
                activity,
                xPayTimeout,
                addCardResultChannel
            )

            val xPayResult = addCardResultChannel.receive()

            when (xPayResult) {
                is CreditCardResult.CardAdded -> {
                    finalizeAddCard(xPayResult.codTrans)
                }
                is CreditCardResult.Error -> {
                    xpayError.postValue(
                        xPayResult.errorCode to handledResult.xPayTimeout?.toString()
                    )
                }
                else -> {
                    // Avoid showing an error if generic error occur (nothing to do)
                }
            }
        } else {
            // A CLOUD_PAYMENTS response that is not XPAY ends quietly. Every other service gets
            // the fullscreen error that closes the screen.
            if (handledResult.onlinePaymentService != "CLOUD_PAYMENTS") {
                showGenericErrorFullScreen{ closeNavigation.postValue(Event(Unit)) }
            }
            return
        }
    }

    /**
     * Confirms the card on the server using the transaction code returned by CreditCardManager,
     * then shows an animated success alert. Closing that alert only dismisses it.
     */
    private suspend fun finalizeAddCard(codTrans: String) {
        showLoading.postValue(Event(true))

        val result = repository.finalizeAddPaymentMethod(codTrans)
        showLoading.postValue(Event(false))
        if (result is ResultWrapper.Success) {
            val response = result.response
            if (handleResponseError(response.result, response.message)){
                return
            }

            alertDialog.postValue(
                Event(
                    Alert.Animated(
                        R.string.add_payment_method_success_title,
                        R.string.add_payment_method_success_message,
                        R.raw.confirm_dark,
                        R.string.generic_close,
                        {}
                    )
                )
            )
        } else if (result is ResultWrapper.Error) {
            showGenericErrorFullScreen { closeNavigation.postValue(Event(Unit)) }
        }
    }

    /**
     * Returns true when the caller must stop. A null responseResult also counts as an error,
     * because Kotlin's nullable equals returns false for null against "ok". buttonClick is passed
     * to either alert, so null means the dismiss does nothing extra.
     */
    private fun handleResponseError(responseResult: String?, responseMessage: String?, buttonClick: (() -> Unit)? = null ): Boolean {
        if (responseResult.equals("ok", ignoreCase = true))
            return false
        if (responseMessage != null) {
            alertDialog.postValue(
                Event(
                    Alert.FullscreenWithMessage(
                        R.string.generic_something_went_wrong_error,
                        responseMessage,
                        R.string.generic_close,
                        buttonClick
                    )
                )
            )
            return true
        } else {
            showGenericErrorFullScreen(buttonClick)
            return true
        }
    }

    /**
     * Every outcome logs a FRIDGE_BALANCE event with the transaction code, using an empty string
     * when codTrans is null. The failure reason is the server message, the exception text or
     * "GENERIC".
     */
    private suspend fun purchasePayRemainingFinalize(codTrans: String?, activity: Activity) {
        EventsLog.logEvent(
            LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE,
            FridgeBalanceData(null, null, "XPAY", codTrans ?: "",null,null)
        )

        showLoading.postValue(Event(true))
        val result = wrapApiCall {  repository.purchasePayRemainingFinalize(codTrans) }
        showLoading.postValue(Event(false))
        if (result is ResultWrapper.Success<PurchasePayRemainingFinalizeResponse>) {
            if (!result.response.result.equals("ok", ignoreCase = true)) {
                if (result.response.message != null) {
                    EventsLog.logEvent(
                        LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR,
                        FridgeBalanceData(null, null, "XPAY", codTrans ?: "", result.response.message,null)
                    )
                    alertDialog.postValue(
                        Event(
                            Alert.SimpleWithMessage(
                                R.string.generic_something_went_wrong_error,
                                result.response.message
                            )
                        )
                    )
                } else {
                    showGenericErrorAlert()
                    EventsLog.logEvent(
                        LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR,
                        FridgeBalanceData(null, null, "XPAY", codTrans ?: "", "GENERIC",null)
                    )
                }
            }
            else {
                EventsLog.logEvent(
                    LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_SUCCESS,
                    FridgeBalanceData(null, null, "XPAY", codTrans ?: "", null,null)
                )
                // Shown directly on the activity instead of through alertDialog. Its close button
                // posts closeNavigation to leave the screen.
                AlertDialogManager.showFullScreenCheckDialog(
                    activity,
                    R.string.fridge_balance_pre_auth_payed_title,
                    "",
                    R.string.generic_close,
                    { closeNavigation.postValue(Event(Unit)) }
                )
            }

        } else if (result is ResultWrapper.Error) {
            showGenericErrorAlert()
            EventsLog.logEvent(
                LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR,
                FridgeBalanceData(null, null, "XPAY", codTrans ?: "", result.error.localizedMessage,null)
            )
        } else {
            showGenericErrorAlert()
            EventsLog.logEvent(
                LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR,
                FridgeBalanceData(null, null, "XPAY", codTrans ?: "", "GENERIC",null)
            )
        }
    }

    fun disconnectBleDevice(disconnectionCause: String) {
        bleSessionManager.disconnectGattServer()
    }

    /**
     * vmBleAddress and vmSessionToken must be non-null or the !! throws inside the wrapped call.
     */
    suspend fun openTicket(model : ReceiptModel, hasNfc:Boolean) {
        showLoading.postValue(Event(true))
        val result = wrapApiCall {
            repository.openFridgeTicket(
                hasNfc, model.vmBleAddress!!,
                model.vmSessionToken!!
            )
        }
        showLoading.postValue(Event(false))
        if (result is ResultWrapper.Success<Response<TicketClusteredResponse>>) {
            // A 204 response counts as the ticket being opened. The wallet's ticket history flag
            // is updated before the screen closes.
            if (result.response.code() == 204) {
                SupportHistoryManager.updateWalletHasTicketHistory()
                closeNavigation.postValue(Event(Unit))
            }
            else {
                // For any other status the body's message is shown. If the body or message is
                // null, nothing is shown and loading has already been hidden.
                result.response.body()?.message?.let {
                    alertDialog.postValue(Event(
                        Alert.SimpleWithMessage(
                            title = R.string.fridge_support_request_title,
                            message = it
                        )
                    ))
                }
            }
        } else if (result is ResultWrapper.Error) {
            showGenericErrorAlert()

        } else {
            showGenericErrorAlert()
        }
    }

    /**
     * Every item must be a ReceiptItem.Remote, or the cast throws ClassCastException. Amounts are
     * stored as absolute values: -3.50 becomes 3.50, and a null amount becomes 0.00 with scale 2.
     */
    private fun parseList(items: List<ReceiptItem>, vmSessionToken: Long?) : List<FridgeSoldProducts> {
        return items.map { value ->
            val item = value as ReceiptItem.Remote
            FridgeSoldProducts(item.tagId, item.description, item.imageUrl, item.transactionAmount?.abs() ?: BigDecimal(0.0).setScale(2, RoundingMode.HALF_UP),
                item.transactionId, vmSessionToken)
        }
    }
}
