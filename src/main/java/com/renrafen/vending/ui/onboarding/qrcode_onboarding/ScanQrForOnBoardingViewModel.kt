/*
 * Runs the QR-scanning step of onboarding. It starts the camera provider once camera permission is
 * granted, takes each scanned barcode from a channel, normalizes its text, and decides whether the
 * code matches a wallet the logged-in user already has. When a code is not yet known locally, a
 * wallet is fetched from QrCodeRepository and stored in Realm before validation continues. Each
 * scan ends in a privacy-policy request triple, a fullscreen alert, or a close navigation. The
 * processing flag is set when a scan starts and cleared only by resetViewScan; while it is set,
 * new scans are dropped and back presses are ignored.
 */
package com.renrafen.vending.ui.onboarding.qrcode_onboarding

import android.Manifest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.common.Barcode
import com.renrafen.vending.R
import com.renrafen.vending.manager.PermissionManager
import com.renrafen.vending.manager.StoreManager
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.WalletRealmEntity
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.repository.QrCodeRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.VmUtil
import com.renrafen.vending.util.network.models.ResultWrapper
import dagger.hilt.android.lifecycle.HiltViewModel
import io.realm.Realm
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Hilt injects the camera provider future and the executor its listener runs on, along with the
 * permission, store, QR-code and connection collaborators used by the scan flow.
 */
