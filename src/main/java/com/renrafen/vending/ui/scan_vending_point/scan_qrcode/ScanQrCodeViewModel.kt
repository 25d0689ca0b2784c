package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import android.bluetooth.BluetoothAdapter
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.common.Barcode
import com.renrafen.vending.R
import com.renrafen.vending.manager.LocationManager
import com.renrafen.vending.manager.PermissionManager
import com.renrafen.vending.manager.StoreManager
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.repository.QrCodeRepository
import com.renrafen.vending.ui.alt_fridge.AltFridgeUtils.AltFridgeUtil
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.micro_market.new_mk_models.ServiceDataModel
import com.renrafen.vending.ui.pagopa_payment.models.NavigationCodes
import com.renrafen.vending.ui.pagopa_payment.models.PagoPaPaymentModel
import com.renrafen.vending.ui.qrcode_payment_confirmation.TotemPaymentModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.VmUtil
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.VerifyQrCodeResponse
import dagger.hilt.android.lifecycle.HiltViewModel
import io.realm.Realm
import java.math.BigDecimal
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import javax.inject.Inject
import kotlin.io.use
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Hilt injects every collaborator. bluetoothAdapter is nullable, and the BLE path handles a null
 * adapter the same way as a disabled one, by showing the enable-Bluetooth alert. pagoPaData,
 * totemPaymentModel, altFridgeUtil and qrConnectionUtil are mutable holders that this class fills
 * with scan results; it also reads the caller from qrConnectionUtil.iscalledFrom to decide which
 * codes are allowed.
 */
