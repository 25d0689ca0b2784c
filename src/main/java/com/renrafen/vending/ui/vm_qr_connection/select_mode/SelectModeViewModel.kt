/*
 * Runs the mode-selection step that follows a vending QR code scan or a tap. init takes the BLE
 * name from the scanned code and may run a five-second BLE scan to measure signal strength, first
 * checking that Bluetooth is on and that the GPS permission is granted. It then asks the
 * repository to start a connection. handleStartConnectionResponse copies the reply into utils and
 * ConnectionUtils, builds a VendingMachine, collects the available modes, and either picks a mode
 * itself or lets the user choose through the product pane or the mode bottom sheet. A chosen mode
 * reaches proceedToConnection, which either navigates on or asks for an NFC card; handleNfcIntent
 * then opens the connection with the card data. Steps share state through the injected utils
 * object and the static fields of ConnectionUtils, so init must run before any mode click, card
 * tap or NFC intent.
 */
package com.renrafen.vending.ui.vm_qr_connection.select_mode

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.renrafen.vending.R
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.manager.PermissionManager
import com.renrafen.vending.manager.bluetooth.BleConnectionStats
import com.renrafen.vending.model.CardNfcInfo
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.BaseConnectionRepository
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.ui.base.BaseConnectionViewModel
import com.renrafen.vending.ui.base.ConnectionUtils
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.VmUtil
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.BeginScanData
import com.renrafen.vending.util.logger.logdatamodel.EndScanData
import com.renrafen.vending.util.logger.logdatamodel.StartConnectionErrorData
import com.renrafen.vending.util.logger.logdatamodel.UserBannedData
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.StartConnectionResponse

import io.realm.Realm

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import retrofit2.HttpException

