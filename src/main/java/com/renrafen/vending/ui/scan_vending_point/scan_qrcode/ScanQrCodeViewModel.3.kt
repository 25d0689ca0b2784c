package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import androidx.lifecycle.viewModelScope
import com.google.mlkit.vision.barcode.common.Barcode
import com.renrafen.vending.R
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.repository.QrCodeRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.pagopa_payment.models.NavigationCodes
import com.renrafen.vending.ui.pagopa_payment.models.PagoPaPaymentModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.VerifyQrCodeResponse
import io.realm.Realm
import kotlinx.coroutines.launch
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import javax.inject.Inject

class ScanQrCodeViewModel @Inject constructor(
    private val qrCodeRepository: QrCodeRepository,
    private val qrConnectionUtil: ScanQrCodeUtils,
    private val pagoPaData: PagoPaPaymentModel
) : BaseViewModel() {

    var walletSavedBrand: String? = null

    private fun checkIfIsQrCodeConnection(barcode: String): Boolean {
        // Matches "connectionUrl" anywhere in the text, not only as a query key.
        return barcode.contains("connectionUrl") ||
                FormatUtil.getPrefixFromBarcode(barcode) == "CN"
    }

    // Returns the decoded "connectionUrl" query parameter of an http(s) URL, otherwise the trimmed input
    private fun checkIsUrl(value: String?): String? {
        val raw = value?.trim() ?: return null
        // Strings holding whitespace cannot be a single URL, so they skip URI parsing and come
        // back trimmed but otherwise unchanged.
        if (raw.isEmpty() || raw.any { it.isWhitespace() }) return raw
        val uri = try {
            URI(raw)
        } catch (e: Exception) {
            // Anything java.net.URI rejects is treated as plain text rather than an error.
            return raw
        }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return raw
        if (uri.host.isNullOrBlank()) return raw

        // The raw (still percent-encoded) query is split first and each key and value decoded
        // afterwards, so an encoded "&" or "=" inside a value does not break the pair.
        val query = uri.rawQuery ?: return raw
        for (pair in query.split("&")) {
            if (pair.isBlank()) continue
            val idx = pair.indexOf("=")
            val rawKey = if (idx >= 0) pair.substring(0, idx) else pair
            // A pair without "=" counts as a key with an empty value, e.g. "?connectionUrl" yields
            // "".
            val rawValue = if (idx >= 0) pair.substring(idx + 1) else ""
            val key = URLDecoder.decode(rawKey, StandardCharsets.UTF_8.name())
            if (key == "connectionUrl") {
                // The first matching key wins; URLDecoder also turns "+" into a space, e.g.
                // "a+b%2Fc" becomes "a b/c".
                return URLDecoder.decode(rawValue, StandardCharsets.UTF_8.name())
            }
        }
        return raw
    }

    // SET NEXT NAVIGATION PAGO_PA
    fun setNavigationPagoPa(destination: NavigationCodes){
        pagoPaData.setNavigationAfterPrivacy(destination)
    }

    fun getPagoPaHasPrivacyLink() = pagoPaData.getTermsUrl() != null

    /**
     * Both the fiscal code and the warning code must be present.
     */
    fun getPagoPaHasInitData() = pagoPaData.getFiscalCode() != null && pagoPaData.getWarningCode() != null

    private fun checkIfIsQrCodePagoPa(barcode: String): Boolean {
        return FormatUtil.getPagoPaPrefixFromBarcode(barcode) == "PAGOPA"
    }

    fun getPagoPaEnabled() : Boolean? {
        return pagoPaData.getCanAccessPagoPa()
    }

    suspend fun getWallet(walletBrand: String?, bleName: String?, bleNamePrefix: String? = null, onSuccess: (Boolean) -> Unit){
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            getAlertDialog().postValue(
                Event(
                    Alert.Fullscreen(
                        title = R.string.generic_something_went_wrong_error,
                        text = R.string.generic_error_retry_no_connection,
                        confirmText = R.string.retry,
                        confirmAction = {
                            viewModelScope.launch { getWallet(walletBrand, bleName, bleNamePrefix, onSuccess) }
                        },
                        dismissText = R.string.generic_close,
                        dismissAction = {
                            closeNavigation.postValue(Event(Unit))
                        }
                    )
                )
            )
            // The offline path returns without calling onSuccess; the callback fires only after a
            // request completes.
            return
        } else {
            // The loading indicator is hidden whatever the result, before the result is inspected.
            getShowLoading().postValue(Event(true))
            val result = qrCodeRepository.getWallet(walletBrand, bleName, bleNamePrefix)
            getShowLoading().postValue(Event(false))
            when(result){
                is ResultWrapper.Success -> {
                    val wallet = qrCodeRepository.parseWallet(result.response)
                    PrivacyAndTermsDAO.saveWalletPrivacy(listOf(wallet), UserDAO.getUserId())
                    UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId())
                    walletSavedBrand = wallet.walletBrand
                    onSuccess(true)
                }
                is ResultWrapper.Error -> {
                    getAlertDialog().postValue(
                        Event(
                            Alert.Fullscreen(
                                title = R.string.generic_something_went_wrong_error,
                                text = R.string.generic_error_retry_no_connection,
                                confirmText = R.string.retry,
                                confirmAction = {
                                    viewModelScope.launch {getWallet(walletBrand, bleName, bleNamePrefix, onSuccess) }
                                },
                                dismissText = R.string.generic_close,
                                dismissAction = {
                                    closeNavigation.postValue(Event(Unit))
                                }
                            )
                        )
                    )
                    // The alert and onSuccess(false) are both delivered; a retry from the alert
                    // repeats the call with the same arguments and callback.
                    onSuccess(false)
                }
                else -> {
                    onSuccess(false)
                }
            }
        }
    }

    /**
     * Unlike the getWallet alerts, retry here resets the scan view instead of repeating a request.
     */
    internal fun handleGenericError() {
        getAlertDialog().postValue(
            Event(
                Alert.Fullscreen(
                    title = R.string.generic_something_went_wrong_error,
                    text = R.string.generic_error_retry_no_connection,
                    confirmText = R.string.retry,
                    confirmAction = {
                        resetViewScan()
                    },
                    dismissText = R.string.generic_close,
                    dismissAction = {
                        closeNavigation.postValue(Event(Unit))
                    }
                )
            )
        )
    }

    fun isCalledFromHome(): Boolean = qrConnectionUtil.iscalledFrom == "HOME"

    // CALL VERIFY_QR_CODE API
    private suspend fun callVerifyQrCode(barcode: Barcode, prefixQrCode: String?) : ResultWrapper<VerifyQrCodeResponse>{
        val realm = Realm.getDefaultInstance()
        // use closes the Realm instance once the brand is read, so no managed object leaves this
        // block.
        val brand = realm.use {
            UserWalletDAO.getCurrentWallet(it).walletBrand
        }
        // Only the "TP" prefix sends the "CHECK_PAYMENT" operation; every other prefix sends null.
        return if (prefixQrCode == "TP") {
            wrapApiCall {
                // rawValue must be non-null here; !! throws otherwise.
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
}
