/*
 * Runs one session as a coroutine in viewModelScope: it connects, sets up the link, then a child
 * coroutine handles credit notifications while the parent waits on the state channel, and the
 * first state to arrive ends the session. The screen learns everything through the LiveData
 * fields: the status and credit texts, and three navigation events for the receipt, the QR-code
 * connection and closing. end turns the purchase list into either the receipt or a close.
 */
package com.renrafen.vending.ui.connection.vm_connection

import android.bluetooth.BluetoothProfile
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renrafen.vending.R
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.bluetooth.BleSessionManager
import com.renrafen.vending.manager.bluetooth.BluetoothResult
import com.renrafen.vending.manager.bluetooth.CreditNotificationResult
import com.renrafen.vending.manager.bluetooth.VmNotification
import com.renrafen.vending.model.ReceiptItem
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.base.ConnectionUtils
import com.renrafen.vending.ui.connection.vm_connection.model.ReceiptModel
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.toFormattedAmount
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The BLE session with the machine chosen: BleSessionManager connects to it, finds its service,
 * subscribes to its credit notifications and writes the welcome; each notification is processed
 * (the wallet and the stored transactions change) and acknowledged. When the link ends, by the
 * machine or by the user, the session is ended at the server and its purchase list becomes the
 * receipt. A machine that can't be reached over BLE is connected by QR code where the session
 * allows it.
 */
@HiltViewModel
class VmConnectionViewModel @Inject constructor(
    private val bleSessionManager: BleSessionManager,
    private val repository: ConnectionRepository,
    private val scanQrUtils: ScanQrCodeUtils
) : BaseViewModel() {

    val statusText by lazy { MutableLiveData<Int>() }
    val creditText by lazy { MutableLiveData<String>() }
    val receiptNavigation by lazy { MutableLiveData<Event<ReceiptModel>>() }
    val qrConnectionNavigation by lazy { MutableLiveData<Event<Unit>>() }
    val closeNavigation by lazy { MutableLiveData<Event<Unit>>() }

    /**
     * Unlimited, so trySend from disconnectClicked never fails for lack of room. A click made
     * while still connecting waits here and ends the session as soon as the wait below starts.
     */
    private val stateChannel = Channel<BluetoothResult.ConnectionState>(Channel.UNLIMITED)
    private val creditNotificationChannel = Channel<VmNotification>(Channel.UNLIMITED)
    /**
     * Guards against a second session when the fragment's view is created again for the same view
     * model.
     */
    private var started = false

    fun initialize(vm: VendingMachine, mode: VmMode) {
        if (started) return
        started = true
        viewModelScope.launch {
            statusText.value = R.string.vm_connection_connecting
            // Handed over before connecting; the code below only reads from them.
            bleSessionManager.initChannels(stateChannel, creditNotificationChannel)
            // Any state other than connected goes straight to bleFailed, with none of the later
            // steps run.
            if (bleSessionManager.connect(vm.bleAddress).newState != BluetoothProfile.STATE_CONNECTED) return@launch bleFailed()
            bleSessionManager.bleConnected = true
            SmartVendingApplication.bleConnected = true
            // Each step runs only if the one before returned true; the first false disconnects and
            // falls back as a failed connect does.
            if (!bleSessionManager.discoverServices() || !bleSessionManager.subscribeToCreditNotification() ||
                !bleSessionManager.writeWelcomeCharacteristic(vm, mode)
            ) {
                bleSessionManager.disconnectGattServer()
                return@launch bleFailed()
            }
            statusText.value = R.string.vm_connection_connected
            creditText.value = UserDAO.getCurrentLocalCredit().toFormattedAmount()
            // A child of the session coroutine, so it runs alongside the wait on stateChannel
            // below; the for loop ends only once creditNotificationChannel is closed and its
            // buffer drained.
            val notifications = launch {
                for (notification in creditNotificationChannel) {
                    val result = bleSessionManager.processCreditNotificationSuspend(notification, vm, mode)
                    // Every notification is acknowledged, success or not, before the next one is
                    // read; the credit text is then refreshed from the local store.
                    bleSessionManager.writeAckCharacteristic(result is CreditNotificationResult.Success, notification, result.transactionType, vm, mode)
                    creditText.value = UserDAO.getCurrentLocalCredit().toFormattedAmount()
                    // Only the two error results carry a message to show; any other result shows
                    // nothing.
                    when (result) {
                        is CreditNotificationResult.Error -> result.lastOperationError
                        is CreditNotificationResult.ErrorWelfareCreditInsufficientAmount -> result.lastOperationError
                        else -> null
                    }?.let { showSimpleAlert(R.string.notice_dialog_title, it.message) }
                }
            }
            // the first change of the link's state is its end
            stateChannel.receive()
            // Closing instead of cancelling lets notifications already buffered still be processed
            // and acknowledged; join waits for them, so the purchase list is fetched after the
            // last one.
            creditNotificationChannel.close()
            notifications.join()
            end(vm, mode)
        }
    }

    /** The user ends the session: the link is closed, which ends it as the machine would. */
    fun disconnectClicked() {
        bleSessionManager.disconnectGattServer()
        // Only the arrival of a value matters to the wait in initialize, not its contents.
        // Repeated clicks leave extra values in the buffer, unread.
        stateChannel.trySend(BluetoothResult.ConnectionState(0, BluetoothProfile.STATE_DISCONNECTED))
    }

    private fun bleFailed() {
        // A null flag counts as unsupported: then a generic alert is shown, and the screen closes
        // from the alert's callback.
        if (ConnectionUtils.isQrCodeConnectionSupported == true) {
            ConnectionUtils.bleConnectionKo = true
            qrConnectionNavigation.value = Event(Unit)
        } else showGenericErrorAlert { closeNavigation.postValue(Event(Unit)) }
    }

    private suspend fun end(vm: VendingMachine, mode: VmMode) {
        bleSessionManager.disconnectGattServer()
        showLoading.value = Event(true)
        // The result of ending the session is not checked; the purchase list is requested either
        // way.
        wrapApiCall { repository.endConnection(vm) }
        val result = wrapApiCall { repository.getPurchaseList(vm, scanQrUtils.getVmModeForPurchasesListForBleKo()) }
        showLoading.value = Event(false)
        val purchases = (result as? ResultWrapper.Success)?.response
        // A failed call, a missing response or an empty list all close the screen without a
        // receipt.
        if (purchases == null || purchases.purchasesList.isEmpty()) {
            closeNavigation.value = Event(Unit)
            return
        }
        // Each purchase becomes one receipt line, keeping both the formatted amount for display
        // and the raw amount, plus the session's transaction id; two purchases give two lines.
        val items = purchases.purchasesList.map {
            ReceiptItem.Remote(it.productDes, it.productAmount.toFormattedAmount(), it.productTaken, it.productImageUrl,
                it.productTagId, it.productAmount, purchases.transactionId)
        }
        // A BLE session has no info message and is not a fridge receipt; the totals, support
        // fields and transaction data come from the purchase list response.
        receiptNavigation.value = Event(
            ReceiptModel(vm.title, vm.nameToShow, vm.bleAddress, vm.sessionToken, mode, null, items, purchases.totalAmount,
                purchases.remainingAmount, purchases.supportRequestsEnabled, purchases.receiptRequestUrl, false, vm.icon,
                vm.logoUrl, purchases.transactionTime, purchases.transactionId)
        )
    }
}
