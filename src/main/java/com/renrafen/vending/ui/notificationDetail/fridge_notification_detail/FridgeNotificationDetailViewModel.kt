/*
 * Drives the fridge notification detail screen: it loads a notification, fetches its fridge
 * purchase list, and runs the remaining-balance card payment and the add-card flow, reporting
 * outcomes through LiveData fields the screen observes. Data enters either through
 * initNotification with a ready NotificationDetail or through getDetailInfo, which builds one from
 * the server and then calls initNotification, which in turn calls getPurchaseList.
 * purchasePayRemaing and addCardClick each start a CreditCardManager flow, suspend on their own
 * channel until a result arrives, and then call the matching private finalize method. Each of the
 * six server calls is bracketed by showLoading posts of true and then false, and failures go to
 * the inherited alert helpers.
 */
package com.renrafen.vending.ui.notificationDetail.fridge_notification_detail

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.R
import com.renrafen.vending.manager.CreditCardManager
import com.renrafen.vending.model.singlerow.NotificationDetail
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.repository.NotificationDetailRepository
import com.renrafen.vending.repository.ReceiptRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.transaction_history.models.PurchaseModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.NetworkConnectionMonitor.Network
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.FridgeBalanceData
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickResponse
import com.renrafen.vending.util.network.models.FridgePurchaseListResponse
import com.renrafen.vending.util.network.models.NotificationDetailResponse
import com.renrafen.vending.util.network.models.PaymentMethodOneClickListResponse
import com.renrafen.vending.util.network.models.PurchasePayRemainingFinalizeResponse
import com.renrafen.vending.util.network.models.PurchasePayRemainingResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import io.realm.Realm
import java.math.BigDecimal
import javax.inject.Inject
import kotlin.math.pow
import kotlinx.coroutines.channels.Channel

