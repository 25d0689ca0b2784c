/*
 * Drives the detail screen of a fridge transaction: it opens a support ticket for the session,
 * pays a remaining balance by card, adds a new card, and decides how to start the connection
 * screen from permission, Bluetooth and network state. Each network action posts loading on, calls
 * ReceiptRepository, posts loading off, then maps the ResultWrapper to navigation, an alert or a
 * further step through LiveData the view observes. The card flows hand a Channel to
 * CreditCardManager and suspend on receive until it sends a result. A balance payment then runs
 * purchasePayRemaining's finalize step with the returned code; adding a card runs finalizeAddCard
 * the same way.
 */
package com.renrafen.vending.ui.transaction_history.detail.fridge_detail

import android.Manifest.permission
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.renrafen.vending.R
import com.renrafen.vending.manager.CreditCardManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.dto.TransactionModel
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.WalletRealmEntity
import com.renrafen.vending.repository.ReceiptRepository
import com.renrafen.vending.repository.TransactionHistoryRepository
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager
import com.renrafen.vending.ui.transaction_history.models.PurchaseModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.FridgeBalanceData
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.SinglePurchaseItem
import com.renrafen.vending.util.os.SettingsHelper
import dagger.hilt.android.lifecycle.HiltViewModel

import io.realm.Realm

import java.math.BigDecimal

import javax.inject.Inject

import kotlinx.coroutines.channels.Channel

/**
 * Hilt supplies the adapter as nullable, so every Bluetooth check below has to handle a device
 * without one.
 */