@HiltViewModel
class ScanQrForOnBoardingViewModel @Inject constructor(
    private val permissionManager: PermissionManager,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val mainExecutor: Executor,
    private val storeManager: StoreManager,
    private val repository: QrCodeRepository,
    private val connectionRepository: ConnectionRepository
) : BaseViewModel() {

    /**
     * The unlimited buffer means senders never suspend. The collector in init ignores the string's
     * content and turns each item into an app-settings navigation event.
     */
    val permissionRationaleChannel = Channel<String>(Channel.UNLIMITED)
    /**
     * A rendezvous channel makes a sender wait until the collector takes the barcode. The
     * collector runs barcodeScanned to the end before it receives the next item, so a sender can
     * stay suspended while a scan is being handled.
     */
    val barcodeChannel = Channel<Barcode>(Channel.RENDEZVOUS)
    /**
     * Set to true partway through barcodeScanned and back to false only in resetViewScan. While it
     * is true, non-retry scans return at once and backPressed posts nothing.
     */
    private var processing = false

    /**
     * Posted from the camera future's listener in initialize; it stays empty if permission is
     * missing or the future fails.
     */
    val cameraProviderLiveData by lazy { MutableLiveData<ProcessCameraProvider>() }
    val closeVisible by lazy { MutableLiveData<Boolean>() }
    val scanBoxVisible by lazy { MutableLiveData<Boolean>() }
    val overlayBoxVisible by lazy { MutableLiveData<Boolean>() }
    val loadingVisible by lazy { MutableLiveData<Boolean>() }
    val closeNavigation by lazy { MutableLiveData<Event<Unit>>() }
    val checkPermission by lazy { MutableLiveData<Event<String>>() }
    val appSettingsNavigation by lazy { MutableLiveData<Event<Unit>>() }
    /**
     * Holds wallet name, brand and an optional scanned code. The third element is filled only for
     * non-CN codes of the user's own brand; every other privacy call passes null.
     */
    val callPrivacyPolicy by lazy { MutableLiveData<Triple<String?, String?, String?>>() }
    val logError by lazy { MutableLiveData<String>() }
    /**
     * Carries the CAMERA_PERMISSION string that hasCameraPermission stores during initialize.
     */
    val logCreationWalletReadQr by lazy { MutableLiveData<Event<String>>() }

    /**
     * Both collectors live in viewModelScope until the ViewModel is cleared, and each handles its
     * items one at a time. Scans from the channel arrive with retry set to false, so they are
     * subject to the processing gate.
     */
    init {
        viewModelScope.launch {
            barcodeChannel.receiveAsFlow().collect { barcodeScanned(it, false) }
        }
        viewModelScope.launch {
            permissionRationaleChannel.receiveAsFlow().collect { appSettingsNavigation.postValue(Event(Unit)) }
        }
    }

    /**
     * The listener runs on mainExecutor only after the future completes, so get() does not block.
     * A failed or interrupted future only prints its stack trace, and no provider is posted.
     */
    fun initialize() {
        if (hasCameraPermission()) {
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
        // Reads back the value that hasCameraPermission has just saved, so the event reflects this
        // call's permission check.
        logCreationWalletReadQr.postValue(Event(SharedPreferenceManager.get().getString("CAMERA_PERMISSION", "NOT_GRANTED")))

    }

    /**
     * Besides returning the state, this persists "GRANTED" or "NOT_GRANTED" under
     * CAMERA_PERMISSION. When permission is missing, it also posts a request event carrying the
     * CAMERA permission name.
     */
    private fun hasCameraPermission(): Boolean {
        return if (!permissionManager.checkPermissionState(Manifest.permission.CAMERA)) {
            checkPermission.postValue(Event(Manifest.permission.CAMERA))
            SharedPreferenceManager.get().save("CAMERA_PERMISSION", "NOT_GRANTED")
            false
        } else {
            SharedPreferenceManager.get().save("CAMERA_PERMISSION", "GRANTED")
            true
        }
    }

    private fun checkIfIsQrCodeConnection(barcode: String): Boolean {
        return barcode.contains(URL_PARAM_KEY) || FormatUtil.getPrefixFromBarcode(barcode) == "CN"
    }

    private fun checkIsUrl(raw: String?): String? {
        if (raw == null) return null

        val trimmed = raw.trim()
        // Text that is empty or contains whitespace cannot be a single URL token, so it is
        // returned as it stands; empty input returns an empty string.
        if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() }) return trimmed

        // Any parse exception counts as "not a URL", and the plain text goes on through the scan
        // flow.
        val uri = try {
            URI(trimmed)
        } catch (_: Exception) {
            return trimmed
        }

        val scheme = uri.scheme?.lowercase()
        if (scheme != URL_SCHEME_HTTP && scheme != URL_SCHEME_HTTPS) return trimmed
        if (uri.host.isNullOrBlank()) return trimmed

        // rawQuery keeps percent escapes, so an encoded '&' or '=' inside a value does not split
        // pairs; keys and values are decoded only after splitting.
        val query = uri.rawQuery ?: return trimmed

        // The first pair whose decoded key is connectionUrl wins, and later duplicates are
        // ignored; blank pairs, such as those from "a=1&&b=2", are skipped.
        val param = query
            .split(URL_QUERY_SEPARATOR_PAIRS)
            .firstNotNullOfOrNull { pair ->
                if (pair.isBlank()) return@firstNotNullOfOrNull null

                val eq = pair.indexOf(URL_QUERY_SEPARATOR_KEY_VALUE)
                // The split is at the first '=' only, so "connectionUrl=a=b" gives "a=b". A bare
                // "connectionUrl" with no '=' gives an empty value.
                val rawKey = if (eq >= 0) pair.substring(0, eq) else pair
                val rawValue = if (eq >= 0) pair.substring(eq + 1) else ""

                // URLDecoder turns '+' into a space as well as resolving percent escapes.
                val key = URLDecoder.decode(rawKey, StandardCharsets.UTF_8.name())
                if (key != URL_PARAM_KEY) return@firstNotNullOfOrNull null

                URLDecoder.decode(rawValue, StandardCharsets.UTF_8.name())
            }

        return param ?: trimmed
    }

    /**
     * Normalizes the code, fetches the wallet when the code is not yet matched locally, then marks
     * the scan as in progress and either validates at once or leaves validation to the wallet
     * callback. The retry flag only bypasses the processing gate.
     */
    private suspend fun barcodeScanned(barcode: Barcode, retry: Boolean) {
        // Drops scans that arrive while an earlier scan is still in progress.
        if (!retry && processing) return

        var scannedCode = barcode.rawValue!!
        // For connection codes, the text is replaced by its connectionUrl value when it is such a
        // URL; a plain CN code passes through trimmed.
        if (checkIfIsQrCodeConnection(scannedCode)) scannedCode = checkIsUrl(scannedCode) ?: barcode.rawValue!!
        // Compares the barcode brand with the walletBrand of the user's wallets. With no logged
        // user, it starts the session-expired logout and yields false.
        var isOurCode = isOurBrandCode(scannedCode)
        // A wallet lookup without an answer (offline, or failed) leaves its retry alert up and this
        // scan waits there; a retry that finds the wallet goes on with the validation.
        var walletAnswered = true
        // Read by the wallet callbacks. They start validation themselves only when this scan has
        // already reached the waiting state below, which avoids validating twice when the answer
        // comes at once.
        var waitingForRetry = false
        if (!isOurCode) {
            val brand = FormatUtil.getBrandFromServicesBarcode(scannedCode)
            val type = FormatUtil.getPrefixFromBarcode(scannedCode)
            var bleName: String? = null
            // Stores BLE_NAME_FOR_PP: CN codes store the BLE address read from the QR, unlisted
            // prefixes store the whole code, and MK, TP, PAGOPA and WS store nothing.
            when (type) {
                "MK",
                "TP",
                "PAGOPA",
                "WS" -> {
                    // Nothing to do
                }
                "CN" -> {
                    val bleNameScanned = FormatUtil.getBleAddressFromQr(scannedCode)
                    SharedPreferenceManager.get().save("BLE_NAME_FOR_PP", bleNameScanned)
                    bleName = bleNameScanned
                }
                else -> {
                    SharedPreferenceManager.get().save("BLE_NAME_FOR_PP", scannedCode)
                }
            }
            if (type == "CN") {
                // An answer invokes the callback before getWallet returns, so isOurCode is already
                // updated when proceedWithValidation runs below. For CN codes the brand is sent as
                // the BLE name prefix, not as the wallet brand.
                walletAnswered = false
                getWallet(null, bleName, brand) { result ->
                    walletAnswered = true
                    if (result) {
                        // CN codes are matched against each wallet's walletLocalNamePrefix instead
                        // of walletBrand.
                        isOurCode = isOurBrandCodeForQrConnection(scannedCode)
                        // The callback is not suspending, so validation is launched in
                        // viewModelScope.
                        if (waitingForRetry) viewModelScope.launch { proceedWithValidation(isOurCode, scannedCode) }
                    }
                }
            } else if (brand != "") {
                walletAnswered = false
                getWallet(brand, null) { result ->
                    walletAnswered = true
                    if (result) {
                        isOurCode = isOurBrandCode(scannedCode)
                        if (waitingForRetry) viewModelScope.launch { proceedWithValidation(isOurCode, scannedCode) }
                    }
                }
            }
        }

        // Set even while a retry alert is up, so scans that arrive in the meantime are dropped
        // until resetViewScan runs.
        processing = true
        overlayBoxVisible.postValue(true)
        closeVisible.postValue(false)
        // Example: an offline CN scan gets only a retry alert from getWallet, so walletAnswered
        // stays false and nothing is validated here. If a later retry succeeds, the callback
        // updates isOurCode and launches validation.
        waitingForRetry = !walletAnswered
        if (!waitingForRetry) proceedWithValidation(isOurCode, scannedCode)
    }

    /**
     * Codes of the user's own brand are checked against stored wallets and may be redirected.
     * Other codes must pass the BLE-name format check and then match a wallet by local-name
     * prefix, or, if they match the multi-wallet regex, trigger a wallet fetch.
     */
    private suspend fun proceedWithValidation(isOurCode: Boolean, scannedCode: String?) {
        if (isOurCode) {
            // QR CODE OF OUR APP SCANNED
            val prefix = FormatUtil.getPrefixFromBarcode(scannedCode)
            // TP codes are rejected even when they belong to the user's brand.
            if (prefix != "TP") {
                // CORRECT QR CODE SCANNED
                val brand = FormatUtil.getBrandFromServicesBarcode(scannedCode)
                // use closes the Realm instance when the block ends, including on an early return.
                Realm.getDefaultInstance().use { realm ->
                    val userWalletList = RealmManager.getWalletListByUser(realm, UserDAO.getLoggedUserId()!!)
                    var containUserWallet = false
                    // Non-CN codes carry a wallet brand; CN codes carry a BLE name prefix, so the
                    // lookups below switch between walletBrand and walletLocalNamePrefix.
                    val brandExist = prefix != "CN"
                    var brandToCheck: WalletRealmEntity? = null // Questo è il brand fetchato dall'endpoint getWallet
                    brandToCheck = if (brandExist) {
                        // Il wallet fetchato dall'endpoint ha un walletBrand
                        UserWalletDAO.getWalletByBrand(brand, realm)
                    } else {
                        // Il wallet fetchato dall'endpoint non ha un walletBrand, lo prendiamo dal WalletPrefix
                        RealmManager.getWalletFromPrefix(brand!!, realm)
                    }
                    // The loop only records whether any wallet matches; later matches change
                    // nothing.
                    for (uw in userWalletList) {
                        if (brandExist) {
                            if (uw.walletBrand == brand) containUserWallet = true
                        } else {
                            if (uw.walletLocalNamePrefix == brand) containUserWallet = true
                        }
                    }
                    var brandRedirection = false
                    // An empty string when no local wallet was found for the brand or prefix.
                    val brandFromGetWallet = brandToCheck?.walletBrand ?: ""
                    // Redirection is attempted only for CN codes that match one of the user's
                    // wallets and whose fetched brand has redirect enabled in Realm.
                    if (containUserWallet && prefix == "CN") {
                        // Check that the fetched brand redirection is enabled
                        if (RealmManager.getRedirectBrandEnabled(realm, brandFromGetWallet)) {
                            val bleName = brandToCheck?.walletBrand ?: ""
                            val devicePlate = FormatUtil.getBleAddressFromQr(scannedCode ?: "")
                            // checkVm yields a wallet only when the server names a different brand
                            // and fetching that brand succeeds; otherwise the plain privacy call
                            // below runs.
                            val result = checkVm(bleName, devicePlate)
                            if (result.first && result.second != null) {
                                brandRedirection = true
                                val userWallet = result.second
                                val name = userWallet?.walletName
                                val brandResult = userWallet?.walletBrand
                                // CALL PRIVACY POLICY
                                callPrivacyPolicy.postValue(Triple(name ?: "", brandResult ?: "", null))
                            }
                        }
                    }
                    // This fallback is skipped only when the redirect check returned a wallet, so a
                    // failed checkVm still leads to a privacy call or an alert.
                    if (!brandRedirection) {
                        // For CN codes the triple carries the fetched wallet's brand and no
                        // scanned code. For other codes it carries the barcode brand and the
                        // scanned code. With no match, the alert's store button first resets the
                        // scan so that scanning can resume.
                        if (containUserWallet) {
                            // CALL PRIVACY POLICY
                            callPrivacyPolicy.postValue(
                                Triple(
                                    brandToCheck?.walletName!!,
                                    if (brandExist) brand else brandToCheck?.walletBrand,
                                    if (brandExist) scannedCode else null
                                )
                            )
                        } else {
                            // BRAND QRCODE NOT FOUND
                            alertDialog.postValue(
                                Event(
                                    Alert.Fullscreen(
                                        R.string.generic_something_went_wrong_error,
                                        R.string.wrong_app_error,
                                        R.string.go_to_store,
                                        { resetViewScan(); storeManager.openStore() },
                                        R.string.generic_close,
                                        { closeNavigation.postValue(Event(Unit)) }
                                    )
                                )
                            )
                        }
                    }
                }
            } else {
                // QR CODE WITH TP PREFIX IS NOT VALID HERE
                alertDialog.postValue(
                    Event(
                        Alert.Fullscreen(
                            R.string.generic_something_went_wrong_error,
                            R.string.qr_code_invalid,
                            R.string.generic_close,
                            { resetViewScan() }
                        )
                    )
                )
                // The same log code is posted for the invalid-format alert in the foreign branch.
                logError.postValue("2132019134")
            }
        } else if (scannedCode != null) {
            // Foreign codes are accepted only when VmUtil considers the whole text a correctly
            // formatted BLE name.
            if (isQrCodeFormattedCorrectly(scannedCode)) {
                // QR CODE SCANNED FORMAT CORRECT... WALLET CAN BE FOREIGN BUT STANDARDIZED
                val prefix = FormatUtil.getWalletPrefix(scannedCode)
                Realm.getDefaultInstance().use { realm ->
                    val loggedUserId = UserDAO.getLoggedUserId() ?: return
                    val userWalletList = RealmManager.getWalletListByUser(realm, loggedUserId)
                    var containUserBrand = false
                    for (uw in userWalletList) {
                        if (uw.walletLocalNamePrefix == prefix) containUserBrand = true
                    }
                    // Codes that match the multi-wallet regex get a wallet fetch by BLE name; all
                    // other unmatched codes get the wrong-app alert. The regex comes from
                    // BleConnectionRegex, falling back to the last one saved in preferences.
                    if (!containUserBrand) { // FORMAT CORRECT BUT IS A FOREIGN WALLET NOT ASSOCIATED TO THE USER
                        // IS A FOREIGN PRIVATE BRAND
                        if (MultiWalletManager.checkDeviceNameWithRegex(
                                scannedCode,
                                null,
                                BleConnectionRegex.value ?: SharedPreferenceManager.get().getString("LAST_MULTI_WALLET_REGEX", "")
                            )
                        ) {
                            // On success, this branch runs again after getWallet has stored the
                            // fetched wallet. Offline or on an error, getWallet shows its retry
                            // alert instead of calling back.
                            getWallet(null, scannedCode) { result ->
                                if (result) {
                                    viewModelScope.launch {
                                        proceedWithValidation(false, scannedCode)
                                    }
                                } else alertDialog.postValue(
                                    Event(
                                        Alert.Fullscreen(
                                            R.string.generic_something_went_wrong_error,
                                            R.string.wrong_app_error,
                                            R.string.go_to_store,
                                            { resetViewScan(); storeManager.openStore() },
                                            R.string.generic_close,
                                            { closeNavigation.postValue(Event(Unit)) }
                                        )
                                    )
                                )
                            }
                        }
                        // ERROR NOT ASSOCIATED TO THE USER OR IS A MULTIWALLET FOREIGN BRAND
                        else {
                            alertDialog.postValue(
                                Event(
                                    Alert.Fullscreen(
                                        R.string.generic_something_went_wrong_error,
                                        R.string.wrong_app_error,
                                        R.string.go_to_store,
                                        { resetViewScan(); storeManager.openStore() },
                                        R.string.generic_close,
                                        { closeNavigation.postValue(Event(Unit)) }
                                    )
                                )
                            )
                        }
                        // Posted whenever no user wallet has this prefix, including the regex
                        // case, where it is sent right after getWallet returns.
                        logError.postValue("2132019717")
                    } else {
                        // CALL PRIVACY POLICY
                        val brandName = MultiWalletManager.getWalletBrandNameByDeviceName(scannedCode)
                        val brand = MultiWalletManager.getWalletBrandByDeviceName(scannedCode)
                        callPrivacyPolicy.postValue(
                            Triple(brandName, brand, null)
                        )
                    }
                }
            } else {
                // The close button resets the scan state so that the camera accepts codes again.
                alertDialog.postValue(
                    Event(
                        Alert.Fullscreen(
                            R.string.generic_something_went_wrong_error,
                            R.string.qr_code_invalid,
                            R.string.generic_close,
                            { resetViewScan() }
                        )
                    )
                )
                logError.postValue("2132019134")
            }
        }
    }

    /**
     * Example: a barcode whose brand is "X" is ours when any of the logged user's wallets has
     * walletBrand "X". With no logged user, it starts the session-expired logout and returns
     * false.
     */
    private fun isOurBrandCode(barcodeContent: String): Boolean {
        var containUserBrand = false
        Realm.getDefaultInstance().use { realm ->
            val brand = FormatUtil.getBrandFromServicesBarcode(barcodeContent)
            if (UserDAO.getLoggedUserId() != null) {
                val userWalletList = RealmManager.getWalletListByUser(realm, UserDAO.getLoggedUserId()!!)
                for (uw in userWalletList) {
                    if (uw.walletBrand == brand) containUserBrand = true
                }
            } else {
                doLogoutForSessionExpired()
                return false
            }
        }
        return containUserBrand
    }

    /**
     * Same rule as isOurBrandCode, but the barcode brand is compared with each wallet's BLE
     * local-name prefix, as used for CN connection codes.
     */
    private fun isOurBrandCodeForQrConnection(barcodeContent: String): Boolean {
        var containUserBrand = false
        Realm.getDefaultInstance().use { realm ->
            val brand = FormatUtil.getBrandFromServicesBarcode(barcodeContent)
            if (UserDAO.getLoggedUserId() != null) {
                val userWalletList = RealmManager.getWalletListByUser(realm, UserDAO.getLoggedUserId()!!)
                for (uw in userWalletList) {
                    // here i have to check from the ble name prefix
                    if (uw.walletLocalNamePrefix == brand) containUserBrand = true
                }
            } else {
                doLogoutForSessionExpired()
                return false
            }
        }
        return containUserBrand
    }

    /**
     * Returns false when no privacy record exists for the brand.
     */
    private fun isPrivacyLegalContentAccepted(
        brand: String?
    ): Boolean {
        Realm.getDefaultInstance().use { realm ->
            return PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(brand, realm)?.legalContentAccepted ?: false
        }
    }

    private fun checkBrandByRegex() {
    }

    /**
     * On success, the privacy terms and the wallet are saved before onSuccess(true) runs, so a
     * callback querying Realm comes after both saves. An error or no connection posts a retry
     * alert and does not call back; the retry relaunches this call with the same callback, so a
     * later success reaches the original caller. Other results report false with no alert.
     */
    suspend fun getWallet(walletBrand: String?, bleName: String?, bleNamePrefix: String? = null, onSuccess: (Boolean) -> Unit) {
        if (NetworkConnectionMonitor.isConnected()) {
            showLoading.postValue(Event(true))
            when (val response = repository.getWallet(walletBrand, bleName, bleNamePrefix)) {
                is ResultWrapper.Success -> {
                    showLoading.postValue(Event(false))
                    val wallet = repository.parseWallet(response.response)
                    PrivacyAndTermsDAO.saveWalletPrivacy(listOf(wallet), UserDAO.getUserId())
                    UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId())
                    onSuccess(true)
                }

                is ResultWrapper.Error -> {
                    showLoading.postValue(Event(false))
                    alertDialog.postValue(
                        Event(
                            Alert.Fullscreen(
                                R.string.generic_something_went_wrong_error,
                                R.string.generic_error_retry_no_connection,
                                R.string.retry,
                                { viewModelScope.launch { getWallet(walletBrand, bleName, bleNamePrefix, onSuccess) } },
                                R.string.generic_close,
                                { closeNavigation.postValue(Event(Unit)) }
                            )
                        )
                    )
                    // As offline, only the retry alert is posted: onSuccess waits for the retry.
                }
                else -> {
                    showLoading.postValue(Event(false))
                    // Reached for results other than Success and Error, such as the SSL-pinning,
                    // unavailable and unauthorized cases handled in checkVm.
                    onSuccess(false)
                }
            }
        } else {
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        R.string.generic_something_went_wrong_error,
                        R.string.generic_error_retry_no_connection,
                        R.string.retry,
                        { viewModelScope.launch { getWallet(walletBrand, bleName, bleNamePrefix, onSuccess) } },
                        R.string.generic_close,
                        { closeNavigation.postValue(Event(Unit)) }
                    )
                )
            )
        }
    }

    /**
     * Works like getWallet without the BLE prefix and hands the parsed wallet to the callback. On
     * Error it also reports failure right away, so a caller can get false first and a different
     * answer after a retry.
     */
    suspend fun fetchWallet(walletBrand: String?, bleName: String?, onSuccess: (Boolean, UserWallet?) -> Unit) {
        if (NetworkConnectionMonitor.isConnected()) {
            showLoading.postValue(Event(true))
            when (val response = repository.getWallet(walletBrand, bleName)) {
                is ResultWrapper.Success -> {
                    showLoading.postValue(Event(false))
                    val wallet = repository.parseWallet(response.response)
                    PrivacyAndTermsDAO.saveWalletPrivacy(listOf(wallet), UserDAO.getUserId())
                    UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId())
                    onSuccess(true, wallet)
                }

                is ResultWrapper.Error -> {
                    showLoading.postValue(Event(false))
                    alertDialog.postValue(
                        Event(
                            Alert.Fullscreen(
                                R.string.generic_something_went_wrong_error,
                                R.string.generic_error_retry_no_connection,
                                R.string.retry,
                                { viewModelScope.launch { fetchWallet(walletBrand, bleName, onSuccess) } },
                                R.string.generic_close,
                                { closeNavigation.postValue(Event(Unit)) }
                            )
                        )
                    )
                    onSuccess(false, null)
                }
                else -> {
                    showLoading.postValue(Event(false))
                    onSuccess(false, null)
                }
            }
        } else {
            // Offline, only the retry alert is posted and the callback is not invoked.
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        R.string.generic_something_went_wrong_error,
                        R.string.generic_error_retry_no_connection,
                        R.string.retry,
                        { viewModelScope.launch { fetchWallet(walletBrand, bleName, onSuccess) } },
                        R.string.generic_close,
                        { closeNavigation.postValue(Event(Unit)) }
                    )
                )
            )
        }
    }

    /**
     * Undoes the in-progress state set in barcodeScanned. In this class it is called only from
     * alert buttons, which is what lets the camera accept a new scan.
     */
    private fun resetViewScan() {
        processing = false
        overlayBoxVisible.postValue(false)
        loadingVisible.postValue(false)
        closeVisible.postValue(true)
    }

    private fun isQrCodeFormattedCorrectly(barcodeContent: String): Boolean {
        return VmUtil.isBleNameCorrectlyFormatted(barcodeContent)
    }

    /**
     * Back is ignored while a scan is in progress, until an alert action resets the scan.
     */
    fun backPressed() {
        if (!processing) closeNavigation.postValue(Event(Unit))
    }

    /**
     * Used by checkIsUrl to pick the connectionUrl query parameter and by
     * checkIfIsQrCodeConnection to spot such URLs.
     */
    companion object {
        private const val URL_PARAM_KEY = "connectionUrl"
        private const val URL_SCHEME_HTTP = "http"
        private const val URL_SCHEME_HTTPS = "https"
        private const val URL_QUERY_SEPARATOR_PAIRS = "&"
        private const val URL_QUERY_SEPARATOR_KEY_VALUE = "="
    }

    /**
     * Asks the connection service which brand serves this device. Example: brand "A" with the
     * server answering "B" fetches wallet "B"; if the fetch succeeds, the result is (true,
     * wallet). If the answer is "A", empty or an error, the result stays (false, null).
     * fetchWallet runs its success callback before returning, so result is set by the time it is
     * returned.
     */
    private suspend fun checkVm(brand: String, bleAddress: String): Pair<Boolean, UserWallet?> {
        // The cast gives the Pair its nullable UserWallet type, so the callback can assign a
        // wallet later.
        var result = Pair(false, null as UserWallet?)
        showLoading.postValue(Event(true))
        val response = connectionRepository.checkVm(brand, bleAddress)
        showLoading.postValue(Event(false))
        when (response) {
            is ResultWrapper.Error -> Unit
            is ResultWrapper.SSLPinningError -> Unit
            ResultWrapper.ServiceUnavailableError -> Unit
            ResultWrapper.UnauthorizedError -> Unit
            is ResultWrapper.Success -> {
                response.response.walletBrand?.let {
                    if (it != brand) {
                        fetchWallet(it, bleAddress) { result1, wallet ->
                            result = if (result1) Pair(true, wallet)
                            else Pair(false, null)
                        }
                    }
                }
            }
        }
        return result
    }
}