class FridgeNotificationDetailViewModel @Inject constructor(
    private val repository: NotificationDetailRepository,
    private val receiptRepository: ReceiptRepository
) : BaseViewModel() {

    /**
     * Each LiveData here is created lazily on first access. setLayoutInfo carries the
     * notification, the raw purchase-list response and the items mapped to PurchaseModel in one
     * Triple, so the screen receives all three as a single update.
     */
    val setLayoutInfo by lazy { MutableLiveData<Triple<NotificationDetail, FridgePurchaseListResponse, List<PurchaseModel>>>() }
    /**
     * Receives the server message when the remaining-balance payment answers ADD_CARD.
     */
    val addCardRequiredData by lazy { MutableLiveData<String?>() }
    val addCardSheetVisible by lazy { MutableLiveData<Event<Boolean>>() }
    val backNavigation by lazy { MutableLiveData<Event<Unit>>() }
    val goToNewTransactionActivity by lazy { MutableLiveData<Event<Unit>>() }
    /**
     * Pairs the card error code with the server's xPayTimeout as text, taken before any scaling,
     * or null when the server sent no timeout.
     */
    val xpayError by lazy { MutableLiveData<Pair<String, String?>>() }

    private var itemList = listOf<PurchaseModel>()
    /**
     * Starts as an empty NotificationDetail and is replaced on every initNotification call.
     */
    private var mNotificationEntity = NotificationDetail()
    /**
     * Unbuffered channels, so receive suspends the calling coroutine until a result is sent;
     * keeping the payment and add-card results on separate channels means a result sent for one
     * flow is not taken by the other.
     */
    private val remainingResultChannel = Channel<CreditCardManager.CreditCardResult>()
    private val addCardResultChannel = Channel<CreditCardManager.CreditCardResult>()

    private var fromNotificationTap: Boolean = false

    /**
     * Stores the notification and then loads its purchase list; the same path serves a
     * notification passed in by the screen and one built by getDetailInfo.
     */
    suspend fun initNotification(notification: NotificationDetail){
        mNotificationEntity = notification
        getPurchaseList(mNotificationEntity)
    }

    fun backPressed() {
        backNavigation.postValue(Event(Unit))
    }

    /**
     * Fetches a notification by id, copies the response fields into a new NotificationDetail and
     * hands it to initNotification. Without a connection it shows a full-screen no-connection
     * alert and returns before any loading indicator is posted.
     */
    suspend fun getDetailInfo(notificationsId: String, activity: Activity) {
        if (!Network.isConnected()) {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        message = R.string.generic_error_retry_no_connection,
                        primaryButtonText = R.string.generic_close
                    )
                )
            )
            return
        }
        showLoading.postValue(Event(true))
        val result = repository.getNotificationDetail(
            UserDAO.getUserId(),
            notificationsId
        )

        // Loading is hidden before the result is inspected, so every branch below, including the
        // nested purchase-list call, starts with the indicator cleared.
        showLoading.postValue(Event(false))
        when (result) {
            is ResultWrapper.Success -> {
                val response = result.response as NotificationDetailResponse
                val notificationDetail = NotificationDetail()

                fromNotificationTap = true
                notificationDetail.textTitle = response.title
                // The numeric id is stored as text, so 42 becomes "42".
                notificationDetail.notificationId = response.id.toString()
                notificationDetail.creditAmount = response.creditAmount
                notificationDetail.regTime = response.regTime
                notificationDetail.walletBrand = response.brand
                notificationDetail.iconPath = response.image
                notificationDetail.textDescription = response.description
                notificationDetail.type = response.type
                notificationDetail.bleAddress = response.bleAddress
                notificationDetail.sessionToken = response.sessionToken
                notificationDetail.paymentMethodType = response.paymentMethodType
                notificationDetail.vmDescription = response.vmDescription

               // Suspends until getPurchaseList returns, so this method ends only after that call
               // has posted its result, shown an error or returned early.
               initNotification(notificationDetail)
            }
            is ResultWrapper.Error -> {
                super.showGenericErrorFullScreen()
                // The full-screen error is requested and the host activity is finished right
                // after, closing the screen.
                activity.finish()
            }
            else -> {
            }
        }
    }

    /**
     * Pays the notification's open balance: asks the server for payment parameters, runs the card
     * payment through CreditCardManager, then finalizes with the returned transaction code.
     * bleAddress and sessionToken are dereferenced with !!, so the model must have both set, as
     * getPurchaseList also requires before it loads anything.
     */
    suspend fun purchasePayRemaing(model: NotificationDetail, activity: Activity) {
        if (!Network.isConnected()) {
            super.showNoNetworkAlert()
            return
        }
        super.showLoading.postValue(Event(true))
        val response = super.wrapApiCall {
            receiptRepository.purchasePayRemainingWithCreditCard(
                model.bleAddress!!, model.sessionToken!!
            )
        }

        super.showLoading.postValue(Event(false))
        when (response) {
            is ResultWrapper.Success -> {
                val purchasePayRemainingResponse = response.response as PurchasePayRemainingResponse
                // Branch order: result "ok" in any case plus exactly "XPAY" plus parameters starts
                // the card payment; "ok" without that shows a generic alert; any other result
                // shows the server message, routed to addCardRequiredData for ADD_CARD, or a
                // generic alert when the message is null or empty.
                if (purchasePayRemainingResponse.result.equals("ok", true) && purchasePayRemainingResponse.onlinePaymentService == "XPAY" && purchasePayRemainingResponse.xPayParameters != null) {
                    //xpay payment
                    EventsLog.logEvent(
                        event = LoggableEvents.Events.FRIDGE_BALANCE_BEGIN,
                        data = FridgeBalanceData(
                            amount = purchasePayRemainingResponse.remainingAmount?.toFloat(),
                            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
                            paymentType = purchasePayRemainingResponse.onlinePaymentService ?: "",
                            paymentId = purchasePayRemainingResponse.xPayParameters.xPayOrderNumber ?: "",
                            null,
                            null
                        )
                    )
                    // use closes the Realm instance when the block ends, which includes the
                    // suspended wait on the channel below. With no current wallet the block exits
                    // at once, so no payment starts and nothing is posted.
                    Realm.getDefaultInstance().use {
                        val userWallet = UserWalletDAO.getCurrentWallet(it) ?: return@use
                        // The server sends the remaining amount in minor units, scaled by the
                        // wallet's decimal places. For example, 250 with 2 decimal places becomes
                        // 2.5.
                        val amount = BigDecimal.valueOf(purchasePayRemainingResponse.remainingAmount!!.toDouble() / 10.0.pow(userWallet.walletDecimalPlaces))
                        // The server timeout is multiplied by 60 before reaching
                        // CreditCardManager, so 5 becomes 300; a null timeout stays null.
                        val timeout = purchasePayRemainingResponse.xPayTimeout?.times(60)
                        // Only xPayParameters itself is null-checked above; each of these four
                        // values is asserted with !! and throws if the server left it out.
                        CreditCardManager.remainingAmountPayment(
                            amount = amount,
                            xPayApiKey = purchasePayRemainingResponse.xPayParameters.xPayApiKey!!,
                            xPaySecretKey = purchasePayRemainingResponse.xPayParameters.xPaySecretKey!!,
                            xPayOrderNumber = purchasePayRemainingResponse.xPayParameters.xPayOrderNumber!!,
                            xPayContractNumber = purchasePayRemainingResponse.xPayParameters.xPayContractNumber!!,
                            activity,
                            timeout,
                            remainingResultChannel
                        )

                        // Waits here until CreditCardManager sends one result on
                        // remainingResultChannel; only a completed payment leads on to the
                        // finalize call with its codTrans.
                        when (val result = remainingResultChannel.receive()) {
                            is CreditCardManager.CreditCardResult.PurchaseRemainingPayCompleted -> purchasePayRemainingFinalize(
                                result.codTrans,
                                activity
                            )
                            is CreditCardManager.CreditCardResult.Error -> {
                                // Reports the unscaled server timeout, so 5 is sent as "5", not
                                // "300".
                                val xPayTimeout = purchasePayRemainingResponse.xPayTimeout?.toString()
                                xpayError.postValue(result.errorCode to xPayTimeout)
                            }
                            else -> {
                                super.showGenericErrorAlert()
                            }
                        }
                    }
                } else if (purchasePayRemainingResponse.result.equals("ok", true)) {
                    // The server accepted the request but not with XPAY and parameters, so there
                    // is no card flow to start here.
                    super.showGenericErrorAlert()
                } else {
                    if (!purchasePayRemainingResponse.message.isNullOrEmpty()) {
                        // ADD_CARD is matched ignoring case and only when a non-empty message came
                        // with it; ADD_CARD without a message falls through to the generic alert.
                        if (purchasePayRemainingResponse.result.equals("ADD_CARD", true)) {
                            addCardRequiredData.postValue(purchasePayRemainingResponse.message)
                        } else {
                            val alert = Alert.SimpleWithMessage(
                                R.string.notice_dialog_title,
                                purchasePayRemainingResponse.message!!,
                                positiveButtonFunction = {}
                            )
                            alertDialog.postValue(Event(alert))
                        }
                    } else {
                        super.showGenericErrorAlert()
                    }
                }
            }
            is ResultWrapper.Error -> {
                super.showGenericErrorAlert()
            }
            else -> {
            }
        }
    }

    /**
     * Loads the purchases for the notification's fridge session and posts them with the
     * notification through setLayoutInfo. It needs a connection, a non-empty bleAddress and
     * paymentMethodType and a non-null sessionToken; without these it returns silently, except for
     * the no-connection alert.
     */
    suspend fun getPurchaseList(notification: NotificationDetail) {

        if (!Network.isConnected()) {
            alertDialog.postValue(Event(Alert.Fullscreen(R.string.generic_something_went_wrong_error, R.string.generic_error_retry_no_connection, R.string.generic_close)))
            return
        }

        // sessionToken is only checked for null, so an empty token still reaches the request.
        if(notification.bleAddress.isNullOrEmpty() || notification.sessionToken == null ){
            return
        }

        if(notification.paymentMethodType.isNullOrEmpty()){
            return
        }

        showLoading.postValue(Event(true))
        // The current wallet brand is asserted with !!, so a missing wallet throws here rather
        // than returning.
        val result = repository.getPurchaseList(
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand()!!,
            notification.bleAddress!!,
            notification.sessionToken!!,
            notification.paymentMethodType!!,
        )

        showLoading.postValue(Event(false))
        when (result) {
            is ResultWrapper.Success -> {
                val response = result.response as FridgePurchaseListResponse
                // A null remainingAmount posts navigation to the new transaction screen, but
                // execution continues, so setLayoutInfo below is posted as well.
                if(response.remainingAmount == null ){
                    // nothing left to pay
                    goToNewTransactionActivity.postValue(Event(Unit))
                }
                val mItemList =
                    response.purchasesList.map { PurchaseModel(
                        it.productDes,
                        it.productAmount.toDouble()
                    ) }.toMutableList()

                setLayoutInfo.postValue(Triple(notification, response, mItemList))
            }
            is ResultWrapper.Error -> {
                super.showGenericErrorFullScreen()
            }
            else -> {
            }
        }
    }

    /**
     * Confirms a completed remaining-balance payment with the server using the card transaction
     * code and logs begin, success or error events keyed by that code, with an empty string when
     * the code is null.
     */
    private suspend fun purchasePayRemainingFinalize(orderNumber: String?, activity: Activity) {
        // The finalize event is logged before the server call, so it is recorded even when the
        // call fails.
        EventsLog.logEvent(
            LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE,
            data = FridgeBalanceData(
                null,
                null,
                paymentType = "XPAY",
                paymentId = orderNumber ?: "",
                null,
                null
            )
        )
        showLoading.postValue(Event(true))
        val response = super.wrapApiCall {
            receiptRepository.purchasePayRemainingFinalize(
                orderNumber
            )
        }

        showLoading.postValue(Event(false))
        when (response) {
            is ResultWrapper.Success -> {
                val finalizeResponse = response.response as PurchasePayRemainingFinalizeResponse
                // A result other than "ok", ignoring case, is a failure; a server message is
                // logged as the reason and shown, otherwise the reason is logged as GENERIC.
                if (!finalizeResponse.result.equals("ok", true)) {
                    if (finalizeResponse.message != null) {
                        EventsLog.logEvent(
                            LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR,
                            data = FridgeBalanceData(
                                null,
                                null,
                                paymentType = "XPAY",
                                paymentId = orderNumber ?: "",
                                reason = finalizeResponse.message,
                                null
                            )
                        )
                        alertDialog.postValue(
                            Event(
                                Alert.SimpleWithMessage(
                                    R.string.generic_something_went_wrong_error,
                                    finalizeResponse.message!!
                                )
                            )
                        )
                    } else {
                        super.showGenericErrorAlert()
                        EventsLog.logEvent(
                            LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR,
                            data = FridgeBalanceData(
                                null,
                                null,
                                paymentType = "XPAY",
                                paymentId = orderNumber ?: "",
                                reason = "GENERIC",
                                null
                            )
                        )
                    }
                } else {
                    EventsLog.logEvent(
                        LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_SUCCESS,
                        data = FridgeBalanceData(
                            null,
                            null,
                            paymentType = "XPAY",
                            paymentId = orderNumber ?: "",
                            null,
                            null
                        )
                    )
                    // Success shows the check dialog directly on the passed activity rather than
                    // through a LiveData; its close button posts backNavigation to leave the
                    // screen.
                    AlertDialogManager.showFullScreenCheckDialog(
                        activity = activity,
                        title = R.string.fridge_balance_pre_auth_payed_title,
                        message = "",
                        buttonText = R.string.generic_close,
                        buttonClick = { backNavigation.postValue(Event(Unit)) }
                    )
                }
            }
            is ResultWrapper.Error -> {
                // A failed call and any other result type are handled the same way: generic alert
                // plus a GENERIC error log.
                super.showGenericErrorAlert()
                EventsLog.logEvent(
                    LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR,
                    data = FridgeBalanceData(
                        null,
                        null,
                        paymentType = "XPAY",
                        paymentId = orderNumber ?: "",
                        reason = "GENERIC",
                        null
                    )
                )
            }
            else -> {
                super.showGenericErrorAlert()
                EventsLog.logEvent(
                    LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR,
                    data = FridgeBalanceData(
                        null,
                        null,
                        paymentType = "XPAY",
                        paymentId = orderNumber ?: "",
                        reason = "GENERIC",
                        null
                    )
                )
            }
        }
    }
    /**
     * Starts the add-card flow: requests card parameters from the server, runs the XPAY card entry
     * through CreditCardManager and, once a card is added, finalizes it with the transaction code.
     */
    suspend fun addCardClick(activity: Activity) {
        // The add-card sheet is hidden first, so it closes even when the no-connection alert
        // follows.
        addCardSheetVisible.postValue(Event(false))
        if (!Network.isConnected()) {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        message = R.string.generic_error_retry_no_connection,
                        primaryButtonText = R.string.generic_close
                    )
                )
            )
            return
        }
        showLoading.postValue(Event(true))
        val result = repository.addNewPaymentMethod()
        showLoading.postValue(Event(false))
        when (result) {
            is ResultWrapper.Success -> {
                val response = result.response as AddPaymentMethodOneClickResponse
                // Scaled by 60 like the payment timeout, so 5 becomes 300, while errors report the
                // unscaled value.
                val timeout = response.xPayTimeout?.times(60)
                // Any result other than "ok" shows its alert inside handleResponseError and ends
                // the flow here.
                if (handleResponseError(response.result, response.message)){
                    return
                }
                // All four xPay fields must be present for the card flow; if any is null and the
                // service is not CLOUD_PAYMENTS, the full-screen error path below runs instead.
                if (response.onlinePaymentService == "XPAY" && response.xPayApiKey != null && response.xPaySecretKey != null && response.xPayOrderNumber != null && response.xPayContractNumber != null) {
                    CreditCardManager.addXPayCreditCard(
                        apiKey = response.xPayApiKey,
                        secretKey = response.xPaySecretKey,
                        orderNumber = response.xPayOrderNumber,
                        contractNumber = response.xPayContractNumber,
                        enabledMop = response.xPayEnabledMop,
                        activity = activity,
                        timeout = timeout,
                        resultChannel = addCardResultChannel
                    )

                    // Suspends until one result arrives on addCardResultChannel; only CardAdded
                    // moves on to finalizeAddCard.
                    when (val result = addCardResultChannel.receive()) {
                        is CreditCardManager.CreditCardResult.CardAdded -> finalizeAddCard(result.codTrans)
                        is CreditCardManager.CreditCardResult.Error -> {
                            val xPayTimeout = response.xPayTimeout?.toString()
                            xpayError.postValue(result.errorCode to xPayTimeout)
                        }
                        else -> { }//Do nothing in other cases
                    }
                } else if (response.onlinePaymentService == "CLOUD_PAYMENTS") {
                    // no action for this payment service
                } else {
                    // Closing the full-screen error posts backNavigation, leaving the screen.
                    super.showGenericErrorFullScreen {
                        backNavigation.postValue(Event(Unit))
                    }
                }
            }
            is ResultWrapper.Error -> {
                super.showGenericErrorFullScreen {
                    backNavigation.postValue(Event(Unit))
                }
            }
            else -> { }//Do nothing in other cases
        }
    }

    /**
     * Confirms the newly added card with the server using its transaction code and shows a success
     * animation when the result is "ok".
     */
    private suspend fun finalizeAddCard(orderNumber: String){
        showLoading.postValue(Event(true))
        val result = repository.finalizeAddPaymentMethod(orderNumber)
        showLoading.postValue(Event(false))
        when (result) {
            is ResultWrapper.Success -> {
                val response = result.response as PaymentMethodOneClickListResponse
                // No callback is passed, so a failure alert here closes without navigating back.
                if (!handleResponseError(response.result, response.message)) {
                    val animatedAlert = Alert.Animated(
                        title = R.string.add_payment_method_success_title,
                        message = R.string.add_payment_method_success_message,
                        animationResource = R.raw.confirm_dark,
                        buttonText = R.string.generic_close,
                        buttonClick = {}
                    )
                    alertDialog.postValue(Event(animatedAlert))
                }
            }
            is ResultWrapper.Error -> {
                super.showGenericErrorFullScreen {
                    backNavigation.postValue(Event(Unit))
                }
            }
            else -> { }//Do nothing in other cases
        }
    }

    /**
     * Returns true when the result is not "ok", ignoring case, after posting an alert; a null
     * result also counts as failure, since the comparison with "ok" is then false. The server
     * message is shown when present, otherwise the generic full-screen error, and buttonClick is
     * passed to both.
     */
    private fun handleResponseError(responseResult: String?, responseMessage: String?, buttonClick: (() -> Unit)? = null): Boolean {
        if (!responseResult.equals("ok", true)) {
            if (responseMessage != null) {
                alertDialog.postValue(Event(Alert.FullscreenWithMessage(
                    title = R.string.generic_something_went_wrong_error,
                    message = responseMessage,
                    primaryButtonText = R.string.generic_close,
                    primaryButtonCallback = buttonClick
                )))
                return true
            } else {
                super.showGenericErrorFullScreen(buttonClick)
                return true
            }
        } else {
            return false
        }
    }
}