@HiltViewModel
class SelectModeViewModel @Inject constructor(
    private val bleConnectionStats: BleConnectionStats,
    var utils: ScanQrCodeUtils,
    override val repository: ConnectionRepository,
    private val nfcManager: NfcManager,
    private val bluetoothAdapter: BluetoothAdapter?,
    private val permissionManager: PermissionManager,
) : BaseConnectionViewModel(bleConnectionStats) {

    /**
     * One-shot UI events wrapped in Event. Each is created lazily on first access, so observers
     * and posters always get the same instance.
     */
    val loadingVisible by lazy { MutableLiveData<Event<Boolean>>() }
    val navigateToConnectionScreen by lazy { MutableLiveData<Event<Unit>>() }
    val nfcAlertDialog by lazy { MutableLiveData<Event<Unit>>() }
    val noNfcAlertDialog by lazy { MutableLiveData<Event<Unit>>() }

    /**
     * Set by handleNfcIntent from the parsed intent, and its uid, sak and atqa are sent with the
     * connection request.
     */
    private var cardInfo: CardNfcInfo? = null

    /**
     * Set only when the user picks a mode or adds a card. It stays null if the bottom sheet is
     * closed without a choice, which bottomSheetDismissed relies on.
     */
    private var mode: VmMode? = null

    /**
     * Built from the start-connection reply and also copied to utils.parsedVm. Later steps read it
     * with !!, so they must run after handleStartConnectionResponse.
     */
    internal var parsedVm: VendingMachine? = null

    /* region Connection permission
    ------------------------------------------------------------------------------------------- */
    private lateinit var bleScanner: BluetoothLeScanner
    /**
     * The callback must stay the same instance between startScan and stopScan, because stopScan
     * passes it back to the scanner to end that exact scan.
     */
    private var scanCallback: ScanCallback? = null
    private var scanning = false

    /**
     * The UI watches these to send the user to the GPS permission prompt or the Bluetooth
     * settings. No scan runs in either case.
     */
    val gpsPermissionRequest by lazy { MutableLiveData<Unit>() }
    val bluetoothSettingsRequest by lazy { MutableLiveData<Unit>() }

    /**
     * check bluetooth state and gps permission, then start the ble scan
     * @param marteBle - device name used to filter the scan
     */
    private suspend fun setUpConnectionPermission(marteBle: String? = null): Int? {
        // check that bluetooth is available and active
        if (bluetoothAdapter?.isEnabled == true) {

            // check if we have gps permission
            if (!permissionManager.hasGpsPermission()) {
                // Returning null means no RSSI is sent, and init goes on with the connection
                // request anyway.
                gpsPermissionRequest.postValue(Unit)
                return null
            }
            return startScanning(marteBle)
        } else {
            // This branch also covers a null adapter, since the safe call yields null and not
            // true.
            bluetoothSettingsRequest.postValue(Unit)
            return null
        }
    }

    /**
     * start ble scan
     * @param marteBle - device name used to filter the scan
     */
    private suspend fun startScanning(marteBle: String? = null): Int? {
        // The loading event shown here is cleared in stopScan, but only when the scan actually
        // stopped with the adapter still on.
        loadingVisible.postValue(Event(true))
        return startScan(marteBle)
    }

    /**
     * set up and manage ble scan
     * @param marteBle device name used to filter the scan
     */
    private suspend fun startScan(marteBle: String? = null): Int? {
        // Written from the scan callback and read once the delay ends. It keeps the RSSI of the
        // last matching advertisement, or stays null if none arrived.
        var rssi: Int? = null

        // log event
        EventsLog.logEvent(LoggableEvents.Events.BEGIN_SCAN, BeginScanData())

        // set up ble scanner
        val filters = ArrayList<ScanFilter>()
        // With a null name the filter list stays empty, so the scan accepts every advertising
        // device.
        marteBle?.let { filters.add(ScanFilter.Builder().setDeviceName(marteBle).build()) }
        // Low-latency mode gets the most results within the fixed five-second window, at a higher
        // power cost.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // start ble scan
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Each new result overwrites the previous value. For example, readings of -70 then
                // -62 leave rssi at -62.
                rssi = onScanResultFound(result)
            }
        }
        // The !! only holds because callers reach here through setUpConnectionPermission, which
        // has already seen the adapter as non-null and enabled.
        bleScanner = bluetoothAdapter!!.bluetoothLeScanner
        bleScanner.startScan(filters, settings, scanCallback)
        scanning = true

        // The finally block runs stopScan even when the coroutine is cancelled during the delay,
        // so the scan never keeps running after the screen goes away.
        try {
            // stop ble scan after 5 seconds
            delay(5000)
        } finally {
            stopScan(rssi)
        }
        // Null here tells the server that no signal strength was measured.
        return rssi
    }

    /**
     * ble scanner result actions
     * @param scanResult - scan result
     */
    internal fun onScanResultFound(scanResult: ScanResult): Int {
        // get rssi
        return scanResult.rssi
    }

    /**
     * The scanner is stopped and the end event logged only when a scan is running and Bluetooth is
     * still on. The flag and callback are cleared in every case.
     */
    private fun stopScan(rssi: Int?) {
        // stop ble scan
        if (scanning && bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            bleScanner.stopScan(scanCallback)

            // Log event
            EventsLog.logEvent(
                LoggableEvents.Events.END_SCAN, EndScanData(
                    if (rssi != null) 1 else 0,
                    false
                )
            )
            // Clears the loading event posted in startScanning, in the same branch where the scan
            // is stopped.
            loadingVisible.postValue(Event(false))
        }
        scanCallback = null
        scanning = false
    }
    /* endregion
    ------------------------------------------------------------------------------------------- */

    suspend fun init(activity: Activity) {
        // connection
        var rssi: Int? = null
        // The address from the scanned code is cleaned first, so the empty, MTP and A043DB checks
        // below apply to the cleaned value.
        val removedEmptyCode = FormatUtil.cleanMacAddress(utils.bleAddressFromScannedQrCode)
        // check if the code is a proper ble code
        if (removedEmptyCode.isNotEmpty() // code is not empty
            && !removedEmptyCode.startsWith("MTP") // not mte format
            && !removedEmptyCode.startsWith("A043DB") // not generic a043db code
        ) {
            // start ble scan
            val marteCode = utils.removeLeadingZerosAndConvertToHex(removedEmptyCode)
            // check ble scan rssi
            rssi = utils.marteRssi ?: setUpConnectionPermission(marteCode)
        }

        // If an earlier reply already required an NFC card, init stops here and does not start a
        // second connection.
        if (utils.startConnectionResponse?.isNfcCardRequired == true) {
            return
        }
        // A tap pair flagged true gives its cleaned first element, for example ("AB:CD", true)
        // gives the cleaned "AB:CD". A pair not flagged true gives an empty address. Without a
        // tap, a non-empty utils.bleAddress wins over the address from the scanned code.
        val bleAddress = if (utils.scannedQrCodeFromTap != null) {
            if (utils.scannedQrCodeFromTap!!.second == true) {
                FormatUtil.cleanMacAddress(utils.scannedQrCodeFromTap!!.first ?: "")
            } else ""
        } else if (!utils.bleAddress.isNullOrEmpty()) {
            utils.bleAddress
        } else {
            utils.bleAddressFromScannedQrCode
        }
        // The loading event is shown for the whole API call and cleared right after it, whether
        // the call succeeded or failed.
        loadingVisible.postValue(Event(true))
        val result = wrapApiCall {
            // The wallet brand stored on the device is the fallback. A brand found by the barcode
            // prefix is used only when it is non-empty and differs from the stored one.
            val sharedWalletBrand = UserWalletDAO.getCurrentWalletBrand()
            val walletBrand =
                if (utils.scannedQrCodeFromTap == null) {
                    // A new default Realm instance is opened for each lookup, and `use` closes it
                    // when the block ends.
                    val prefixWalletbrand = Realm.getDefaultInstance().use { realm ->
                        RealmManager.getWalletBrandFromPrefix(
                            FormatUtil.getBrandFromServicesBarcode(utils.scannedQrCode),
                            realm
                        )
                    }
                    if ((!prefixWalletbrand.isNullOrEmpty() || !prefixWalletbrand.isNullOrBlank()) && prefixWalletbrand != sharedWalletBrand) {
                        prefixWalletbrand
                    } else sharedWalletBrand
                } else {
                    val prefixWalletbrand = Realm.getDefaultInstance().use { realm ->
                        RealmManager.getWalletBrandFromPrefix(
                            FormatUtil.getBrandFromServicesBarcode(utils.scannedQrCodeFromTap!!.first),
                            realm
                        )
                    }
                    if ((!prefixWalletbrand.isNullOrEmpty() || !prefixWalletbrand.isNullOrBlank()) && prefixWalletbrand != sharedWalletBrand) {
                        prefixWalletbrand
                    } else sharedWalletBrand
                }
            // A tap pair flagged true is reported as a backup QR process, and everything else as a
            // plain QR scan.
            val typeOfProcessQr = if (utils.scannedQrCodeFromTap?.second == true) {
                "QR_BACKUP"
            } else {
                "QR"
            }
            // A null address is sent as an empty string.
            repository.startConnectionForQrCode(
                bleAddress ?: "",
                typeOfProcessQr,
                rssi,
                walletBrand
            )
        }
        loadingVisible.postValue(Event(false))

        when (result) {
            is ResultWrapper.Success -> {
                val response = result.response
                handleStartConnectionResponse(
                    startConnectionResponse = response,
                    bleAddressFromScannedQrCode = bleAddress.orEmpty(),
                    context = activity,
                )
            }

            is ResultWrapper.Error -> {
                // An HTTP 403 reply means the user is banned: the event is logged and the UI is
                // told. Any other error shows the generic alert, which closes navigation when
                // dismissed.
                if (result.error is HttpException && (result.error as HttpException).code() == 403) {
                    EventsLog.logEvent(
                        LoggableEvents.Events.USER_BANNED,
                        UserBannedData(UserWalletDAO.getCurrentWalletBrand())
                    )
                    userBanned.postValue(Event(Unit))
                } else {
                    showGenericErrorAlert {
                        closeNavigation.postValue(Event(Unit))
                    }
                }
            }
            else -> {}
        }
    }

    private suspend fun handleStartConnectionResponse(
        startConnectionResponse: StartConnectionResponse,
        bleAddressFromScannedQrCode: String,
        context: Activity,
    ) {

        // The reply is stored in ConnectionUtils as well as in utils, because handleNfcIntent
        // later reads it back from ConnectionUtils to work out the vend mode.
        ConnectionUtils.startConnectionResponse = startConnectionResponse
        ConnectionUtils.isMultiVend = startConnectionResponse.isMultiVend
        utils.startConnectionResponse = startConnectionResponse
        var modesList = mutableListOf<VmMode>()

        // check if there is a message from server and active session data is null
        if (!startConnectionResponse.message.isNullOrEmpty() && startConnectionResponse.activeSessionData == null) {
            // A server message with no active session ends the flow. The user sees a notice that
            // closes navigation, and no wallet alignment or mode building takes place.
            alertDialog.postValue(
                Event(
                    Alert.SimpleWithMessage(
                        title = R.string.notice_dialog_title,
                        message = startConnectionResponse.message,
                        positiveButtonFunction = { closeNavigation.postValue(Event(Unit)) }
                    )
                )
            )
            EventsLog.logEvent(
                LoggableEvents.Events.START_CONNECTION_ERROR,
                StartConnectionErrorData(
                    bleAddressFromScannedQrCode,
                    "START_CONNECTION_GENERIC_ERROR"
                )
            )
            return
        }
        // align wallet credits if necessary
        repository.alignWalletCreditAndFreeVend(
            response = startConnectionResponse,
            bleName = bleAddressFromScannedQrCode
        )

        // store sessionToken
        utils.sessionToken = startConnectionResponse.sessionToken

        // store vm logo
        utils.logoUrl = startConnectionResponse.logoUrl

        // store to use custom prices boolean
        utils.toUseCustomPrice = startConnectionResponse.toUseCustomPrices

        // parse vm data
        val vmTypeCode = startConnectionResponse.vmTypeCod
        // This requires a stored wallet brand; without one the !! throws.
        val walletBrand = UserWalletDAO.getCurrentWalletBrand()!!
        val vm = VmUtil.parseVendingMachine(bleAddressFromScannedQrCode, vmTypeCode, walletBrand)
        vm.sessionToken = utils.sessionToken // store sessionToken
        vm.logoUrl = utils.logoUrl // store vm logo
        vm.nameToShow = startConnectionResponse.vmFriendlyName // store vm name

        utils.vm = vm

        // A plain VendingMachine is created from the parsed data so that later steps and utils
        // share one object with the session token and logo.
        parsedVm = VendingMachine(
            bleAddress = bleAddressFromScannedQrCode,
            bleName = vm.nameToShow.orEmpty(),
            vmType = vm.vmType,
            online = true,
            icon = vm.icon,
            title = vm.title,
            description = vm.description,
            brand = vm.brand,
            null,
            nameToShow = vm.nameToShow,
            sessionToken = vm.sessionToken,
            logoUrl = vm.logoUrl,
        )
        utils.parsedVm = parsedVm

        // get online vending modes
        if (startConnectionResponse.activeSessionData != null) {
            // With an active session, the modes come only from the session data. The offline modes
            // and cleanVmModes below are skipped.
            modesList.addAll(
                repository.parseActiveSessionData(
                    startConnectionResponse,
                    parsedVm!!
                )
            )
        } else {
            modesList.addAll(repository.parseOnlineModes(startConnectionResponse))
        }
        // A reply without this field counts as free vend having priority.
        val freeVendHasPriority = startConnectionResponse.freeVendPriority ?: true
        // When with(repository) is entered, the offline modes are added and then cleaned, and only
        // then is the mode count stored in utils.
        updateUserData(startConnectionResponse)
        with(repository) {
            // get offline modes if no active session data
            if (startConnectionResponse.activeSessionData == null) {
                modesList.addAll(getOfflineModes(parsedVm!!, startConnectionResponse))
                cleanVmModes(modesList, utils.parsedVm!!, startConnectionResponse.toUseCustomPrices, freeVendHasPriority)
            }

            utils.modeSize = modesList.size
            // NEG_CREDIT and NEG_CREDIT_NDISP pick their mode directly and skip the user's choice.
            // Any other non-null vendMode returns here, so only a null vendMode goes on to the
            // product pane or the mode selection.
            when (startConnectionResponse.vendMode) {
                null -> {}

                "NEG_CREDIT" -> {
                    val negCreditModeSelected = getNegCredit(startConnectionResponse)
                    selectVmModeAndProceed(
                        vm = parsedVm!!,
                        modeSelected = negCreditModeSelected,
                        activity = context
                    )
                    return
                }

                "NEG_CREDIT_NDISP" -> {
                    val negCreditNDispModeSelected = getNegCreditNDisp(startConnectionResponse)
                    selectVmModeAndProceed(
                        vm = parsedVm!!,
                        modeSelected = negCreditNDispModeSelected,
                        activity = context
                    )
                    return
                }

                else -> return
            }
            // If the reply lists products without tags, the product pane is shown first. Its
            // callback runs handlePaymentMethods later in viewModelScope, when the pane calls it.
            if (utils.startConnectionResponse != null &&
                utils.startConnectionResponse?.productsWithoutTags.isNullOrEmpty().not()
            ) {
                paneProductList.postValue(
                    Event(
                        utils.startConnectionResponse to {
                            viewModelScope.launch {
                                handlePaymentMethods(
                                    modes = modesList,
                                    vm = parsedVm!!,
                                    activity = context
                                )
                            }
                        },
                    )
                )
            } else {
                handlePaymentMethods(
                    modes = modesList,
                    vm = parsedVm!!,
                    activity = context
                )
            }
        }
    }

    internal suspend fun handlePaymentMethods(
        modes: MutableList<VmMode>,
        vm: VendingMachine,
        activity: Activity
    ) {
        when {
            // A single credit-card mode with no card saved opens the sheet with its card data so
            // the user can add one. Any other single mode is selected at once.
            modes.size == 1 -> {
                // if there's only one mode
                modes.first().let { mode ->
                    if (mode is CreditCardMode && mode.creditCard == null) {
                        modeBottomSheetVmData.postValue(vm)
                        modeBottomSheetVisible.postValue(true)
                        modeBottomSheetCcData.postValue(mode)
                    } else {
                        // select mode and proceed
                        selectVmModeAndProceed(
                            vm = utils.parsedVm!!,
                            modeSelected = mode,
                            activity = activity
                        )
                    }
                }
            }

            // An empty list means no payment mode is usable, so only the generic error alert is
            // shown.
            modes.isEmpty() -> {
                // there's no mode, something went wrong
                showGenericErrorAlert()
            }

            else -> {
                // ask to the customer to choose the mode
                modeBottomSheetVmData.postValue(vm)
                // Two or more modes open the bottom sheet with the full list, and the choice comes
                // back through onModeClicked or addCardClicked.
                modeBottomSheetVisible.postValue(true)
                modeBottomSheetListData.postValue(modes)
            }
        }
    }

    /* region select mode, proceed with connection
    ------------------------------------------------------------------------------------------- */
    override suspend fun proceedToConnection(
        vm: VendingMachine,
        modeSelected: VmMode
    ) {
        // cache mode and vm
        utils.vmMode = modeSelected
        // The chosen mode and machine are cached in utils, where the connection screen can read
        // them after navigation.
        utils.parsedVm = vm

        // When the reply requires an NFC card, the user does not navigate yet. A status of 0 posts
        // the no-NFC dialog, and any other value posts the card prompt, which later leads to
        // handleNfcIntent.
        if (utils.startConnectionResponse?.isNfcCardRequired == true) {
            // nfc card required
            if (nfcManager.nfcStatus == 0) {
                noNfcAlertDialog.postValue(Event(Unit))
            } else {
                nfcAlertDialog.postValue(Event(Unit))
            }
        } else {
            navigateToConnectionScreen.postValue(Event(Unit))
        }
    }
    /* endregion
    ------------------------------------------------------------------------------------------- */

    /**
     * handle NFC intent
     * @param intent - NFC intent
     */
    suspend fun handleNfcIntent(intent: Intent, activity: Activity) {
        val sharedWalletBrand = UserWalletDAO.getCurrentWalletBrand()
        // Unlike init, the prefix brand here always comes from utils.scannedQrCode, even when the
        // flow began from a tap.
        val prefixWalletbrand = Realm.getDefaultInstance().use { realm ->
            RealmManager.getWalletBrandFromPrefix(
                FormatUtil.getBrandFromServicesBarcode(utils.scannedQrCode),
                realm
            )
        }
        val walletBrand =
            if ((!prefixWalletbrand.isNullOrEmpty() || !prefixWalletbrand.isNullOrBlank()) && prefixWalletbrand != sharedWalletBrand) {
                prefixWalletbrand
            } else sharedWalletBrand
        // cache card information
        cardInfo = nfcManager.parseNfcCardInfo(intent)

        showLoading.postValue(Event(true))
        // The repository is cast to BaseConnectionRepository to reach makeConnection. A missing
        // session token is sent as 0, and a blank scanned address falls back to utils.bleAddress.
        val result = with(repository as BaseConnectionRepository) {
            makeConnection(
                utils.parsedVm?.sessionToken ?: 0L,
                ConnectionUtils.parseVendMode(vmMode = ConnectionUtils.vendModeSelected, startConnectionResponse = ConnectionUtils.startConnectionResponse),
                this@SelectModeViewModel.startConnectionResponse?.toUseCustomPrices ?: false,
                false,
                cardUid = cardInfo?.uid,
                cardSak = cardInfo?.sak,
                cardAtqa = cardInfo?.atqa,
                bleAddress = utils.bleAddressFromScannedQrCode.ifBlank { utils.bleAddress },
                scannedWalletBrand = walletBrand
            )
        }
        // The loading event is cleared before any branch, so it never stays on after an error.
        showLoading.postValue(Event(false))

        when (result) {
            is ResultWrapper.Success -> {
                val response = result.response
                // Only the result "ok" goes on to the connection screen. Every other result shows
                // a fullscreen error that closes navigation.
                when (response.result) {
                    "ok" -> {
                        navigateToConnectionScreen.postValue(Event(Unit))
                    }

                    else -> {
                        // The message and the error code are joined. For example, message "Denied"
                        // with code "E12" gives "Denied E12", and a null message with code "E12"
                        // gives " E12".
                        val errorMessage: String = (response.message?.ifEmpty { "" } ?: "")
                            .run { if (!response.errorCode.isNullOrEmpty()) "$this ${response.errorCode}" else this }
                        alertDialog.postValue(
                            Event(
                                Alert.FullscreenWithMessage(
                                    title = R.string.generic_something_went_wrong_error,
                                    message = errorMessage,
                                    primaryButtonText = R.string.generic_close,
                                    primaryButtonCallback = { closeNavigation.postValue(Event(Unit)) }
                                )
                            )
                        )
                    }
                }
            }
            else -> {
                // Other outcomes show the generic alert with an empty callback, so the user stays
                // on this screen.
                showGenericErrorAlert {
                }
            }
        }
    }

    /**
     * Leaving the credit-card flow closes this navigation.
     */
    override fun onCreditCardFlowInterrupted() {
        closeNavigation.postValue(Event(Unit))
    }

    suspend fun onModeClicked(mode: VmMode, activity: Activity) {
        // The choice is recorded before it is processed, so a later sheet dismissal does not close
        // navigation.
        this.mode = mode
        selectVmModeAndProceed(
            vm = utils.parsedVm!!,
            modeSelected = mode,
            activity = activity
        )
    }

    suspend fun addCardClicked(activity: Activity, creditCardMode: CreditCardMode) {
        // Adding a card counts as picking the credit-card mode and goes through the same selection
        // path.
        this.mode = creditCardMode
        selectVmModeAndProceed(
            vm = utils.parsedVm!!,
            modeSelected = creditCardMode,
            activity = activity
        )
    }

    fun bottomSheetDismissed() {
        // Closing the sheet without having picked a mode ends the flow.
        if (mode == null) {
            closeNavigation.postValue(Event(Unit))
        }
    }
}