@HiltViewModel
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

    /**
     * Its parity picks the alert after a failed verification. barcodeScanned increments it before
     * each callVerifyQrCode, and any ok result sets it back to 0. Two failures in a row give 1,
     * which is odd and shows the Retry alert that resets the scan, then 2, which is even and shows
     * the Back alert that leads to HOME; a third failure gives 3 and the Retry alert again.
     */
    private var checkServiceErrorNum = 0 // verifyQrCode calls since the last "ok" result
    /**
     * Keeps two scans from being handled at once. barcodeScanned sets it and returns early when it
     * is already set, unless retry is true. The channel collector drops barcodes while it is set,
     * and backPressed and closeClicked do nothing. resetViewScan is the only place in this class
     * that clears it.
     */
    private var processing = false
    /**
     * Branches that have already posted a navigation or an alert set this, so the default
     * QrConnection navigation is skipped. It is reset to false at the start of each barcodeScanned
     * call and for each collected barcode.
     */
    var shouldReturn: Boolean = false
    /**
     * Brand of the last wallet saved by getWallet or fetchWallet; it stays null until one of them
     * succeeds.
     */
    var walletSavedBrand: String? = null

    /**
     * The checks run in the order camera, fine location, Bluetooth scan. The first missing
     * permission posts its checkPermission event and ends the call, so cameraProviderLiveData is
     * only published by a later call made once all three are granted.
     */
    fun initialize() {
        if (!hasCameraPermission()) return
        if (!hasGpsPermission()) return
        if (!hasNearDevicesPermission()) return
        // The listener runs on mainExecutor after the future completes, so get() returns at once
        // instead of blocking. A failed future is only printed, and cameraProviderLiveData is then
        // left without a value.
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

    /**
     * Returns true when fine location is granted. Otherwise it posts a checkPermission event
     * naming the permission and returns false, leaving the actual request to whoever observes
     * checkPermission.
     */
    private fun hasGpsPermission() : Boolean {
        return if (!permissionManager.checkPermissionState("android.permission.ACCESS_FINE_LOCATION")) {
            checkPermission.postValue(Event("android.permission.ACCESS_FINE_LOCATION"))
            false
        } else true
    }

    private fun hasNearDevicesPermission() : Boolean {
        // The check can only fail on API 31 or newer. On older releases the condition is false, so
        // the method returns true whatever checkPermissionState reports.
        if (!permissionManager.checkPermissionState("android.permission.BLUETOOTH_SCAN") && Build.VERSION.SDK_INT >= 31) {
            checkPermission.postValue(Event("android.permission.BLUETOOTH_SCAN"))
            return false
        } else return true
    }

    /**
     * Same pattern for the camera: a missing grant posts the permission name and returns false.
     */
    private fun hasCameraPermission() : Boolean {
        return if (!permissionManager.checkPermissionState("android.permission.CAMERA")) {
            checkPermission.postValue(Event("android.permission.CAMERA"))
            false
        } else true
    }

    /**
     * The unlimited buffer means senders never suspend, and the collector in init handles each
     * queued permission name in arrival order.
     */
    val permissionRationaleChannel = Channel<String>(Channel.UNLIMITED)
    /**
     * Capacity 0 makes this a rendezvous channel: a send completes only when the collector takes
     * the barcode, and the collector asks for the next one only after the previous one has been
     * handled or dropped.
     */
    val barcodeChannel = Channel<Barcode>(0)

    /**
     * Each holder is created lazily on first access. The Event-wrapped ones carry navigation and
     * dialog requests, and the Boolean ones carry the visibility of the scan UI parts.
     */
    val reportsNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val cameraProviderLiveData: MutableLiveData<ProcessCameraProvider> by lazy { MutableLiveData() }
    val closeVisible: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val scanBoxVisible: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val overlayBoxVisible: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val loadingVisible: MutableLiveData<Boolean> by lazy { MutableLiveData() }
    val acceptWalletNavigation: MutableLiveData<Event<String>> by lazy { MutableLiveData() }
    /**
     * Holds the scanned barcode together with the wallet brand whose privacy terms still need
     * acceptance. Unlike most navigation fields here, it is not wrapped in Event.
     */
    val acceptPrivacyNavigation: MutableLiveData<Pair<Barcode, String>> by lazy { MutableLiveData() }
    val unlockFridgeNavigation: MutableLiveData<Event<VendingMachine>> by lazy { MutableLiveData() }
    val connectBleNavigation: MutableLiveData<Event<VendingMachine>> by lazy { MutableLiveData() }
    /**
     * The first value is the raw device code, and the second is the MAC address from
     * FormatUtil.ble2MACAddress, which may be null.
     */
    val unlockMicroMarketNavigation: MutableLiveData<Event<Pair<String, String?>>> by lazy { MutableLiveData() }
    val cartNavigation: MutableLiveData<Event<ServiceDataModel>> by lazy { MutableLiveData() }
    val closeNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val bluetoothSettingsRequest: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val locationSettingsRequest: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val checkPermission: MutableLiveData<Event<String>> by lazy { MutableLiveData() }
    val appSettingsNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    /**
     * Receives section names; this class posts HOME from the Back alert after a failed
     * verification and ADDITIONAL_SERVICE for welfare services.
     */
    val goToSection: MutableLiveData<String> by lazy { MutableLiveData() }
    val callRechargeActivity : MutableLiveData<Event<Unit>>  by lazy {MutableLiveData()}
    val callPaymentConfirmationActivity: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    /**
     * Set from the paymentAmount of a verification response just before the insufficient-credit
     * alert or the payment confirmation request is posted.
     */
    val amountToPay: MutableLiveData<Double> by lazy { MutableLiveData() }
    /**
     * The first lambda does nothing. The second relaunches barcodeScanned with retry set, which
     * lets the rerun pass the processing guard still set by the first attempt.
     */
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
            // Each barcode first clears shouldReturn. While processing is set the barcode is
            // dropped; otherwise processing is set here before handleQrCode runs, so barcodes sent
            // in the meantime wait at the rendezvous and are dropped on arrival unless the scan
            // was reset.
            barcodeChannel.receiveAsFlow().collect { barcode ->
                shouldReturn = false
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
                // Posted for every permission name received, after any settings request above.
                appSettingsNavigation.postValue(Event(Unit))
            }
        }
    }

    /** A barcode the collector let through: handled as a rescan, since processing is already set. */
    private suspend fun handleQrCode(barcode: Barcode) = BarcodeRescanAction(this, barcode)()

    /**
     * Clears the connection state held in qrConnectionUtil, including the scannedQrCode set before
     * navigateToQrCodeConnection is posted, so a later scan does not reuse a previous code, BLE
     * address or response.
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

    /**
     * Gestione dell'evento di scan: capire che stiamo scansionando,
     * in base a cosa abbiamo scansionato andare nella navigazione corretta
     * @param barcode
     * @param retry
     */
    suspend fun barcodeScanned(barcode: Barcode, retry: Boolean) {
        // Cleared first, so a shouldReturn left by an earlier scan cannot end this one early.
        shouldReturn = false
        Log.d("ScanVendingPoint", "BarcodeFound: " + barcode.rawValue + ", alreadyProcessing: " + processing)
        //exit if method already invoked and not for a retry
        if (!retry && processing) return
        // From here on the scan counts as in progress until resetViewScan runs. The overlay is
        // shown and the close button hidden, and backPressed and closeClicked are ignored because
        // processing is set.
        processing = true
        overlayBoxVisible.postValue(true)
        closeVisible.postValue(false)
        //if the scanned qr code is bluetooth
        if (checkIfIsQrCodeConnection(barcode.rawValue!!) &&
            qrConnectionUtil.iscalledFrom == "HOME" &&
            pagoPaData.fromPagoPaActivity != true
        ) {
            // Reached only for codes that contain connectionUrl or carry the CN prefix, scanned
            // with iscalledFrom set to HOME and outside the pagoPA flow. checkIsUrl replaces a web
            // link with its decoded connectionUrl parameter, and both the brand and the BLE
            // address are then read from that value.
            val url = checkIsUrl(barcode.rawValue!!)
            val tmpBrand = FormatUtil.getBrandFromServicesBarcode(url)

            // The user's wallets are searched by local name prefix. On a match the redirect and
            // privacy checks run; otherwise the wallet is fetched from the server, provided the
            // brand passes the BLE regex.
            Realm.getDefaultInstance().use { realm ->
                var walletFound = false
                // The loop covers the whole list without breaking; walletFound ends up true if any
                // wallet's walletLocalNamePrefix equals tmpBrand, and a null tmpBrand matches only
                // a wallet whose prefix is also null.
                for (wallet in RealmManager.getWalletListByUser(
                    realm,
                    UserDAO.getLoggedUserId()!!
                )) {
                    if (wallet.walletLocalNamePrefix == tmpBrand) {
                        walletFound = true
                    }
                }
                val bleAddress = FormatUtil.getBleAddressFromQr(url)
                // Saved before the branch, so the BLE address is stored under BLE_NAME_FOR_PP
                // whether or not the wallet is already linked.
                SharedPreferenceManager.get().save(
                    "BLE_NAME_FOR_PP",
                    bleAddress
                )
                if (!walletFound) {
                    //wallet is not linked. try to fetch it
                    //check on local regex
                    val bleRegexws = BleConnectionRegex.value
                    val bleRegex = bleRegexws
                        ?: SharedPreferenceManager.get()
                            .getString("LAST_MULTI_WALLET_REGEX", "")
                    val canScan: Boolean =
                        MultiWalletManager.checkDeviceNameWithRegex(null, tmpBrand, bleRegex)
                    // fetchWallet runs its callback before it returns, except with no network,
                    // where it only posts a retry alert. Success or failure is therefore settled
                    // within this call, and on success the follow-up runs in a new coroutine on
                    // viewModelScope.
                    if (canScan) {
                        //brand is compatible with local regex. Can try to fetch wallet
                        fetchWallet(null, bleAddress, tmpBrand) { success: Boolean, wallet ->
                            if (success) {
                                viewModelScope.launch {
                                    // Redirect, privacy and wallet switch for the fetched wallet;
                                    // then the QrConnection flow, unless one of them took over.
                                    BarcodeScannedWalletAction(wallet, this@ScanQrCodeViewModel, bleAddress, tmpBrand)()
                                    if (!shouldReturn) {
                                        // Stores the unwrapped URL, not the raw barcode, as the
                                        // code the connection flow uses.
                                        qrConnectionUtil.scannedQrCode = url
                                        navigateToQrCodeConnection.postValue(Event(Unit))
                                    }
                                }
                            } else {
                                //wrong app for the wallet
                                alertDialog.postValue(
                                    Event(
                                        Alert.Fullscreen(
                                            R.string.generic_something_went_wrong_error,
                                            R.string.wrong_app_error,
                                            R.string.go_to_store,
                                            {
                                                // Go to store clears processing first, so scanning
                                                // can resume when the user comes back to this
                                                // screen.
                                                this@ScanQrCodeViewModel.resetViewScan()
                                                storeManager.openStore()
                                            },
                                            R.string.generic_close, {
                                                // Close leaves the screen and does not reset the
                                                // scan state.
                                                closeNavigation.postValue(
                                                    Event(
                                                        Unit
                                                    )
                                                )
                                            }
                                        )
                                    )
                                )
                            }
                        }
                        // The fetch's callback goes on from here, once the wallet is fetched.
                        return
                    } else {
                        //local regex does not include ble string.
                        alertDialog.postValue(
                            Event(
                                Alert.Fullscreen(
                                    R.string.generic_something_went_wrong_error,
                                    R.string.wrong_app_error,
                                    R.string.go_to_store,
                                    {
                                        this@ScanQrCodeViewModel.resetViewScan()
                                        storeManager.openStore()
                                    },
                                    R.string.generic_close,
                                    {
                                        closeNavigation.postValue(
                                            Event(
                                                Unit
                                            )
                                        )
                                    }
                                )
                            )
                        )
                        // This return leaves barcodeScanned, and use still closes the Realm.
                        return
                    }
                } else {
                    //wallet is already linked. Can check for Vending if redirect is possible
                    Realm.getDefaultInstance().use { brandRealm ->
                        val brandToUse =
                            RealmManager.getWalletBrandFromPrefix(tmpBrand ?: "", brandRealm)
                        // checkVm runs only when redirect is enabled for the brand. It returns
                        // true only after it has itself posted acceptWalletNavigation or
                        // navigateToQrCodeConnection, and this method must then not navigate
                        // again.
                        val vmFound: Boolean =
                            if (RealmManager.getRedirectBrandEnabled(brandRealm, brandToUse ?: "")) {
                                checkVm(brandToUse ?: "", FormatUtil.getBleAddressFromQr(url))
                            } else {
                                false
                            }
                        if (!vmFound) {
                            //continue without redirect for vending
                            if (brandToUse != null) {
                                // Switches the current wallet only when one is set and differs
                                // from brandToUse. With no current wallet, or the same brand,
                                // nothing is saved. For example, current brand A and scanned brand
                                // B switch to B with type VM_QR_CONNECTION_SCAN.
                                if (UserWalletDAO.getCurrentWalletBrand() != null &&
                                    UserWalletDAO.getCurrentWalletBrand() != brandToUse
                                ) {
                                    MultiWalletManager.saveCurrentWalletWithUserId(
                                        brandToUse,
                                        UserDAO.getLoggedUserId(),
                                        SwitchWalletType.VM_QR_CONNECTION_SCAN
                                    )
                                }
                                // If the brand's privacy terms are not accepted, the user is sent
                                // to accept them, and the connection navigation below is skipped.
                                if (!isPrivacyLegalContentAccepted(brandToUse)) {
                                    acceptWalletNavigation.postValue(Event(brandToUse))
                                    shouldReturn = true
                                }
                            } else {
                                // When the prefix maps to no brand, the generic error is shown.
                                // shouldReturn is set, so the QrConnection navigation below is
                                // skipped.
                                handleGenericError()
                                shouldReturn = true
                            }
                        } else shouldReturn = true
                    }
                }
            }
            //in case of vending, do not go through here
            if (shouldReturn) return
            // The unwrapped URL becomes the code the QrConnection flow reads, as in the
            // fetched-wallet path above.
            qrConnectionUtil.scannedQrCode = url
            navigateToQrCodeConnection.postValue(Event(Unit)) // This starts the QrConnection flow
            return
        }
        // For codes that are not connection codes, isOurBarcode is true when the services brand
        // matches one of the user's wallets, when the code carries the data marker, or when it
        // parses as a pagoPA code.
        var isOurBarcode = isOurBrandCode(barcode.rawValue!!)
        if (!isOurBarcode) {
            val brand =
                FormatUtil.getBrandFromServicesBarcode(barcode.rawValue!!)
            // A non-empty brand from getBrandFromServicesBarcode points to a services code of a
            // brand not yet among the user's wallets, so that wallet is fetched by brand.
            if (brand != "") {
                //a generic qrcode that can be linked to a custom brand
                getWallet(brand, null) { success: Boolean ->
                    if (success) {
                        // getWallet calls this lambda before it returns, so the recheck against
                        // the newly saved wallet happens before the isOurBarcode test below. A
                        // failed fetch leaves isOurBarcode false, and the code then enters the BLE
                        // branch.
                        isOurBarcode = isOurBrandCode(barcode.rawValue!!)
                    }
                }
            } else {
                // With no brand, the raw value is tested as a BLE device name. On a match the name
                // is stored and the wallet is fetched by BLE name, and only a failed fetch posts
                // the wrong-app alert here. In either case execution continues into the BLE branch
                // below.
                val bleRegex = BleConnectionRegex.value
                    ?: SharedPreferenceManager.get()
                        .getString("LAST_MULTI_WALLET_REGEX", "")
                if (MultiWalletManager.checkDeviceNameWithRegex(barcode.rawValue, null, bleRegex)) {
                    SharedPreferenceManager.get().save("BLE_NAME_FOR_PP", barcode.rawValue!!)
                    getWallet(null, barcode.rawValue!!) { success: Boolean ->
                        if (!success) {
                            //wrong app for the wallet
                            alertDialog.postValue(
                                Event(
                                    Alert.Fullscreen(
                                        R.string.generic_something_went_wrong_error,
                                        R.string.wrong_app_error,
                                        R.string.go_to_store,
                                        {
                                            this@ScanQrCodeViewModel.resetViewScan()
                                            storeManager.openStore()
                                        },
                                        R.string.generic_close,
                                        {
                                            closeNavigation.postValue(
                                                Event(
                                                    Unit
                                                )
                                            )
                                        }
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
        //bluetooth connection code
        if (barcode.rawValue == null || !isOurBarcode) {
            // This branch handles codes that isOurBarcode did not recognise: they are treated as
            // BLE device names and must first pass VmUtil's name format check.
            if (!isQrCodeFormattedCorrectly(barcode.rawValue)) {
                showSimpleAlert(
                    R.string.generic_something_went_wrong_error,
                    R.string.qr_code_invalid
                ) { resetViewScan() }
                return
            }
            // BLE device codes are refused inside the pagoPA flow, and the alert's close button
            // resets the scan.
            if (pagoPaData.fromPagoPaActivity != null && pagoPaData.fromPagoPaActivity == true) {
                alertDialog.postValue(
                    Event(
                        Alert.Animated(
                            R.string.qr_code_not_recognized,
                            R.string.error_on_scan_qr,
                            R.raw.alert_dark,
                            R.string.generic_close,
                            { resetViewScan() }
                        )
                    )
                )
                return
            }
            val rawValue = barcode.rawValue!!
            // Both values are read from the raw code before the Realm lookup: the prefix to find a
            // linked wallet, and the brand for the privacy check further down.
            val walletBrandByDeviceName = MultiWalletManager.getWalletBrandByDeviceName(rawValue)
            val walletPrefix = FormatUtil.getWalletPrefix(rawValue)
            Realm.getDefaultInstance().use { realm ->
                var walletFound = false
                // Same search as in the connection branch, but matched against the prefix taken
                // from the device name.
                for (wallet in RealmManager.getWalletListByUser(
                    realm,
                    UserDAO.getLoggedUserId()!!
                )) {
                    if (wallet.walletLocalNamePrefix == walletPrefix) {
                        walletFound = true
                    }
                }
                // An unlinked wallet is fetched by BLE name when the name passes the regex. On
                // success barcodeScanned starts again with retry true, because processing is still
                // set and would otherwise stop the rerun.
                if (!walletFound) {
                    //wallet is not linked. try to fetch it
                    val bleRegex = BleConnectionRegex.value
                        ?: SharedPreferenceManager.get()
                            .getString("LAST_MULTI_WALLET_REGEX", "")
                    if (MultiWalletManager.checkDeviceNameWithRegex(barcode.rawValue, null, bleRegex)) {
                        SharedPreferenceManager.get().save("BLE_NAME_FOR_PP", barcode.rawValue!!)
                        getWallet(null, barcode.rawValue!!) { success: Boolean ->
                            if (success) {
                                viewModelScope.launch { barcodeScanned(barcode, true) }
                            } else {
                                //wrong app for the wallet
                                alertDialog.postValue(
                                    Event(
                                        Alert.Fullscreen(
                                            R.string.generic_something_went_wrong_error,
                                            R.string.wrong_app_error,
                                            R.string.go_to_store,
                                            {
                                                this@ScanQrCodeViewModel.resetViewScan()
                                                storeManager.openStore()
                                            },
                                            R.string.generic_close,
                                            {
                                                closeNavigation.postValue(
                                                    Event(
                                                        Unit
                                                    )
                                                )
                                            }
                                        )
                                    )
                                )
                            }
                        }
                    } else {
                        //local regex does not include ble string.
                        alertDialog.postValue(
                            Event(
                                Alert.Fullscreen(
                                    R.string.generic_something_went_wrong_error,
                                    R.string.wrong_app_error,
                                    R.string.go_to_store,
                                    {
                                        this@ScanQrCodeViewModel.resetViewScan()
                                        storeManager.openStore()
                                    },
                                    R.string.generic_close,
                                    {
                                        closeNavigation.postValue(
                                            Event(
                                                Unit
                                            )
                                        )
                                    }
                                )
                            )
                        )
                    }
                    // Every unlinked-wallet case ends the current call here; after a successful
                    // fetch, processing continues in the relaunched barcodeScanned.
                    return
                }
            }
            // The device must be known to the multi-wallet setup, be of type 0 to 8 and be online;
            // otherwise the alert offers a way to the reports section.
            if (!isBleConnectionCodeValid(barcode.rawValue!!)) {
                showAlertToOpenReport()
                return
            }
            // Privacy terms for the device's wallet brand must be accepted before any BLE
            // navigation.
            if (!isPrivacyLegalContentAccepted(walletBrandByDeviceName!!)) {
                acceptWalletNavigation.postValue(Event(walletBrandByDeviceName))
                return
            }
            // BLE navigation needs an adapter that exists and is switched on. A null or disabled
            // adapter falls through to the enable-Bluetooth alert at the end of this branch.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                // hasGpsPermission has already posted the permission request when it returns
                // false, so only the scan view is reset here.
                if (!hasGpsPermission()) {
                    resetViewScan()
                    return
                }
                // Location services must also be on. Enable posts a location settings request, and
                // both buttons reset the scan so it can be tried again.
                if (!locationManager.checkLocationSettingsEnabled()) {
                    alertDialog.postValue(
                        Event(
                            Alert.Animated(
                                R.string.notice_dialog_title,
                                R.string.gps_enable_request,
                                R.raw.alert_dark,
                                R.string.generic_enable,
                                {
                                    locationSettingsRequest.postValue(Event(Unit))
                                    resetViewScan()
                                },
                                R.string.generic_close,
                                { resetViewScan() }
                            )
                        )
                    )
                    return
                }
                val macAddress = FormatUtil.ble2MACAddress(rawValue)
                // The device type picks the screen: 8 opens fridge unlock, 7 opens the micro
                // market with the raw code and MAC address, and 0 to 6 open the BLE connection;
                // these are the types isBleConnectionCodeValid accepts. VmUtil builds the
                // VendingMachine from the MAC address and the raw code.
                when (FormatUtil.getTypeVM(rawValue)) {
                    8 -> unlockFridgeNavigation.postValue(
                        Event(VmUtil.parseVendingMachine(macAddress!!, rawValue))
                    )
                    7 -> unlockMicroMarketNavigation.postValue(Event(rawValue to macAddress))
                    0, 1, 2, 3, 4, 5, 6 -> connectBleNavigation.postValue(
                        Event(VmUtil.parseVendingMachine(macAddress!!, rawValue))
                    )
                    else -> return
                }
                return
            }
            // Reached when the adapter is null or disabled; Enable requests the Bluetooth settings
            // and resets the scan.
            alertDialog.postValue(
                Event(
                    Alert.Animated(
                        R.string.notice_dialog_title,
                        R.string.bluetooth_enable_request,
                        R.raw.alert_dark,
                        R.string.generic_enable,
                        {
                            bluetoothSettingsRequest.postValue(Event(Unit))
                            resetViewScan()
                        },
                        R.string.generic_close,
                        { resetViewScan() }
                    )
                )
            )
            return
        }
        // Everything below needs the server, so a missing connection stops here with a retry offer
        // that reruns the whole scan.
        if (!NetworkConnectionMonitor.isConnected()) {
            noConnectionForScan.postValue(
                Pair(
                    { },
                    { viewModelScope.launch { barcodeScanned(barcode, true) } })
            )
            return
        }

        //First, we do a recovery call
        val recover = qrCodeRepository.recoveryTransactions()
        // recoveryTransactions runs before any verification. A false result shows the generic
        // error, whose only action closes the screen.
        if (!recover) {
            showGenericErrorFullScreen { closeNavigation.postValue(Event(Unit)) }
            return
        }
        // The prefix chooses the verification variant and the operator-transaction path;
        // brandServices decides which wallet must exist.
        val prefix = FormatUtil.getPrefixFromBarcode(barcode.rawValue)
        val brandServices = FormatUtil.getBrandFromServicesBarcode(barcode.rawValue)

        // Codes of any brand other than PAGOPA or PAYAP_FRIDGE need a wallet with exactly that
        // walletBrand. If its privacy terms are accepted it becomes the current wallet; otherwise
        // the barcode and brand go to the privacy screen and verification waits.
        if (brandServices != "PAGOPA" && brandServices != "PAYAP_FRIDGE") {
            Realm.getDefaultInstance().use { realm ->
                var walletFound = false
                for (wallet in RealmManager.getWalletListByUser(
                    realm,
                    UserDAO.getLoggedUserId()!!
                )) {
                    if (wallet.walletBrand == brandServices) {
                        walletFound = true
                    }
                }
                if (walletFound) {
                    if (!isPrivacyLegalContentAccepted(brandServices!!)) {
                        acceptPrivacyNavigation.postValue(Pair(barcode, brandServices))
                        return
                    }
                    // Saved before verification, because callVerifyQrCode sends the brand of
                    // whichever wallet is current when it runs.
                    MultiWalletManager.saveCurrentWalletWithUserId(
                        brandServices,
                        UserDAO.getUserId(),
                        false,
                        SwitchWalletType.USER_CHANGE_WALLET,
                        null,
                        false
                    )
                } else {
                    //wrong app for the wallet
                    alertDialog.postValue(
                        Event(
                            Alert.Fullscreen(
                                R.string.generic_something_went_wrong_error,
                                R.string.wrong_app_error,
                                R.string.go_to_store,
                                {
                                    this@ScanQrCodeViewModel.resetViewScan()
                                    storeManager.openStore()
                                },
                                R.string.generic_close,
                                {
                                    closeNavigation.postValue(
                                        Event(
                                            Unit
                                        )
                                    )
                                }
                            )
                        )
                    )
                    return
                }
            }
        }
        // PAGOPA and PAYAP_FRIDGE codes skip the wallet match above, but a current wallet must
        // still exist, since the verification sends its brand.
        if (UserWalletDAO.getCurrentWalletBrand() == null &&
            (brandServices == "PAGOPA" || brandServices == "PAYAP_FRIDGE")
        ) {
            showSimpleAlert(
                R.string.generic_something_went_wrong_error,
                R.string.ppa_no_wallet_error
            ) { resetViewScan() }
            return
        }
        // Outside the pagoPA flow, OT codes go to the operator-transaction handler and other codes
        // to the general service handler, and some combinations of caller and brand are refused.
        if (pagoPaData.fromPagoPaActivity != true) {
            if (FormatUtil.getPrefixFromBarcode(barcode.rawValue).equals("OT")) {
                // Operator transactions are accepted only when the scan was started from HOME or
                // PAY_WITH_QR.
                if (qrConnectionUtil.iscalledFrom != "HOME" &&
                    qrConnectionUtil.iscalledFrom != "PAY_WITH_QR"
                ) {
                    showSimpleAlert(
                        R.string.generic_something_went_wrong_error,
                        R.string.qr_code_invalid
                    ) { resetViewScan() }
                    return
                }
                checkServiceErrorNum++ // Adding a checkService error
                loadingVisible.postValue(true)
                // The wrapper, success or failure, goes whole to handleOperatorTransactionResult,
                // which hides the loader itself.
                val wrapper = callVerifyQrCode(barcode, prefix!!)
                handleOperatorTransactionResult(wrapper)
                return
            }
            // Verification goes ahead unless the caller is PAY_WITH_QR, or the caller is WELFARE
            // and the brand is PAYAP_FRIDGE or PAGOPA. For example, HOME with PAGOPA is verified,
            // WELFARE with PAGOPA gets the invalid-code alert, and PAY_WITH_QR with any non-OT
            // code is refused.
            if (qrConnectionUtil.iscalledFrom != "PAY_WITH_QR" &&
                (qrConnectionUtil.iscalledFrom != "WELFARE" ||
                    brandServices != "PAYAP_FRIDGE" && brandServices != "PAGOPA")
            ) {
                checkServiceErrorNum++ // Adding a checkService error
                loadingVisible.postValue(true)
                val wrapper = callVerifyQrCode(barcode, prefix!!)
                handleServiceResult(barcode, wrapper)
                return
            }
            showSimpleAlert(
                R.string.generic_something_went_wrong_error,
                R.string.qr_code_invalid
            ) { resetViewScan() }
            return
        }
        // Inside the pagoPA flow only codes whose pagoPA prefix reads PAGOPA are verified, and the
        // response is handled inline below instead of by a handler.
        if (!checkIfIsQrCodePagoPa(barcode.rawValue)) {
            showSimpleAlert(
                R.string.generic_something_went_wrong_error,
                R.string.qr_code_invalid
            ) { resetViewScan() }
            return
        }
        checkServiceErrorNum++ // Adding a checkService error
        loadingVisible.postValue(true)
        val wrapper = callVerifyQrCode(barcode, prefix!!)
        // The loader is hidden before branching, so every outcome below starts with it gone.
        loadingVisible.postValue(false)
        when (wrapper) {
            is ResultWrapper.Success<*> -> {
                val response = wrapper.response as VerifyQrCodeResponse
                val result = response.result
                val message = response.message
                val serviceType = response.serviceType
                val paymentAmount = response.paymentAmount
                val serviceData = response.serviceData
                if (serviceData != null) {
                    qrCodeRepository.parseServiceData(serviceData)
                }
                if (result == "ok") {
                    checkServiceErrorNum = 0
                    // A pagoPA result needs the current wallet to list a PAGOPA service priority
                    // item. Response fields are copied into pagoPaData only when present, so
                    // earlier values survive a missing field, and canAccessPagoPa is posted for
                    // the view.
                    if (serviceType == "PAGOPA") {
                        Realm.getDefaultInstance().use { realm ->
                            if (UserWalletDAO.getCurrentWallet(realm).walletServicePriorityItems != null &&
                                UserWalletDAO.getCurrentWallet(realm).walletServicePriorityItems
                                    ?.any { it.serviceType == "PAGOPA" } == true
                            ) {
                                if (response.fiscalCode != null) {
                                    pagoPaData.fiscalCode = response.fiscalCode
                                }
                                if (response.noticeNumber != null) {
                                    pagoPaData.warningCode = response.noticeNumber
                                }
                                if (response.privacy != null) {
                                    pagoPaData.termsUrl = response.privacy
                                }
                                pagoPaQrCodeScanned.postValue(Event(pagoPaData.canAccessPagoPa))
                                return
                            }
                            showSimpleAlert(
                                R.string.generic_something_went_wrong_error,
                                R.string.ppa_service_unavailable_error
                            ) { resetViewScan() }
                            return
                        }
                    }
                    // An ok result of any other service type just closes the screen.
                    closeNavigation.postValue(Event(Unit))
                } else {
                    // ko shows the server message with a Retry button, which resets the scan, and
                    // a Close button.
                    if (result == "ko") {
                        alertDialog.postValue(
                            Event(
                                Alert.FullscreenWithMessage(
                                    R.string.generic_something_went_wrong_error,
                                    message.toString(),
                                    R.string.qrcode_button_retry,
                                    { resetViewScan() },
                                    R.string.generic_close,
                                    { closeNavigation.postValue(Event(Unit)) }
                                )
                            )
                        )
                        return
                    }
                    // Insufficient credit posts the required amount first, then offers a recharge
                    // or closing.
                    if (result == "INSUFFICIENT_CREDIT") {
                        amountToPay.postValue(paymentAmount)
                        alertDialog.postValue(
                            Event(
                                Alert.FullscreenWithMessage(
                                    R.string.interactive_notification_error_title_negative_credit,
                                    message.toString(),
                                    R.string.credit_recharge,
                                    { callRechargeActivity.postValue(Event(Unit)) },
                                    R.string.generic_close,
                                    { closeNavigation.postValue(Event(Unit)) }
                                )
                            )
                        )
                        return
                    }
                    // Every other failure except PAGOPA_ERROR alternates by counter parity between
                    // a Retry alert and a Back alert; PAGOPA_ERROR posts pagoPaFormatError
                    // instead.
                    if (result != "PAGOPA_ERROR") {
                        if (checkServiceErrorNum % 2 == 1) {
                            alertDialog.postValue(
                                Event(
                                    Alert.FullscreenWithMessage(
                                        R.string.proceed_with_additional_service_error,
                                        message.toString(),
                                        R.string.retry,
                                        { resetViewScan() }
                                    )
                                )
                            )
                            return
                        }
                        alertDialog.postValue(
                            Event(
                                Alert.FullscreenWithMessage(
                                    R.string.proceed_with_additional_service_error,
                                    message.toString(),
                                    R.string.back,
                                    {
                                        overlayBoxVisible.postValue(false)
                                        loadingVisible.postValue(false)
                                        closeVisible.postValue(true)
                                        // Back leaves processing set while asking for HOME, so
                                        // further barcodes from the collector, backPressed and
                                        // closeClicked are all ignored until resetViewScan runs.
                                        processing = true
                                        goToSection.postValue("HOME")
                                    }
                                )
                            )
                        )
                        return
                    }
                    pagoPaFormatError.postValue(Event(Unit))
                }
            }
            is ResultWrapper.Error -> handleGenericError()
            else -> handleGenericError()
        }
    }

    /**
     * Handles the verification result of an OT code. Any non-success wrapper shows the generic
     * error. A non-ok result picks between the ko, insufficient-credit and parity-based alerts, as
     * in barcodeScanned. An ok result resets the counter; for any service type other than
     * OPERATOR_TRANSACTION it closes the screen, and otherwise it updates the local credit and
     * shows the server message as a success.
     */
    private suspend fun handleOperatorTransactionResult(wrapper: ResultWrapper<*>) {
        loadingVisible.postValue(false)
        if (wrapper !is ResultWrapper.Success<*>) {
            if (wrapper is ResultWrapper.Error) {
                handleGenericError()
                return
            }
            handleGenericError()
            return
        }
        // The cast relies on the success payload being the VerifyQrCodeResponse that
        // callVerifyQrCode's return type declares.
        val response = wrapper.response as VerifyQrCodeResponse
        val result = response.result
        val message = response.message
        val serviceType = response.serviceType
        val paymentAmount = response.paymentAmount
        val serviceData = response.serviceData
        if (serviceData != null) {
            qrCodeRepository.parseServiceData(serviceData)
        }
        if (result != "ok") {
            if (result == "ko") {
                alertDialog.postValue(
                    Event(
                        Alert.FullscreenWithMessage(
                            R.string.generic_something_went_wrong_error,
                            message.toString(),
                            R.string.qrcode_button_retry,
                            { resetViewScan() },
                            R.string.generic_close,
                            { closeNavigation.postValue(Event(Unit)) }
                        )
                    )
                )
                return
            }
            if (result == "INSUFFICIENT_CREDIT") {
                amountToPay.postValue(paymentAmount)
                alertDialog.postValue(
                    Event(
                        Alert.FullscreenWithMessage(
                            R.string.interactive_notification_error_title_negative_credit,
                            message.toString(),
                            R.string.credit_recharge,
                            { callRechargeActivity.postValue(Event(Unit)) },
                            R.string.generic_close,
                            { closeNavigation.postValue(Event(Unit)) }
                        )
                    )
                )
                return
            }
            // Reached for results other than ok, ko and INSUFFICIENT_CREDIT, including a null
            // result.
            if (checkServiceErrorNum % 2 == 1) {
                alertDialog.postValue(
                    Event(
                        Alert.FullscreenWithMessage(
                            R.string.proceed_with_additional_service_error,
                            message.toString(),
                            R.string.retry,
                            { resetViewScan() }
                        )
                    )
                )
                return
            }
            alertDialog.postValue(
                Event(
                    Alert.FullscreenWithMessage(
                        R.string.proceed_with_additional_service_error,
                        message.toString(),
                        R.string.back,
                        {
                            overlayBoxVisible.postValue(false)
                            loadingVisible.postValue(false)
                            closeVisible.postValue(true)
                            processing = true
                            goToSection.postValue("HOME")
                        }
                    )
                )
            )
            return
        }
        checkServiceErrorNum = 0
        // The counter is already reset at this point, so a later failure starts again at 1 and
        // gets the Retry alert.
        if (serviceType != "OPERATOR_TRANSACTION") {
            closeNavigation.postValue(Event(Unit))
            return
        }
        if (response.walletCredit != null) {
            // Building the BigDecimal from the printed value keeps the decimal digits. If
            // walletCredit is a Double 1.1, BigDecimal("1.1") is exactly 1.1, whereas
            // BigDecimal(1.1) would hold the nearest binary value.
            qrCodeRepository.updateLocalWalletCredit(BigDecimal(response.walletCredit.toString()))
        }
        showSuccessAlert.postValue(Event(message.toString()))
    }

    /**
     * Handles verification of general service codes. The service data is parsed first so payments
     * and micro-market carts can use the model. An ok result is dispatched by serviceType;
     * failures are checked in the order ko, INSUFFICIENT_CREDIT, PAGOPA_ERROR and TIME_EXPIRED,
     * and then by counter parity.
     */
    private suspend fun handleServiceResult(barcode: Barcode, wrapper: ResultWrapper<*>) {
        loadingVisible.postValue(false)
        when (wrapper) {
            is ResultWrapper.Success<*> -> {
                val response = wrapper.response as VerifyQrCodeResponse
                val result = response.result
                val message = response.message
                val serviceType = response.serviceType
                val paymentAmount = response.paymentAmount
                val serviceData = response.serviceData
                val serviceDataModel: ServiceDataModel? =
                    if (serviceData != null) qrCodeRepository.parseServiceData(serviceData) else null
                if (result == "ok") {
                    checkServiceErrorNum = 0
                    when (serviceType) {
                        "WELFARE_SERVICE" -> {
                            // Welfare services open the additional service section, except inside
                            // the pagoPA flow, where the code is reported as invalid.
                            if (pagoPaData.fromPagoPaActivity != true) {
                                goToSection.postValue("ADDITIONAL_SERVICE")
                                return
                            }
                            showSimpleAlert(
                                R.string.generic_something_went_wrong_error,
                                R.string.qr_code_invalid
                            ) { resetViewScan() }
                            return
                        }
                        "PAGOPA" -> {
                            // Same wallet check and pagoPaData copy as the inline pagoPA branch of
                            // barcodeScanned.
                            Realm.getDefaultInstance().use { realm ->
                                if (UserWalletDAO.getCurrentWallet(realm).walletServicePriorityItems != null &&
                                    UserWalletDAO.getCurrentWallet(realm).walletServicePriorityItems
                                        ?.any { it.serviceType == "PAGOPA" } == true
                                ) {
                                    if (response.fiscalCode != null) {
                                        pagoPaData.fiscalCode = response.fiscalCode
                                    }
                                    if (response.noticeNumber != null) {
                                        pagoPaData.warningCode = response.noticeNumber
                                    }
                                    if (response.privacy != null) {
                                        pagoPaData.termsUrl = response.privacy
                                    }
                                    pagoPaQrCodeScanned.postValue(Event(pagoPaData.canAccessPagoPa))
                                    return
                                }
                                showSimpleAlert(
                                    R.string.generic_something_went_wrong_error,
                                    R.string.ppa_service_unavailable_error
                                ) { resetViewScan() }
                                return
                            }
                        }
                        "OFFICE_ASSOCIATE" -> {
                            // Office association only triggers the success animation; nothing is
                            // stored.
                            successAnimation.postValue(Event(Unit))
                            return
                        }
                        "API_PAYMENT", "TOTEM_PAYMENT" -> {
                            if (pagoPaData.fromPagoPaActivity != true) {
                                // totemPaymentModel receives the parsed data, the amount and the
                                // raw code before the confirmation request is posted, so those
                                // values are already set when the request is observed.
                                totemPaymentModel.data = serviceDataModel
                                totemPaymentModel.paymentAmount = paymentAmount
                                totemPaymentModel.qrCode = barcode.rawValue
                                amountToPay.postValue(paymentAmount)
                                callPaymentConfirmationActivity.postValue(Event(Unit))
                                return
                            }
                            showSimpleAlert(
                                R.string.generic_something_went_wrong_error,
                                R.string.qr_code_invalid
                            ) { resetViewScan() }
                            return
                        }
                        "OPERATOR_TRANSACTION" -> {
                            if (response.walletCredit != null) {
                                qrCodeRepository.updateLocalWalletCredit(BigDecimal(response.walletCredit.toString()))
                            }
                            showSuccessAlert.postValue(Event(message.toString()))
                            return
                        }
                        "PAYAP_FRIDGE" -> {
                            // The response's session token is kept in altFridgeUtil before
                            // goToAltFridge is posted.
                            altFridgeUtil.sessionToken = response.sessionToken
                            goToAltFridge.postValue(Event(Unit))
                            return
                        }
                        "MICRO_MARKET" -> {
                            if (pagoPaData.fromPagoPaActivity != true) {
                                val brand = FormatUtil.getBrandFromServicesBarcode(barcode.rawValue)
                                // Switches the current wallet to the code's brand, with type
                                // FRIDGE_SCAN, when it differs, then opens the cart with the
                                // parsed service data, which may be null.
                                if (UserWalletDAO.getCurrentWalletBrand() != brand) {
                                    MultiWalletManager.saveCurrentWalletWithUserId(
                                        brand,
                                        UserDAO.getLoggedUserId(),
                                        SwitchWalletType.FRIDGE_SCAN
                                    )
                                }
                                cartNavigation.postValue(Event(serviceDataModel))
                                return
                            }
                            showSimpleAlert(
                                R.string.generic_something_went_wrong_error,
                                R.string.qr_code_invalid
                            ) { resetViewScan() }
                            return
                        }
                        else -> {}
                    }
                    // For ok results whose service type matched no case, a non-empty message is
                    // shown as a success after any credit update; with no message the screen
                    // closes.
                    if (!response.message.isNullOrEmpty() && response.result == "ok") {
                        if (response.walletCredit != null) {
                            qrCodeRepository.updateLocalWalletCredit(BigDecimal(response.walletCredit.toString()))
                        }
                        showSuccessAlert.postValue(Event(message.toString()))
                        return
                    }
                    if (!response.message.isNullOrEmpty()) {
                        alertDialog.postValue(
                            Event(
                                Alert.FullscreenWithMessage(
                                    R.string.generic_something_went_wrong_error,
                                    message.toString(),
                                    R.string.generic_close,
                                    { closeNavigation.postValue(Event(Unit)) }
                                )
                            )
                        )
                        return
                    }
                    closeNavigation.postValue(Event(Unit))
                    return
                }
                if (result == "ko") {
                    alertDialog.postValue(
                        Event(
                            Alert.FullscreenWithMessage(
                                R.string.generic_something_went_wrong_error,
                                message.toString(),
                                R.string.qrcode_button_retry,
                                { resetViewScan() },
                                R.string.generic_close,
                                { closeNavigation.postValue(Event(Unit)) }
                            )
                        )
                    )
                    return
                }
                if (result == "INSUFFICIENT_CREDIT") {
                    amountToPay.postValue(paymentAmount)
                    alertDialog.postValue(
                        Event(
                            Alert.FullscreenWithMessage(
                                R.string.interactive_notification_error_title_negative_credit,
                                message.toString(),
                                R.string.credit_recharge,
                                { callRechargeActivity.postValue(Event(Unit)) },
                                R.string.generic_close,
                                { closeNavigation.postValue(Event(Unit)) }
                            )
                        )
                    )
                    return
                }
                if (result == "PAGOPA_ERROR") {
                    pagoPaFormatError.postValue(Event(Unit))
                    return
                }
                // TIME_EXPIRED is handled only in this handler, with the fridge-timeout title and
                // a Retry button that resets the scan.
                if (result == "TIME_EXPIRED") {
                    alertDialog.postValue(
                        Event(
                            Alert.FullscreenWithMessage(
                                R.string.fridge_timeout_not_opened_title,
                                message.toString(),
                                R.string.qrcode_button_retry,
                                { resetViewScan() },
                                R.string.generic_close,
                                { closeNavigation.postValue(Event(Unit)) }
                            )
                        )
                    )
                    return
                }
                // Any remaining result, null included, falls to the parity alerts described at
                // checkServiceErrorNum.
                if (checkServiceErrorNum % 2 == 1) {
                    alertDialog.postValue(
                        Event(
                            Alert.FullscreenWithMessage(
                                R.string.proceed_with_additional_service_error,
                                message.toString(),
                                R.string.retry,
                                { resetViewScan() }
                            )
                        )
                    )
                    return
                }
                alertDialog.postValue(
                    Event(
                        Alert.FullscreenWithMessage(
                            R.string.proceed_with_additional_service_error,
                            message.toString(),
                            R.string.back,
                            {
                                overlayBoxVisible.postValue(false)
                                loadingVisible.postValue(false)
                                closeVisible.postValue(true)
                                processing = true
                                goToSection.postValue("HOME")
                            }
                        )
                    )
                )
            }
            is ResultWrapper.Error -> handleGenericError()
            else -> handleGenericError()
        }
    }

    private fun checkIfIsQrCodeConnection(barcode: String): Boolean {
        // True when the raw text contains connectionUrl anywhere or FormatUtil reads a CN prefix,
        // so a web link carrying that query parameter counts as a connection code.
        return barcode.contains("connectionUrl") ||
                FormatUtil.getPrefixFromBarcode(barcode) == "CN"
    }

    // Returns the decoded "connectionUrl" query parameter of an http(s) URL, otherwise the trimmed input
    private fun checkIsUrl(value: String?): String? {
        val raw = value?.trim() ?: return null
        // Text with inner whitespace, or text that URI cannot parse, is returned trimmed and
        // otherwise unchanged.
        if (raw.isEmpty() || raw.any { it.isWhitespace() }) return raw
        val uri = try {
            URI(raw)
        } catch (e: Exception) {
            return raw
        }
        val scheme = uri.scheme?.lowercase()
        // Only http and https links with a host are unwrapped. For example, CN-ABC parses as a URI
        // with no scheme and comes back as it is.
        if (scheme != "http" && scheme != "https") return raw
        if (uri.host.isNullOrBlank()) return raw

        val query = uri.rawQuery ?: return raw
        for (pair in query.split("&")) {
            if (pair.isBlank()) continue
            val idx = pair.indexOf("=")
            // A pair without = is taken as a key with an empty value.
            val rawKey = if (idx >= 0) pair.substring(0, idx) else pair
            val rawValue = if (idx >= 0) pair.substring(idx + 1) else ""
            val key = URLDecoder.decode(rawKey, StandardCharsets.UTF_8.name())
            if (key == "connectionUrl") {
                // URLDecoder also turns + into a space, so a literal plus sign must arrive encoded
                // as %2B to survive.
                return URLDecoder.decode(rawValue, StandardCharsets.UTF_8.name())
            }
        }
        return raw
    }

    // SET NEXT NAVIGATION PAGO_PA
    fun setNavigationPagoPa(destination: NavigationCodes){
        // Stores the destination to open after the pagoPA privacy screen.
        pagoPaData.setNavigationAfterPrivacy(destination)
    }

    fun getPagoPaHasPrivacyLink() = pagoPaData.getTermsUrl() != null

    /**
     * True only when both the fiscal code and the warning code are set; the pagoPA branches fill
     * them from fiscalCode and noticeNumber.
     */
    fun getPagoPaHasInitData() = pagoPaData.getFiscalCode() != null && pagoPaData.getWarningCode() != null

    private fun checkIfIsQrCodePagoPa(barcode: String?): Boolean {
        // Uses the pagoPA-specific prefix parser, not getPrefixFromBarcode.
        return FormatUtil.getPagoPaPrefixFromBarcode(barcode) == "PAGOPA"
    }

    fun getPagoPaEnabled() : Boolean? {
        return pagoPaData.getCanAccessPagoPa()
    }

    /**
     * Fetches a wallet from qrCodeRepository by brand, BLE name or name prefix, saves it with its
     * privacy entry and reports through onSuccess, which runs before this function returns. With
     * no network onSuccess is not called; instead the alert's Retry runs GetWalletAction with the
     * same arguments. On Error the retry alert is posted and onSuccess(false) is still called; the
     * other failure types only call onSuccess(false).
     */
    suspend fun getWallet(walletBrand: String?, bleName: String?, bleNamePrefix: String? = null, onSuccess: (Boolean) -> Unit){
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        message = R.string.generic_error_retry_no_connection,
                        primaryButtonText = R.string.retry,
                        primaryButtonCallback = {
                            viewModelScope.launch { GetWalletAction(this@ScanQrCodeViewModel, walletBrand, bleName, bleNamePrefix, onSuccess)() }
                        },
                        secondButtonText = R.string.generic_close,
                        secondButtonCallback = {
                            closeNavigation.postValue(Event(Unit))
                        }
                    )
                )
            )
            return
        } else {
            // showLoading is the base class loader, a different field from the loadingVisible used
            // by the scan overlay.
            showLoading.postValue(Event(true))
            val result = qrCodeRepository.getWallet(walletBrand, bleName, bleNamePrefix)
            showLoading.postValue(Event(false))
            when(result){
                is ResultWrapper.Success -> {
                    val wallet = qrCodeRepository.parseWallet(result.response)
                    // Privacy data is saved before the wallet, both under UserDAO.getUserId, and
                    // walletSavedBrand is set before the callback runs, so the callback can read
                    // it.
                    PrivacyAndTermsDAO.saveWalletPrivacy(listOf(wallet), UserDAO.getUserId())
                    UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId())
                    walletSavedBrand = wallet.walletBrand
                    onSuccess(true)
                }
                is ResultWrapper.Error -> {
                    alertDialog.postValue(
                        Event(
                            Alert.Fullscreen(
                                title = R.string.generic_something_went_wrong_error,
                                message = R.string.generic_error_retry_no_connection,
                                primaryButtonText = R.string.retry,
                                primaryButtonCallback = {
                                    viewModelScope.launch { GetWalletAction(this@ScanQrCodeViewModel, walletBrand, bleName, bleNamePrefix, onSuccess)() }
                                },
                                secondButtonText = R.string.generic_close,
                                secondButtonCallback = {
                                    closeNavigation.postValue(Event(Unit))
                                }
                            )
                        )
                    )
                    onSuccess(false)
                }
                else -> {
                    onSuccess(false)
                }
            }
        }
    }

    internal fun handleGenericError() {
        // Generic alert for failed calls: Retry only resets the scan so the user can scan again,
        // and Close posts closeNavigation.
        alertDialog.postValue(
            Event(
                Alert.Fullscreen(
                    title = R.string.generic_something_went_wrong_error,
                    message = R.string.generic_error_retry_no_connection,
                    primaryButtonText = R.string.retry,
                    primaryButtonCallback = {
                        resetViewScan()
                    },
                    secondButtonText = R.string.generic_close,
                    secondButtonCallback = {
                        closeNavigation.postValue(Event(Unit))
                    }
                )
            )
        )
    }

    /**
     * Reads the caller recorded in qrConnectionUtil, the same check barcodeScanned applies to
     * connection codes.
     */
    fun isCalledFromHome(): Boolean = qrConnectionUtil.iscalledFrom == "HOME"

    // CALL VERIFY_QR_CODE API
    private suspend fun callVerifyQrCode(barcode: Barcode, prefixQrCode: String?) : ResultWrapper<VerifyQrCodeResponse>{
        // The current wallet's brand is read and the Realm closed before the network call, so no
        // instance stays open across the suspension.
        val realm = Realm.getDefaultInstance()
        val brand = realm.use {
            UserWalletDAO.getCurrentWallet(it).walletBrand
        }
        // TP codes are verified with the CHECK_PAYMENT operation; MK and every other prefix send
        // no operation.
        return if (prefixQrCode == "TP") {
            wrapApiCall {
                qrCodeRepository.verifyQrCode(barcode.rawValue!!, "CHECK_PAYMENT", brand)
            }
        } else if (prefixQrCode == "MK"){
            wrapApiCall {
                qrCodeRepository.verifyQrCode(barcode.rawValue!!,null, brand)
            }
        }else{
            wrapApiCall {
                qrCodeRepository.verifyQrCode(barcode.rawValue!!,null, brand)
            }
        }
    }

    /**
     * Displays an alert when the scanned QR Code is invalid.
     * Once the user confirms, they are redirected to the reports section.
     */
    private fun showAlertToOpenReport() {
        alertDialog.postValue(Event(Alert.Fullscreen(
            R.string.generic_something_went_wrong_error,
            R.string.qr_code_invalid,
            R.string.go_to_home_button,
            { reportsNavigation.postValue(Event(Unit)) }
        )))
    }

    /**
     * Resets the view for scanning operations.
     * This function turns off the processing, hides the guide overlay and the loader, and ensures the close button is visible.
     */
    fun resetViewScan() {
        processing = false
        overlayBoxVisible.postValue(false)
        loadingVisible.postValue(false)
        closeVisible.postValue(true)
    }

    /**
     * Make the QR Code call after the Privacy and Terms alert has been shown
     */
    suspend fun callVerifyQrCodeAfterPrivacy(barcode: Barcode, prefixQrCode: String) {
        // Shows the loader around the call. Unlike barcodeScanned, this does not increment
        // checkServiceErrorNum, so the parity alerts below use the count left by earlier calls.
        loadingVisible.postValue(true)
        val response = callVerifyQrCode(barcode, prefixQrCode)
        loadingVisible.postValue(false)
        when (response) {
            is ResultWrapper.Success -> {
                val responseResolved = response.response
                val result = responseResolved.result
                val message = responseResolved.message
                val serviceType = responseResolved.serviceType
                val paymentAmount = responseResolved.paymentAmount
                val serviceDataModel = responseResolved.serviceData?.let {
                    qrCodeRepository.parseServiceData(it)
                }

                when {
                    result != null && result == "ok" -> {
                        //Check if service type exists
                        //TOTEM_PAYMENT
                        //MICRO_MARKET
                        //WELFARE_SERVICE
                        checkServiceErrorNum = 0

                        // A null or empty service type skips the dispatch and closes the screen.
                        // Only TOTEM_PAYMENT, MICRO_MARKET and WELFARE_SERVICE have their own
                        // navigation here.
                        if (serviceType?.isNotEmpty() == true) {
                            when (serviceType) {
                                "TOTEM_PAYMENT" -> {
                                    // Fills totemPaymentModel exactly as handleServiceResult does
                                    // before the confirmation request.
                                    totemPaymentModel.data = serviceDataModel
                                    totemPaymentModel.paymentAmount = paymentAmount
                                    totemPaymentModel.qrCode = barcode.rawValue
                                    amountToPay.postValue(paymentAmount)
                                    callPaymentConfirmationActivity.postValue(Event(Unit))
                                    return
                                }
                                "MICRO_MARKET" -> {
                                    // Micro-market codes switch to the code's brand when it is not
                                    // current, then open the cart.
                                    val walletBrand = FormatUtil.getBrandFromServicesBarcode(barcode.rawValue)
                                    val currentWalletBrand = UserWalletDAO.getCurrentWalletBrand()
                                    if (currentWalletBrand != walletBrand) {
                                        MultiWalletManager.saveCurrentWalletWithUserId(
                                            walletBrand, UserDAO.getLoggedUserId(), SwitchWalletType.FRIDGE_SCAN
                                        )
                                    }
                                    cartNavigation.postValue(Event(serviceDataModel))
                                    return
                                }
                                "WELFARE_SERVICE" -> {
                                    // Welfare here opens the additional service section without
                                    // the pagoPA-flow check that handleServiceResult applies.
                                    goToSection.postValue("ADDITIONAL_SERVICE")
                                    return
                                }
                            }
                        }
                        closeNavigation.postValue(Event(Unit))
                        return
                    }
                    result != null && result == "ko" -> {
                        alertDialog.postValue(
                            Event(
                                Alert.FullscreenWithMessage(
                                    R.string.generic_something_went_wrong_error,
                                    message.toString(),
                                    R.string.qrcode_button_retry,
                                    { resetViewScan() },
                                    R.string.generic_close,
                                    { closeNavigation.postValue(Event(Unit)) }
                                )
                            )
                        )
                        return
                    }
                    result != null && result == "INSUFFICIENT_CREDIT" -> {
                        amountToPay.postValue(paymentAmount)
                        alertDialog.postValue(Event(
                            Alert.FullscreenWithMessage(
                                R.string.interactive_notification_error_title_negative_credit,
                                message.toString(),
                                R.string.credit_recharge,
                                {
                                    callRechargeActivity.postValue(Event(Unit))
                                },
                                R.string.generic_close,
                                {
                                    closeNavigation.postValue(Event(Unit))
                                }
                            )
                        ))
                        return
                    }
                    (checkServiceErrorNum % 2) == 1 -> {
                        // A null result skips the three branches above and lands on the parity
                        // alerts.
                        alertDialog.postValue(
                            Event(
                                Alert.FullscreenWithMessage(
                                    R.string.proceed_with_additional_service_error,
                                    message.toString(),
                                    R.string.retry,
                                    { resetViewScan() }
                                )
                            )
                        )
                        return
                    }
                    else -> {
                        alertDialog.postValue(
                            Event(
                                Alert.FullscreenWithMessage(
                                    R.string.proceed_with_additional_service_error,
                                    message.toString(),
                                    R.string.back,
                                    {
                                        overlayBoxVisible.postValue(false)
                                        loadingVisible.postValue(false)
                                        closeVisible.postValue(true)
                                        processing = true
                                        goToSection.postValue("HOME")
                                    }
                                )
                            )
                        )
                    }
                }
                return
            }
            else -> handleGenericError()
        }
    }

    /**
     * Check if user has accepted Privacy and Terms to proceed
     */
    internal fun isPrivacyLegalContentAccepted(brand: String): Boolean {
        // A brand with no stored privacy entry counts as not accepted, and use closes the Realm.
        return Realm.getDefaultInstance().use {
            PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(brand, it)?.legalContentAccepted ?: false
        }
    }

    /**
     * Check if QR Code format seems correct
     */
    private fun isQrCodeFormattedCorrectly(barcodeContent: String?): Boolean {
        return VmUtil.isBleNameCorrectlyFormatted(barcodeContent)
    }

    /**
     * Check if brand code belongs to user's wallets
     */
    private fun isOurBrandCode(barcodeContent: String): Boolean {
        // Matches the services brand against the walletBrand of the logged-in user's wallets, then
        // falls back to the data marker and then to the pagoPA parameters.
        return Realm.getDefaultInstance().use { realm ->
            val brandFromQrCode = FormatUtil.getBrandFromServicesBarcode(barcodeContent)
            val databaseWalletList = RealmManager.getWalletListByUser(realm, UserDAO.getLoggedUserId())
            var isOurBrand = databaseWalletList.any { it.walletBrand == brandFromQrCode }

            if(!isOurBrand) {
                // Codes carrying a JSON data payload are accepted as well
                if (barcodeContent.contains("|{\"d\":\"")) {
                    isOurBrand = true

                } else {
                    // Check if it's a pagoPA payment code
                    val qrCodeValues = FormatUtil.getPagoPaParametersFromBarcode(barcodeContent)
                    // The first pagoPA parameter must read PAGOPA for the code to count as the
                    // user's.
                    isOurBrand = qrCodeValues[0] == "PAGOPA"
                }
            }

            // The return inside use leaves the function directly with the result, and use still
            // closes the Realm first.
            return isOurBrand
        }
    }

    /**
     * Validate QR Code: the device must be in a wallet, be of type 7 or 8 and be online
     */
    private fun isQrCodeFridgeValid(barcodeContent: String): Boolean {
        // All three conditions must hold: the device name is in the multi-wallet setup, its type
        // is 7 or 8, and VmUtil reports it online.
        if (MultiWalletManager.checkDeviceNameInMultiWallet(barcodeContent)) {
            val vmType = FormatUtil.getTypeVM(barcodeContent)
            if (vmType == 7 || vmType == 8) {
                if (VmUtil.isVmOnline(barcodeContent))
                    return true
            }
        }
        return false
    }

    /**
     * Validate QR Code for BLE Connection.
     * We are checking if the device type is valid for BLE Connection and if the device is online
     */
    private fun isBleConnectionCodeValid(barcodeContent: String): Boolean {
        // Same checks as isQrCodeFridgeValid, but types 0 to 8 are accepted, matching the dispatch
        // in barcodeScanned.
        if (MultiWalletManager.checkDeviceNameInMultiWallet(barcodeContent)) {
            val vmType = FormatUtil.getTypeVM(barcodeContent)
            if (vmType in listOf(7, 8,
                    0, 1, 2, 3, 4, 5, 6)) {
                if (VmUtil.isVmOnline(barcodeContent))
                    return true
            }
        }
        return false
    }

    /**
     * Forwards BackPressed events to handle view closure
     */
    fun backPressed() {
        // Ignored while a scan is in progress, so the screen stays open until resetViewScan or a
        // navigation ends it.
        if (!processing) {
            closeNavigation.postValue(Event(Unit))
        }
    }

    /**
     * Posts a navigation event user wants to close the view
     */
    fun closeClicked() {
        if (!processing) {
            closeNavigation.postValue(Event(Unit))
        }
    }

    //pagoPaData functions
    fun setFromPagoPaActivity(value: Boolean) {
        // Read throughout barcodeScanned and the result handlers to refuse or redirect codes while
        // in the pagoPA flow.
        pagoPaData.fromPagoPaActivity = value
    }

    /**
     * Asks the server which brand a device belongs to. If it reports a different brand, that
     * wallet is either fetched, when its name prefix passes the regex, or used directly. The user
     * is then sent to accept its privacy terms, or, with the terms accepted, the wallet is
     * switched and the QrConnection flow starts. The result is true only after one of those
     * navigations was posted.
     */
    suspend fun checkVm(brand: String, bleAddress: String): Boolean {
        showLoading.postValue(Event(true))
        val result = connectionRepository.checkVm(walletBrand = brand, bleAddress = bleAddress)
        showLoading.postValue(Event(false))

        return when (result) {
            is ResultWrapper.Success -> {
                val checkVmResponse = result.response
                val vmBrand = checkVmResponse.walletBrand
                // A null walletBrand, or one equal to the brand asked about, means there is no
                // redirect, so the result is false.
                if (vmBrand != null && vmBrand != brand) { // retrieve or create wallet
                    var walletCreated = false

                    // The regex here is only the in-memory BleConnectionRegex, without the stored
                    // fallback barcodeScanned uses.
                    if (MultiWalletManager.checkDeviceNameWithRegex(null, checkVmResponse.bleNamePrefix, BleConnectionRegex.value)) {
                        // getWallet runs this callback before returning, so walletCreated is final
                        // when it is returned. With no network the callback never runs and the
                        // result stays false.
                        getWallet(walletBrand = vmBrand, bleName = null) { isSuccessful ->
                            if (isSuccessful) {
                                if (!isPrivacyLegalContentAccepted(vmBrand)) {
                                    acceptWalletNavigation.postValue(Event(vmBrand))
                                    walletCreated = true
                                } else {
                                    connectionRepository.switchCurrentWallet(newWalletBrand = vmBrand, switchType = SwitchWalletType.VM_QR_CONNECTION_SCAN)
                                    // Builds a connection code from the prefix and address: prefix
                                    // AB and address X give CN-AB-X, and a null prefix gives
                                    // CN--X.
                                    qrConnectionUtil.scannedQrCode = "${QR_PREFIX}${checkVmResponse.bleNamePrefix?:""}-$bleAddress"
                                    navigateToQrCodeConnection.postValue(Event(Unit))
                                    walletCreated = true
                                }
                            } else {
                                walletCreated = false
                            }
                        }
                    } else if (!isPrivacyLegalContentAccepted(vmBrand)) {
                        // When the prefix fails the regex the wallet is not fetched, and vmBrand's
                        // privacy acceptance is checked against local data only.
                        acceptWalletNavigation.postValue(Event(vmBrand))
                        walletCreated = true
                    } else {
                        connectionRepository.switchCurrentWallet(newWalletBrand = vmBrand, switchType = SwitchWalletType.VM_QR_CONNECTION_SCAN)
                        qrConnectionUtil.scannedQrCode = "${QR_PREFIX}${checkVmResponse.bleNamePrefix?:""}-$bleAddress"
                        navigateToQrCodeConnection.postValue(Event(Unit))
                        walletCreated = true
                    }
                    walletCreated
                } else {
                    false
                }
            }
            is ResultWrapper.Error -> false
            is ResultWrapper.UnauthorizedError -> { false}
            is ResultWrapper.SSLPinningError -> false
            is ResultWrapper.ServiceUnavailableError -> false
        }
    }

    /**
     * Clears the pagoPA responses, notice data, terms URL and navigation target and turns the
     * access and origin flags off; fromPagoPaActivity is left as it was.
     */
    fun resetModelPagoPa(){
        pagoPaData.initResponse = null
        pagoPaData.completePaymentResponse = null
        pagoPaData.historyListResponse = null
        pagoPaData.historyClick = null
        pagoPaData.fiscalCode = null
        pagoPaData.warningCode = null
        pagoPaData.vmNumber = null
        pagoPaData.fromHistory = false

        pagoPaData.termsUrl = null
        pagoPaData.canAccessPagoPa = false
        pagoPaData.navigationAfterPrivacy = null
        pagoPaData.fromNotifications = false

    }

    /**
     * Same flow as getWallet, but through connectionRepository, and the callback also receives the
     * saved wallet, or null on failure. With no network the alert's Retry runs FetchWalletAction
     * and the callback is not called. After an Error the Retry runs FetchWalletRetryAction, and
     * the callback is still called with false.
     */
    suspend fun fetchWallet(walletBrand: String?, bleName: String?, bleNamePrefix: String? = null, onSuccess: (Boolean, UserWallet?) -> Unit) {
        // Check Network connection
        if (!NetworkConnectionMonitor.Network.isConnected()){
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        message = R.string.generic_error_retry_no_connection,
                        primaryButtonText = R.string.retry,
                        primaryButtonCallback = {
                            viewModelScope.launch {
                                FetchWalletAction(this@ScanQrCodeViewModel, walletBrand, bleName, bleNamePrefix, onSuccess)()
                            }
                        },
                        secondButtonText = R.string.generic_close,
                        secondButtonCallback = {closeNavigation.postValue(Event(Unit))},
                    )
                )
            )
            return
        }
        showLoading.postValue(Event(true))
        val result = connectionRepository.getWallet(walletBrand, bleName, bleNamePrefix)
        showLoading.postValue(Event(false))

        when (result) {
            is ResultWrapper.Success -> {
                // The wallet is parsed and saved before the callback, so code that runs after a
                // successful fetch finds it in local storage.
                val wallet = connectionRepository.parseWallet(result.response)
                PrivacyAndTermsDAO.saveWalletPrivacy(listOf(wallet), UserDAO.getUserId())
                UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId())
                walletSavedBrand = wallet.walletBrand
                onSuccess.invoke(true, wallet)
            }
            is ResultWrapper.Error -> {
                alertDialog.postValue(
                    Event(
                        Alert.Fullscreen(
                            title = R.string.generic_something_went_wrong_error,
                            message = R.string.generic_error_retry_no_connection,
                            primaryButtonText = R.string.retry,
                            primaryButtonCallback = {
                                viewModelScope.launch {
                                    FetchWalletRetryAction(this@ScanQrCodeViewModel, walletBrand, bleName, bleNamePrefix, onSuccess)()
                                }
                            },
                            secondButtonText = R.string.generic_close,
                            secondButtonCallback = {closeNavigation.postValue(Event(Unit))}
                        )
                    )
                )
                onSuccess.invoke(false, null)
            }
            is ResultWrapper.UnauthorizedError -> onSuccess.invoke(false, null)
            is ResultWrapper.SSLPinningError -> onSuccess.invoke(false, null)
            is ResultWrapper.ServiceUnavailableError -> onSuccess.invoke(false, null)
        }
    }

    companion object {
        /**
         * Prefix used when checkVm builds a connection code from a BLE name prefix and address.
         */
        private const val QR_PREFIX = "CN-"
        private const val PAGOPA = "PAGOPA"
        private const val OF = "OF"
        private const val OFFICE_ASSOCIATE = "OFFICE_ASSOCIATE"
        private const val PAYAP_FRIDGE = "PAYAP_FRIDGE"
        /**
         * Same marker that isOurBrandCode looks for in a scanned code.
         */
        private const val PAYAP_FRIDGE_LINK_ID = "|{\"d\":\""
        private const val OPERATOR_TRANSACTION = "OPERATOR_TRANSACTION"

        private const val TAG = "ScanVendingPoint"
    }
}
