package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import android.bluetooth.BluetoothAdapter
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.google.mlkit.vision.barcode.common.Barcode
import com.renrafen.vending.R
import com.renrafen.vending.manager.LocationManager
import com.renrafen.vending.manager.StoreManager
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.QrCodeRepository
import com.renrafen.vending.ui.alt_fridge.AltFridgeUtils.AltFridgeUtil
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.micro_market.new_mk_models.ServiceDataModel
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
import kotlinx.coroutines.launch
import java.math.BigDecimal
import javax.inject.Inject

/**
 * Routes a scanned barcode to one of three flows: the BLE QrConnection flow from HOME, the BLE
 * vending, fridge or micro-market flows, or server-verified service codes. The injected PagoPA,
 * totem and alt-fridge models are written here before the matching navigation event.
 */
@HiltViewModel
class ScanQrCodeViewModel @Inject constructor(
    private val bluetoothAdapter: BluetoothAdapter?,
    private val locationManager: LocationManager,
    private val qrCodeRepository: QrCodeRepository,
    private val storeManager: StoreManager,
    private val qrConnectionUtil: ScanQrCodeUtils,
    private val pagoPaData: PagoPaPaymentModel,
    private val totemPaymentModel: TotemPaymentModel,
    private val altFridgeUtil: AltFridgeUtil,
) : BaseViewModel() {

    /**
     * Set on the first accepted scan so that later detections are ignored. The "back" action of
     * the even-count failure dialog sets it again, so the scanner stays idle while leaving for
     * HOME.
     */
    private var processing = false
    /**
     * Parity of this count picks the failure dialog. The count goes up just before each
     * verifyQrCode call and drops to 0 on "ok". So the first failure reads 1 (odd: retry dialog),
     * a second failure in a row reads 2 (even: back-to-home dialog), and a third reads 3 (retry
     * again).
     */
    private var checkServiceErrorNum = 0 // verifyQrCode calls since the last "ok" result
    /**
     * Carries an early exit out of the Realm block in the QrConnection path. It is cleared at the
     * start of every call, so a value left by a previous scan cannot skip that navigation.
     */
    private var shouldReturn = false

    /**
     * Gestione dell'evento di scan: capire che stiamo scansionando,
     * in base a cosa abbiamo scansionato andare nella navigazione corretta
     * @param barcode
     * @param retry
     */
    suspend fun barcodeScanned(barcode: Barcode, retry: Boolean) {
        shouldReturn = false
        Log.d("ScanVendingPoint", "BarcodeFound: " + barcode.rawValue + ", alreadyProcessing: " + processing)
        //exit if method already invoked and not for a retry
        if (!retry && processing) return
        processing = true
        // For the whole processing pass the overlay stays up and close is hidden.
        overlayBoxVisible.postValue(true)
        closeVisible.postValue(false)
        //if the scanned qr code is bluetooth
        if (checkIfIsQrCodeConnection(barcode.rawValue!!) &&
            qrConnectionUtil.iscalledFrom == "HOME" &&
            pagoPaData.fromPagoPaActivity != true
        ) {
            val url = checkIsUrl(barcode.rawValue!!)
            val tmpBrand = FormatUtil.getBrandFromServicesBarcode(url)

            Realm.getDefaultInstance().use { realm ->
                var walletFound = false
                for (wallet in RealmManager.getWalletListByUser(
                    realm,
                    UserDAO.getLoggedUserId()!!
                )) {
                    if (wallet.walletLocalNamePrefix == tmpBrand) {
                        walletFound = true
                    }
                }
                val bleAddress = FormatUtil.getBleAddressFromQr(url)
                // The BLE address is stored before any wallet check, so it is saved even when the
                // scan ends in an error.
                SharedPreferenceManager.get().save(
                    "BLE_NAME_FOR_PP",
                    bleAddress
                )
                if (!walletFound) {
                    //wallet is not linked. try to fetch it
                    //check on local regex
                    val bleRegexws = BleConnectionRegex.value
                    // The in-memory regex is used first; the last persisted multi-wallet regex is
                    // the fallback.
                    val bleRegex = bleRegexws
                        ?: SharedPreferenceManager.get()
                            .getString("LAST_MULTI_WALLET_REGEX", "")
                    // Only the brand is matched here; the device-name argument is null.
                    val canScan: Boolean =
                        MultiWalletManager.checkDeviceNameWithRegex(null, tmpBrand, bleRegex)
                    if (canScan) {
                        //brand is compatible with local regex. Can try to fetch wallet
                        fetchWallet(null, bleAddress, tmpBrand) { success: Boolean, wallet ->
                            if (success) {
                                viewModelScope.launch {
                                    // The fetched wallet's brand is preferred over the brand read
                                    // from the code, with the scanned brand as fallback.
                                    checkVm(wallet?.walletBrand ?: tmpBrand ?: "", bleAddress)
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
                                                this@ScanQrCodeViewModel.resetViewScan()
                                                storeManager.openStore()
                                            },
                                            R.string.generic_close, {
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
                        // This return leaves barcodeScanned, and use still closes the Realm. The
                        // fetch branch above has no return, so after fetchWallet is called it
                        // continues to the QrConnection navigation below, since shouldReturn is
                        // only set in the linked-wallet branch.
                        return
                    }
                } else {
                    //wallet is already linked. Can check for Vending if redirect is possible
                    Realm.getDefaultInstance().use { brandRealm ->
                        val brandToUse =
                            RealmManager.getWalletBrandFromPrefix(tmpBrand ?: "", brandRealm)
                        // The vending check runs only when the brand has redirect enabled. A found
                        // machine sets shouldReturn, so no QrConnection navigation follows.
                        val vmFound: Boolean =
                            if (RealmManager.getRedirectBrandEnabled(brandRealm, brandToUse ?: "")) {
                                checkVm(brandToUse ?: "", FormatUtil.getBleAddressFromQr(url))
                            } else {
                                false
                            }
                        if (!vmFound) {
                            //continue without redirect for vending
                            if (brandToUse != null) {
                                // The current wallet is switched only when one is set and differs;
                                // with no current wallet, nothing is switched here.
                                if (UserWalletDAO.getCurrentWalletBrand() != null &&
                                    UserWalletDAO.getCurrentWalletBrand() != brandToUse
                                ) {
                                    MultiWalletManager.saveCurrentWalletWithUserId(
                                        brandToUse,
                                        UserDAO.getLoggedUserId(),
                                        SwitchWalletType.VM_QR_CONNECTION_SCAN
                                    )
                                }
                                // Privacy not yet accepted: the acceptance screen opens and the
                                // QrConnection navigation is skipped.
                                if (!isPrivacyLegalContentAccepted(brandToUse)) {
                                    acceptWalletNavigation.postValue(Event(brandToUse))
                                    shouldReturn = true
                                }
                            } else {
                                // When the prefix maps to no brand, the generic error is shown.
                                // shouldReturn stays false, so the QrConnection navigation below
                                // still runs.
                                handleGenericError()
                            }
                        } else shouldReturn = true
                    }
                }
            }
            //in case of vending, do not go through here
            if (shouldReturn) return
            qrConnectionUtil.scannedQrCode = url
            navigateToQrCodeConnection.postValue(Event(Unit)) // This starts the QrConnection flow
            return
        }
        var isOurBarcode = isOurBrandCode(barcode.rawValue!!)
        if (!isOurBarcode) {
            val brand =
                FormatUtil.getBrandFromServicesBarcode(barcode.rawValue!!)
            if (brand != "") {
                //a generic qrcode that can be linked to a custom brand
                getWallet(brand, null) { success: Boolean ->
                    if (success) {
                        isOurBarcode = isOurBrandCode(barcode.rawValue!!)
                    }
                }
            } else {
                // With no brand in the code, the raw value is matched as a device name and the
                // wallet is fetched when the regex accepts it.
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
            // The format check comes before the PagoPA rejection and before any Realm access, so a
            // malformed code always gets qr_code_invalid.
            if (!isQrCodeFormattedCorrectly(barcode.rawValue)) {
                showSimpleAlert(
                    R.string.generic_something_went_wrong_error,
                    R.string.qr_code_invalid
                ) { resetViewScan() }
                return
            }
            // Inside the PagoPA flow, a BLE code is refused with the not-recognized alert.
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
            // Both lookups use the raw value. The prefix drives the linked-wallet check below, and
            // the brand drives the privacy check after it.
            val walletBrandByDeviceName = MultiWalletManager.getWalletBrandByDeviceName(rawValue)
            val walletPrefix = FormatUtil.getWalletPrefix(rawValue)
            Realm.getDefaultInstance().use { realm ->
                var walletFound = false
                for (wallet in RealmManager.getWalletListByUser(
                    realm,
                    UserDAO.getLoggedUserId()!!
                )) {
                    if (wallet.walletLocalNamePrefix == walletPrefix) {
                        walletFound = true
                    }
                }
                // The wallet is not linked yet. It is fetched and, on success, the whole scan runs
                // again with retry = true, so this check then finds it. The return below ends this
                // pass whatever the fetch outcome.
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
                    return
                }
            }
            // Validity is checked only after the wallet is found linked; an invalid code gets the
            // report alert.
            if (!isBleConnectionCodeValid(barcode.rawValue!!)) {
                showAlertToOpenReport()
                return
            }
            // Uses the brand resolved from the device name before the wallet checks; the !! throws
            // if that lookup gave null.
            if (!isPrivacyLegalContentAccepted(walletBrandByDeviceName!!)) {
                acceptWalletNavigation.postValue(Event(walletBrandByDeviceName))
                return
            }
            // The order is Bluetooth on, then location permission, then location settings, because
            // BLE scanning on Android needs location access. Each failed step resets the scan or
            // asks for the setting instead of navigating.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                if (!hasGpsPermission()) {
                    resetViewScan()
                    return
                }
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
                // The VM type read from the code picks the flow: 8 unlocks a fridge, 7 opens a
                // micro market, and 0 to 6 connect over BLE. Any other value returns with no alert
                // and no reset. Micro market receives the MAC as nullable; the other branches
                // assert it with !!.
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
            // Reached when the adapter is missing or Bluetooth is off. The enable action requests
            // Bluetooth settings and resets the scan.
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
        // Offline: the first lambda of the pair does nothing, and the second reruns the scan with
        // retry = true.
        if (!NetworkConnectionMonitor.isConnected) {
            noConnectionForScan.postValue(
                Pair(
                    { },
                    { viewModelScope.launch { barcodeScanned(barcode, true) } })
            )
            return
        }

        //First, we do a recovery call
        val recover = qrCodeRepository.recoveryTransactions()
        // Transactions are recovered before any verification. If recovery fails, nothing is
        // verified and the screen closes after the generic error.
        if (!recover) {
            showGenericErrorFullScreen { closeNavigation.postValue(Event(Unit)) }
            return
        }
        val prefix = FormatUtil.getPrefixFromBarcode(barcode.rawValue)
        val brandServices = FormatUtil.getBrandFromServicesBarcode(barcode.rawValue)

        // PAGOPA and PAYAP_FRIDGE codes skip the linked-wallet check. Other brands must match a
        // linked wallet by walletBrand; the BLE paths above match on walletLocalNamePrefix
        // instead.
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
                    // The barcode travels with the brand in the privacy navigation. The wallet
                    // switch below happens only once privacy is accepted.
                    if (!isPrivacyLegalContentAccepted(brandServices!!)) {
                        acceptPrivacyNavigation.postValue(Pair(barcode, brandServices))
                        return
                    }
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
        // These two services run on the current wallet, so without one the scan stops with the
        // no-wallet alert.
        if (UserWalletDAO.getCurrentWalletBrand() == null &&
            (brandServices == "PAGOPA" || brandServices == "PAYAP_FRIDGE")
        ) {
            showSimpleAlert(
                R.string.generic_something_went_wrong_error,
                R.string.ppa_no_wallet_error
            ) { resetViewScan() }
            return
        }
        if (pagoPaData.fromPagoPaActivity != true) {
            // Codes with the "OT" prefix are accepted only from HOME or PAY_WITH_QR, and their
            // result goes to handleOperatorTransactionResult.
            if (FormatUtil.getPrefixFromBarcode(barcode.rawValue).equals("OT")) {
                if (qrConnectionUtil.iscalledFrom != "HOME" &&
                    qrConnectionUtil.iscalledFrom != "PAY_WITH_QR"
                ) {
                    showSimpleAlert(
                        R.string.generic_something_went_wrong_error,
                        R.string.qr_code_invalid
                    ) { resetViewScan() }
                    return
                }
                // Incremented before the call, so the first failure reads an odd count.
                checkServiceErrorNum++ // Adding a checkService error
                loadingVisible.postValue(true)
                val wrapper = callVerifyQrCode(barcode, prefix!!)
                handleOperatorTransactionResult(wrapper)
                return
            }
            // && binds tighter than ||. So a service code goes on to verification only when it was
            // not scanned from PAY_WITH_QR, and, when scanned from WELFARE, only if its brand is
            // neither PAYAP_FRIDGE nor PAGOPA. From PAY_WITH_QR, only the "OT" codes handled above
            // get through; everything else ends in the invalid-code alert.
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
        // Inside the PagoPA flow, only PagoPA codes are verified.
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
        // Loading is hidden before branching, so every outcome below starts with it off.
        loadingVisible.postValue(false)
        when (wrapper) {
            is ResultWrapper.Success<*> -> {
                // The Success payload is cast unchecked. Any response that is not a
                // VerifyQrCodeResponse throws ClassCastException here; the same holds in both
                // handlers below.
                val response = wrapper.response as VerifyQrCodeResponse
                val result = response.result
                val message = response.message
                val serviceType = response.serviceType
                val paymentAmount = response.paymentAmount
                val serviceData = response.serviceData
                if (serviceData != null) {
                    // Called only for its side effects; the returned model is not used in this
                    // path.
                    qrCodeRepository.parseServiceData(serviceData)
                }
                if (result == "ok") {
                    checkServiceErrorNum = 0
                    if (serviceType == "PAGOPA") {
                        // PagoPA goes ahead only when the current wallet lists a PAGOPA service
                        // priority item. Otherwise the service-unavailable alert is shown.
                        Realm.getDefaultInstance().use { realm ->
                            if (UserWalletDAO.getCurrentWallet(realm).walletServicePriorityItems != null &&
                                UserWalletDAO.getCurrentWallet(realm).walletServicePriorityItems
                                    ?.any { it.serviceType == "PAGOPA" } == true
                            ) {
                                // Only non-null fields overwrite the shared model, so a value from
                                // an earlier scan survives when the response leaves it out.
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
                    // An "ok" for any other service type just closes the screen.
                    closeNavigation.postValue(Event(Unit))
                } else {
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
                    // PAGOPA_ERROR goes to the format-error event. Every other failure result
                    // alternates between the retry and the back dialog by the parity of
                    // checkServiceErrorNum.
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
                                        // Keeps new detections ignored while the screen leaves for
                                        // HOME.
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
     * Handles the verifyQrCode result for "OT" codes. checkServiceErrorNum is cleared only on
     * "ok", so repeated failures keep alternating the dialogs.
     */
    private suspend fun handleOperatorTransactionResult(wrapper: ResultWrapper<*>) {
        loadingVisible.postValue(false)
        // An Error and any other non-success wrapper are handled the same way.
        if (wrapper !is ResultWrapper.Success<*>) {
            if (wrapper is ResultWrapper.Error) {
                handleGenericError()
                return
            }
            handleGenericError()
            return
        }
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
        // An "ok" for a non-operator service only closes the screen. The credit update and success
        // message apply to OPERATOR_TRANSACTION alone.
        if (serviceType != "OPERATOR_TRANSACTION") {
            closeNavigation.postValue(Event(Unit))
            return
        }
        if (response.walletCredit != null) {
            // The BigDecimal is built from the string form so the decimal digits stay as printed.
            // For a double 0.1 this gives exactly 0.1, whereas BigDecimal(0.1) would hold
            // 0.1000000000000000055511151231257827021181583404541015625.
            qrCodeRepository.updateLocalWalletCredit(BigDecimal(response.walletCredit.toString()))
        }
        showSuccessAlert.postValue(Event(message.toString()))
    }

    /**
     * Maps the verifyQrCode result of a service code to a navigation or a dialog. On "ok", the
     * serviceType picks the destination. Types not listed fall back to the message: a non-empty
     * one shows success, updating credit when it is sent, and an empty one closes. The results ko,
     * INSUFFICIENT_CREDIT, PAGOPA_ERROR and TIME_EXPIRED each have their own dialog; the rest
     * alternate by checkServiceErrorNum parity.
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
                            successAnimation.postValue(Event(Unit))
                            return
                        }
                        "API_PAYMENT", "TOTEM_PAYMENT" -> {
                            if (pagoPaData.fromPagoPaActivity != true) {
                                // The shared totem model is filled before the navigation event is
                                // posted.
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
                            // The session token is handed to altFridgeUtil before the navigation
                            // event is posted.
                            altFridgeUtil.sessionToken = response.sessionToken
                            goToAltFridge.postValue(Event(Unit))
                            return
                        }
                        "MICRO_MARKET" -> {
                            if (pagoPaData.fromPagoPaActivity != true) {
                                val brand = FormatUtil.getBrandFromServicesBarcode(barcode.rawValue)
                                // Compared with the brand in the code. A null current wallet also
                                // differs, so the switch is made in that case too.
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
                // TIME_EXPIRED has its own dialog only in this service path; the other paths treat
                // it as a generic failure.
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
}
