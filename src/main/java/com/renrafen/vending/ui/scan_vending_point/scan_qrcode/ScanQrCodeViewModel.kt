package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import android.bluetooth.BluetoothAdapter
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.common.Barcode
import com.renrafen.vending.manager.LocationManager
import com.renrafen.vending.manager.PermissionManager
import com.renrafen.vending.manager.StoreManager
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.repository.QrCodeRepository
import com.renrafen.vending.ui.alt_fridge.AltFridgeUtils.AltFridgeUtil
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.micro_market.new_mk_models.ServiceDataModel
import com.renrafen.vending.ui.pagopa_payment.models.PagoPaPaymentModel
import com.renrafen.vending.ui.qrcode_payment_confirmation.TotemPaymentModel
import com.renrafen.vending.ui.utils.Event
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class ScanQrCodeViewModel @Inject constructor(
    private val bluetoothAdapter: BluetoothAdapter?,
    private val permissionManager: PermissionManager,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val mainExecutor: Executor,
    private val locationManager: LocationManager,
    private val qrCodeRepository: QrCodeRepository,
    private val storeManager: StoreManager,
    private val qrConnectionUtil: ScanQrCodeUtils,
    private val pagoPaData: PagoPaPaymentModel,
    private val totemPaymentModel: TotemPaymentModel,
    private val altFridgeUtil : AltFridgeUtil,
    private val connectionRepository: ConnectionRepository
) : BaseViewModel() {

    private var checkServiceErrorNum: Int = 0
    private var processing: Boolean = false
    var shouldReturn: Boolean = false
    var walletSavedBrand: String = ""

    /**
     * Checks run in order: camera, then location, then nearby devices. The first missing
     * permission posts one request and stops, so the caller must call this again after each grant
     * before the camera provider is loaded.
     */
    fun initialize() {
        if (!hasCameraPermission()) return
        if (!hasGpsPermission()) return
        if (!hasNearDevicesPermission()) return
        // The listener runs on mainExecutor once the future has completed, so get() returns at
        // once. A failure is only printed and leaves cameraProviderLiveData unset.
        cameraProviderFuture.addListener({
            try {
                cameraProviderLiveData.postValue(cameraProviderFuture.get())
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }, mainExecutor)
    }

    private fun hasGpsPermission() : Boolean {
        return if (!permissionManager.checkPermissionState("android.permission.ACCESS_FINE_LOCATION")) {
            checkPermission.postValue(Event("android.permission.ACCESS_FINE_LOCATION"))
            false
        } else true
    }

    private fun hasNearDevicesPermission() : Boolean {
        // BLUETOOTH_SCAN is only requested from API 31 up. On older versions this check always
        // passes.
        if (!permissionManager.checkPermissionState("android.permission.BLUETOOTH_SCAN") && Build.VERSION.SDK_INT >= 31) {
            checkPermission.postValue(Event("android.permission.BLUETOOTH_SCAN"))
            return false
        } else return true
    }

    private fun hasCameraPermission() : Boolean {
        return if (!permissionManager.checkPermissionState("android.permission.CAMERA")) {
            checkPermission.postValue(Event("android.permission.CAMERA"))
            false
        } else true
    }

    /**
     * An unlimited buffer means sending a permission here never suspends and no rationale is
     * dropped.
     */
    val permissionRationaleChannel = Channel<String>(Channel.UNLIMITED)
    /**
     * Capacity 0 makes this a rendezvous channel. A sender waits, or trySend fails, unless the
     * collector is ready, so scanned frames are never queued up behind one being handled.
     */
    val barcodeChannel = Channel<Barcode>(0)

    val reportsNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val cameraProviderLiveData: MutableLiveData<ProcessCameraProvider> by lazy { MutableLiveData() }
    val closeVisible: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val scanBoxVisible: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val overlayBoxVisible: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val loadingVisible: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val acceptWalletNavigation: MutableLiveData<Event<String>> by lazy { MutableLiveData() }
    val acceptPrivacyNavigation: MutableLiveData<Pair<Barcode, String>> by lazy { MutableLiveData() }
    val unlockFridgeNavigation: MutableLiveData<Event<VendingMachine>> by lazy { MutableLiveData() }
    val connectBleNavigation: MutableLiveData<Event<VendingMachine>> by lazy { MutableLiveData() }
    val unlockMicroMarketNavigation: MutableLiveData<Event<Pair<String, String>>> by lazy { MutableLiveData() }
    val cartNavigation: MutableLiveData<Event<ServiceDataModel>> by lazy { MutableLiveData() }
    val closeNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val bluetoothSettingsRequest: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val locationSettingsRequest: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val checkPermission: MutableLiveData<Event<String>> by lazy { MutableLiveData() }
    val appSettingsNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val goToSection: MutableLiveData<String> by lazy { MutableLiveData() }
    val callRechargeActivity : MutableLiveData<Event<Unit>>  by lazy {MutableLiveData()}
    val callPaymentConfirmationActivity: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val amountToPay: MutableLiveData<Double> by lazy { MutableLiveData() }
    val noConnectionForScan: MutableLiveData<Pair<() -> Unit, () -> Unit>> by lazy { MutableLiveData() }
    val navigateToQrCodeConnection: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val errorDialog: MutableLiveData<Event<AlertDialog>> by lazy { MutableLiveData() }
    val pagoPaQrCodeScanned: MutableLiveData<Event<Boolean>> by lazy { MutableLiveData() }
    val pagoPaFormatError: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val successAnimation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val goToAltFridge: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val showSuccessAlert: MutableLiveData<Event<String>> by lazy { MutableLiveData() }

    // Runs after the channels and live data above are set up
    init {
        viewModelScope.launch {
            barcodeChannel.receiveAsFlow().collect { barcode ->
                if (shouldReturn) return@collect
                // The flag is set before handleQrCode and never cleared in this collector. Every
                // later barcode is dropped until processing is reset to false.
                if (processing) return@collect
                processing = true
                handleQrCode(barcode)
            }
        }
        viewModelScope.launch {
            permissionRationaleChannel.receiveAsFlow().collect { permission ->
                if (permission == "android.permission.ACCESS_FINE_LOCATION" && Build.VERSION.SDK_INT < 31) {
                    locationSettingsRequest.postValue(Event(Unit))
                }
                if (permission == "android.permission.BLUETOOTH_SCAN") bluetoothSettingsRequest.postValue(Event(Unit))
                // Posted for every permission, including after a location or Bluetooth settings
                // request.
                appSettingsNavigation.postValue(Event(Unit))
            }
        }
    }

    /**
     * Clears every field of the manual connection state, so a following scan cannot reuse a
     * previous response, address, name, type or code.
     */
    fun resetManualConnectionModel() {
        qrConnectionUtil.startConnectionResponse = null
        qrConnectionUtil.bleAddress = null
        qrConnectionUtil.bleName = null
        qrConnectionUtil.connectionType = null
        qrConnectionUtil.scannedQrCode = null
    }

    private fun closeNavigation() {
        closeNavigation.postValue(Event(Unit))
    }

    companion object {
        private const val PAGOPA = "PAGOPA"
        private const val OF = "OF"
        private const val OFFICE_ASSOCIATE = "OFFICE_ASSOCIATE"
        private const val PAYAP_FRIDGE = "PAYAP_FRIDGE"
        private const val PAYAP_FRIDGE_LINK_ID = "|{\"d\":\""
        private const val OPERATOR_TRANSACTION = "OPERATOR_TRANSACTION"

        private const val TAG = "ScanVendingPoint"
    }
}