@HiltViewModel
open class FridgeTransactionDetailViewModel @Inject constructor(
    private val bluetoothAdapter: BluetoothAdapter?,
    private val repository: TransactionHistoryRepository,
    private val receiptRepository: ReceiptRepository
): BaseViewModel() {

    /**
     * Each LiveData is built lazily on first access and written with postValue, so the suspend
     * functions may update them from any thread.
     */
    val transactionList by lazy { MutableLiveData<List<PurchaseModel>>() }
    val backNavigation by lazy { MutableLiveData<Event<Unit>>() }
    val recoverySucceded by lazy { MutableLiveData<Event<Unit>>() }
    val addCardRequiredData by lazy { MutableLiveData<String>() }
    val addCardSheetVisible by lazy { MutableLiveData<Event<Boolean>>() }
    /**
     * The view observes this and the next field and launches the system Bluetooth-enable or
     * permission request itself, since the ViewModel only posts what to ask for.
     */
    val launchBleLauncherRequest by lazy { MutableLiveData<Intent>() }
    val launchLocationPermissionRequest by lazy { MutableLiveData<Array<String>>() }
    /**
     * Pairs the card SDK error code with the server timeout as text before it is scaled, e.g.
     * ("X", "5") for a timeout of 5.
     */
    val xpayError by lazy { MutableLiveData<Pair<String, String?>>() }

    /**
     * Both are rendezvous channels held for the ViewModel's lifetime; CreditCardManager sends one
     * result per flow and the matching receive below suspends until it arrives.
     */
    private val addCardResultChannel = Channel<CreditCardManager.CreditCardResult>()
    private val remainingResultChannel = Channel<CreditCardManager.CreditCardResult>()

    private var itemList: List<PurchaseModel>? = null


    /**
     * Pure delegation to the repository; no state of this ViewModel is touched.
     */
    fun convertList(purchasesList: List<SinglePurchaseItem>) = repository.parsePurchaseDetailList(purchasesList)

    /**
     * Needs both the BLE address and the session token from the model; without either it skips the
     * call, hides loading and shows the generic alert.
     */
    suspend fun openTicket(model: TransactionModel, hasNfc: Boolean) {
        showLoading.postValue(Event(true))
        val bleAddress = model.bleAddress
        val sessionToken = model.sessionToken
        if (bleAddress != null && sessionToken != null) {
            val result = wrapApiCall {
                receiptRepository.openFridgeTicket(hasNfc, bleAddress, sessionToken)
            }

            showLoading.postValue(Event(false))

            when(result) {
                is ResultWrapper.Success -> {
                    // Only HTTP 204 counts as a created ticket: the wallet is marked as having
                    // ticket history and the screen navigates back.
                    if (result.response.code() == 204) {
                        SupportHistoryManager.updateWalletHasTicketHistory()
                        backNavigation.postValue(Event(Unit))
                    }
                    else {
                        // Any other success code shows the server message under the support title;
                        // a null body or message posts nothing.
                        result.response.body()?.message?.let {
                            val alertTitle = R.string.fridge_support_request_title
                            alertDialog.postValue(Event(Alert.SimpleWithMessage(alertTitle, it)))
                        }
                    }
                }
                is ResultWrapper.Error -> {
                    showGenericErrorAlert()
                }
                else -> {
                    showGenericErrorAlert()
                }
            }
        } else {
            // Loading was shown before the null check, so it is hidden here too.
            showLoading.postValue(Event(false))
            showGenericErrorAlert {  }
        }
    }

    /**
     * The network check comes before loading is shown, so an offline tap only shows the no-network
     * alert and never reaches the server.
     */
    suspend fun purchasePayRemaing(model: TransactionModel, activity: Activity) {

        if (!NetworkConnectionMonitor.Network.isConnected()) {
            showNoNetworkAlert()
            return
        }
        showLoading.postValue(Event(true))
        val bleAddress = model.bleAddress
        val sessionToken = model.sessionToken
        if (bleAddress == null || sessionToken == null) {
            showLoading.postValue(Event(false))
            showGenericErrorAlert()
            return
        }
        val result = wrapApiCall {
            receiptRepository.purchasePayRemainingWithCreditCard(bleAddress, sessionToken)
        }

        showLoading.postValue(Event(false))

        when (result) {
            is ResultWrapper.Success -> {
                val response = result.response
                // The result is compared to "ok" ignoring case; anything else, null included,
                // takes the message branch further down.
                if (response.result.equals("ok", true)) {
                    // Only the XPAY service with parameters present starts the card flow; an "ok"
                    // reply for any other service shows the generic alert.
                    if (response.onlinePaymentService == "XPAY" && response.xPayParameters != null) {
                        EventsLog.logEvent(
                            LoggableEvents.Events.FRIDGE_BALANCE_BEGIN, FridgeBalanceData(
                                response.remainingAmount?.toFloat(),
                                UserWalletDAO.getCurrentWalletBrand(),
                                response.onlinePaymentService ?: "",
                                response.xPayParameters?.xPayOrderNumber ?: "",
                                null,
                                null
                            )
                        )

                        // use closes the Realm on every exit, including the return when no current
                        // wallet exists, which leaves purchasePayRemaining without posting
                        // anything. The xPay key, secret, order and contract fields must be
                        // non-null, since each is unwrapped with !!.
                        Realm.getDefaultInstance().use { realm ->
                            val wallet: WalletRealmEntity = UserWalletDAO.getCurrentWallet(realm) ?: return
                            // Converts the integer amount to currency units with the wallet's
                            // decimal places: 250 with 2 places gives 250 / 10^2 = 2.5.
                            val remainingAmount =
                                response.remainingAmount!!.toDouble() / Math.pow(
                                    10.0, wallet.walletDecimalPlaces.toDouble()
                                )
                            val amount = BigDecimal.valueOf(remainingAmount)

                            // The server timeout is multiplied by 60 before it reaches the SDK,
                            // e.g. 5 becomes 300; null stays null.
                            val timeout = response.xPayTimeout?.times(60)

                            CreditCardManager.remainingAmountPayment(
                                amount,
                                response.xPayParameters!!.xPayApiKey!!,
                                response.xPayParameters!!.xPaySecretKey!!,
                                response.xPayParameters!!.xPayOrderNumber!!,
                                response.xPayParameters!!.xPayContractNumber!!,
                                activity,
                                timeout,
                                remainingResultChannel
                            )
                            // Suspends here until CreditCardManager sends on this channel, so this
                            // coroutine stays parked while the payment UI is open.
                            val remainingResult = remainingResultChannel.receive()
                            when (remainingResult) {
                                is CreditCardManager.CreditCardResult.PurchaseRemainingPayCompleted -> {
                                    // The SDK transaction code becomes the order number sent to
                                    // the finalize call.
                                    purchasePayRemainingFinalize(remainingResult.codTrans, activity)
                                }

                                is CreditCardManager.CreditCardResult.Error -> {
                                    // The timeout in this pair is the unscaled server value, not
                                    // the multiplied one passed to the SDK.
                                    xpayError.postValue(
                                        remainingResult.errorCode to response.xPayTimeout?.toString()
                                    )
                                }

                                else -> {
                                    showGenericErrorAlert()
                                }
                            }
                        }
                    } else {
                        showGenericErrorAlert()
                    }
                } else {
                    // An empty or null message always ends in the generic alert, whatever the
                    // result code says.
                    if (!response.message.isNullOrEmpty()) {
                        // "ADD_CARD", ignoring case, asks the view to offer adding a card with the
                        // server text instead of a plain notice.
                        if (response.result.equals("ADD_CARD", true)) {
                            addCardRequiredData.postValue(response.message)
                        } else {
                            alertDialog.postValue(
                                Event(
                                    Alert.SimpleWithMessage(
                                        R.string.notice_dialog_title,
                                        response.message,
                                        positiveButtonFunction = {
                                            // do nothing on button click
                                        }
                                    )
                                )
                            )
                        }
                    } else {
                        showGenericErrorAlert()
                    }
                }
            }
            is ResultWrapper.Error -> {
                showGenericErrorAlert()
            }
            else -> Unit
        }
    }

    /**
     * Called only after the SDK reports a completed payment; it logs a finalize event before the
     * request and a success or error event after it, all tagged "XPAY" with the order number or
     * "".
     */
    private suspend fun purchasePayRemainingFinalize(orderNumber: String?, activity: Activity){
        EventsLog.logEvent(
            LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE, FridgeBalanceData(
                null,
                null,
                "XPAY",
                orderNumber ?: "",
                null,
                null
            )
        )

        // Loading is turned on again here because purchasePayRemaining hid it before the card flow
        // started.
        showLoading.postValue(Event(true))

        val result = wrapApiCall {
            receiptRepository.purchasePayRemainingFinalize(orderNumber)
        }

        showLoading.postValue(Event(false))

        when (result) {
            is ResultWrapper.Success -> {
                val response = result.response

                if (response.result.equals("ok", true)) {
                    EventsLog.logEvent(
                        LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_SUCCESS, FridgeBalanceData(
                            null,
                            null,
                            "XPAY",
                            orderNumber ?: "",
                            null,
                            null
                        )
                    )

                    // Navigation back happens only when the user closes the full-screen
                    // confirmation, not when it appears.
                    AlertDialogManager.showFullScreenCheckDialog(
                        activity,
                        R.string.fridge_balance_pre_auth_payed_title,
                        "",
                        R.string.generic_close,
                        { backNavigation.postValue(Event(Unit)) }
                    )

                }
                else {
                    // Both sub-branches log the same error event; only the one with a server
                    // message shows it, the other shows the generic alert and logs a null message.
                    if (response.message != null) {
                        EventsLog.logEvent(
                            LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR, FridgeBalanceData(
                                null,
                                null,
                                "XPAY",
                                orderNumber ?: "",
                                response.message,
                                null
                            )
                        )

                        alertDialog.postValue(
                            Event(
                                Alert.SimpleWithMessage(
                                    R.string.generic_something_went_wrong_error,
                                    response.message
                                )
                            )
                        )
                    } else {
                        showGenericErrorAlert()

                        EventsLog.logEvent(
                            LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR, FridgeBalanceData(
                                null,
                                null,
                                "XPAY",
                                orderNumber ?: "",
                                response.message,
                                null
                            )
                        )
                    }
                }
            }
            is ResultWrapper.Error -> {
                // Transport errors and unlisted result types are logged with "GENERIC" in place of
                // a server message.
                showGenericErrorAlert()

                EventsLog.logEvent(
                    LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR, FridgeBalanceData(
                        null,
                        null,
                        "XPAY",
                        orderNumber ?: "",
                        "GENERIC",
                        null
                    )
                )
            }
            else -> {
                showGenericErrorAlert()

                EventsLog.logEvent(
                    LoggableEvents.Events.FRIDGE_BALANCE_FINALIZE_ERORR, FridgeBalanceData(
                        null,
                        null,
                        "XPAY",
                        orderNumber ?: "",
                        "GENERIC",
                        null
                    )
                )
            }
        }
    }

    /**
     * Invia la richiesta di aggiunta carta di credito all'utente
     */
    suspend fun addCardClick(activity: Activity) {
        // Hides the add-card sheet first, so it closes even when the offline check below stops the
        // flow.
        addCardSheetVisible.postValue(Event(false))

        // Offline is reported with a full-screen alert, unlike the simple no-network alert used
        // for balance payment.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        message = R.string.generic_error_retry_no_connection,
                        primaryButtonText = R.string.generic_close,
                    )
                )
            )
            return
        }

        showLoading.postValue(Event(true))

        // The repository result is used directly here, without wrapApiCall.
        val result = receiptRepository.addNewPaymentMethod()

        showLoading.postValue(Event(false))
        when (result) {

            is ResultWrapper.Success -> {
                val response = result.response
                // Same scaling as in balance payment, e.g. a server value of 3 gives 180 for the
                // SDK.
                val timeout = response.xPayTimeout?.times(60)

                // Any non-"ok" result has already been shown to the user by handleResponseError,
                // so the flow stops.
                if (handleResponseError(
                            response.result, response.message,
                        )
                    ) return

                // All four XPAY fields are checked for null here, so no unwrapping is needed in
                // the call below.
                if (response.onlinePaymentService == "XPAY" &&
                    response.xPayApiKey != null &&
                    response.xPaySecretKey != null &&
                    response.xPayOrderNumber != null &&
                    response.xPayContractNumber != null) {

                    CreditCardManager.addXPayCreditCard(
                        response.xPayApiKey,
                        response.xPaySecretKey,
                        response.xPayOrderNumber,
                        response.xPayContractNumber,
                        response.xPayEnabledMop,
                        activity,
                            timeout, addCardResultChannel
                    )

                    // Suspends until CreditCardManager reports; only CardAdded moves on to
                    // finalizeAddCard, error codes go to xpayError, other results are ignored.
                    val addResult = addCardResultChannel.receive()
                    when (addResult) {
                        is CreditCardManager.CreditCardResult.CardAdded -> finalizeAddCard(addResult.codTrans)
                        is CreditCardManager.CreditCardResult.Error -> {
                            xpayError.postValue(
                                addResult.errorCode to response.xPayTimeout?.toString()
                            )
                        }
                        else -> Unit
                    }
                } else if(response.onlinePaymentService == "CLOUD_PAYMENTS") {
                    // CLOUD_PAYMENTS requires no action here
                } else {
                    // An unknown payment service is treated as an error, and closing the alert
                    // navigates back.
                    showGenericErrorFullScreen{ backNavigation.postValue(Event(Unit)) }
                }
            }
            is ResultWrapper.Error -> {
                showGenericErrorFullScreen{ backNavigation.postValue(Event(Unit)) }
            }
            else -> Unit
        }
    }

    /**
     * Termina il processo di aggiunta carta di credito iniziato in addCardClick
     */
    private suspend fun finalizeAddCard(orderNumber: String?) {
        // Shares handleResponseError with addCardClick, so a failed finalize shows the same
        // full-screen alert; success shows an animated confirmation whose button does nothing.
        showLoading.postValue(Event(true))

        val result = receiptRepository.finalizeAddPaymentMethod(orderNumber)

        showLoading.postValue(Event(false))

        when (result) {
            is ResultWrapper.Success -> {
                val response = result.response

                if (handleResponseError(
                            response.result, response.message,
                        )
                    ) return

                alertDialog.postValue(Event(Alert.Animated(
                    title = R.string.add_payment_method_success_title,
                    message = R.string.add_payment_method_success_message,
                    animationResource = R.raw.confirm_dark,
                    buttonText = R.string.generic_close,
                    buttonClick = { },
                )))
            }
            is ResultWrapper.Error -> {
                showGenericErrorFullScreen{ backNavigation.postValue(Event(Unit)) }
            }
            else -> Unit
        }
    }

    /**
     * Returns true once it has posted an alert for a non-"ok" result, so callers can return at
     * once. A null result counts as failure, since null.equals("ok", true) is false.
     */
    private fun handleResponseError(
        responseResult: String?, responseMessage: String?,
        buttonClick: (() -> Unit)? = null
    ): Boolean {
        // "OK", "ok" and "Ok" all pass here.
        if (responseResult.equals("ok", true)) {
            return false
        }

        if (responseMessage != null) {
            alertDialog.postValue(
                Event(
                    Alert.FullscreenWithMessage(
                        title = R.string.generic_something_went_wrong_error,
                        message = responseMessage,
                        primaryButtonText = R.string.generic_close,
                        primaryButtonCallback = buttonClick,
                    )
                )
            )
        } else {
            showGenericErrorFullScreen(buttonClick)
        }

        return true
    }

    /**
     * With the interactive-notification preference on, nothing happens; when it is missing it
     * counts as off, so searchVM runs.
     */
    fun connectionNavigation(context: Context, activity: Activity) {
        val isInteractiveModeNotificationOn = SharedPreferenceManager.get().getBoolean(
            "EXE_INTERACTIVE_NOTIFICATION", false)
        if (!isInteractiveModeNotificationOn) {
            searchVM(context, activity)
        }
    }

    /**
     * From Android 12 (API 31, S) both fine location and BLUETOOTH_SCAN must be granted; on older
     * versions fine location alone decides.
     */
    fun hasMultiplePermissions(context: Context): Boolean {
        val hasGPS = ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION
        ) ==
                PackageManager.PERMISSION_GRANTED
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasNearDevices =
                ContextCompat.checkSelfPermission(context, permission.BLUETOOTH_SCAN) ==
                        PackageManager.PERMISSION_GRANTED
            hasGPS && hasNearDevices
        } else hasGPS
    }

    /**
     * A null context yields false without querying permissions.
     */
    fun hasNearDevicesPermission(context: Context?): Boolean {
        return context != null && ContextCompat.checkSelfPermission(context, permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Checks run in order: permissions first, then Bluetooth, so a device lacking both gets only
     * the permission request this time.
     */
    fun searchVM(context: Context, activity: Activity) {
        val hasPermissions = hasMultiplePermissions(context)
        val isBlueToothOn = checkBlueToothStatus()
        if (hasPermissions && isBlueToothOn) {
            // The connection screen is asked to request location permission when the location mode
            // is 0, airplane mode is on or there is no internet; otherwise it opens without that
            // request.
            if (SettingsHelper.getLocationMode(context) == 0
                || isAeroModeOn(context)
                || !OSUtils.hasInternetConnection(context)) {
                goToConnectionActivity(true, false, activity)
            } else {
                goToConnectionActivity(false, false, activity)
            }
        } else if (!hasPermissions) {
            // Missing permissions always trigger a request for fine and coarse location, even on
            // versions where BLUETOOTH_SCAN is the missing one.
            launchLocationPermissionRequest.postValue(arrayOf(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION))
        } else if (!isBlueToothOn) {
            // The enable intent is only posted; the view launches it and reacts to the user's
            // choice.
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            launchBleLauncherRequest.postValue(enableBtIntent)
        }
    }

    /**
     * The setting defaults to 0 when absent, and any non-zero value counts as airplane mode on.
     */
    fun isAeroModeOn(context: Context): Boolean {
        return Settings.System.getInt(
            context.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON,
            0
        ) != 0
    }

    /**
     * Both branches start ConnectionActivity for a result with MainPageActivity.CONNECTION_RC and
     * no vm; they differ only in requestLocationPermission being true or null.
     */
    fun goToConnectionActivity(startWithPermissionRequest: Boolean, isFromTapNfc: Boolean, activity: Activity) {
        if (startWithPermissionRequest) {
            activity.startActivityForResult(ConnectionActivity.getConnectionNavigationIntent(
                activity,
                vm = null,
                vmMode = null,
                requestLocationPermission = true,
                isFromTapNfc = isFromTapNfc), MainPageActivity.CONNECTION_RC)
        } else {
            activity.startActivityForResult(ConnectionActivity.getConnectionNavigationIntent(
                activity,
                vm = null,
                vmMode = null,
                requestLocationPermission = null,
                isFromTapNfc = isFromTapNfc), MainPageActivity.CONNECTION_RC)
        }
    }

    /**
     * Checks only fine location, with no Android version split, unlike hasMultiplePermissions.
     */
    fun hasGps(context: Context) = ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * A missing adapter means Bluetooth counts as off, so searchVM posts the enable request.
     */
    fun checkBlueToothStatus() = bluetoothAdapter != null && bluetoothAdapter.isEnabled == true
}
