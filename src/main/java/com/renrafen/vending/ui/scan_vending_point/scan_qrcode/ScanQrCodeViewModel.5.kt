package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import androidx.lifecycle.viewModelScope
import com.renrafen.vending.R
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.repository.ConnectionRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.pagopa_payment.models.PagoPaPaymentModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import com.renrafen.vending.util.network.models.ResultWrapper
import kotlinx.coroutines.launch

class ScanQrCodeViewModel (
    private val connectionRepository: ConnectionRepository,
    private val qrConnectionUtil: ScanQrCodeUtils,
    private val pagoPaData : PagoPaPaymentModel

    ): BaseViewModel() {

    companion object {
        private const val QR_PREFIX = "CN-"
    }

    var walletSavedBrand: String? = null

    suspend fun checkVm(brand: String, bleAddress: String): Boolean {
        showLoading.postValue(Event(false))
        val result = connectionRepository.checkVm(vmBrand = brand, bleAddress = bleAddress)
        showLoading.postValue(Event(true))

        return when (result) {
            is ResultWrapper.Success -> {
                val checkVmResponse = result.response
                val vmBrand = checkVmResponse.walletBrand
                // Only a brand that differs from the one passed in leads to wallet handling. A
                // null or identical brand returns false, so no wallet switch or navigation
                // happens.
                if (vmBrand != null && vmBrand != brand) { // retrieve or create wallet
                    var walletCreated = false

                    // If the prefix matches the remote-config BLE regex, the wallet is fetched
                    // before switching. Otherwise the switch uses the wallet data already stored.
                    if (MultiWalletManager.checkDeviceNameWithRegex(deviceName = null, bleNamePrefixFromH24 = checkVmResponse.bleNamePrefix, bleRegexFromRemoteConfig = BleConnectionRegex.value)) {
                        getWallet(walletBrand = vmBrand, bleName = null) { isSuccessful ->
                            if (isSuccessful) {
                                // Without accepted privacy and legal content, the user is sent to
                                // the acceptance screen and no wallet switch happens. This still
                                // counts as handled.
                                if (!isPrivacyLegalContentAccepted(vmBrand)) {
                                    acceptWalletNavigation.postValue(Event(vmBrand))
                                    walletCreated = true
                                } else {
                                    connectionRepository.switchCurrentWallet(walletBrand = vmBrand, switchType = SwitchWalletType.VM_QR_CONNECTION_SCAN)
                                    // This rebuilds the scanned code as prefix, BLE name prefix
                                    // and address. For example, "AB" and "00:11" give
                                    // "CN-AB-00:11". A null prefix gives "CN--00:11".
                                    qrConnectionUtil.setScannedQrCode("${QR_PREFIX}${checkVmResponse.bleNamePrefix?:""}-$bleAddress")
                                    navigateToQrCodeConnection.postValue(Event(Unit))
                                    walletCreated = true
                                }
                            } else {
                                walletCreated = false
                            }
                        }
                    } else if (!isPrivacyLegalContentAccepted(vmBrand)) {
                        acceptWalletNavigation.postValue(Event(vmBrand))
                        walletCreated = true
                    } else {
                        connectionRepository.switchCurrentWallet(walletBrand = vmBrand, switchType = SwitchWalletType.VM_QR_CONNECTION_SCAN)
                        qrConnectionUtil.setScannedQrCode("${QR_PREFIX}${checkVmResponse.bleNamePrefix?:""}-$bleAddress")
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
     * This resets the shared PagoPa model to its defaults: flags become false and everything else
     * becomes null.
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
     * The retry callbacks call this function again with the same arguments, so every retry hands
     * the same onSuccess back.
     */
    suspend fun fetchWallet(walletBrand: String?, bleName: String?, bleNamePrefix: String? = null, onSuccess: (Boolean, UserWallet?) -> Unit) {
        // Check Network connection
        if (!NetworkConnectionMonitor.Network.isConnected()){
            alertDialog.postValue(
                Event(
                    Alert.Fullscreen(
                        titleResID = R.string.generic_something_went_wrong_error,
                        descriptionResID = R.string.generic_error_retry_no_connection,
                        downText = R.string.retry,
                        downCallback = {
                            viewModelScope.launch {
                                fetchWallet(walletBrand, bleName, bleNamePrefix, onSuccess)
                            }
                        },
                        upText = R.string.generic_close,
                        upCallback = {closeNavigation.postValue(Event(Unit))},
                    )
                )
            )
            // Here onSuccess is not called. The caller hears back only when a retry reaches the
            // network call.
            return
        }
        showLoading.postValue(Event(true))
        val result = connectionRepository.getWallet(walletBrand, bleName, bleNamePrefix)
        showLoading.postValue(Event(false))

        when (result) {
            is ResultWrapper.Success -> {
                val wallet = connectionRepository.parseWallet(result.response)
                // The privacy data and wallet are stored, and walletSavedBrand is set, before
                // onSuccess runs. This lets the callback read them.
                PrivacyAndTermsDAO.saveWalletPrivacy(listOf(wallet), UserDAO.getUserId())
                UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId())
                walletSavedBrand = wallet.walletBrand
                onSuccess.invoke(true, wallet)
            }
            is ResultWrapper.Error -> {
                alertDialog.postValue(
                    Event(
                        Alert.Fullscreen(
                            titleResID = R.string.generic_something_went_wrong_error,
                            descriptionResID = R.string.generic_error_retry_no_connection,
                            downText = R.string.retry,
                            downCallback = {
                                viewModelScope.launch {
                                    fetchWallet(walletBrand, bleName, bleNamePrefix, onSuccess)
                                }
                            },
                            upText = R.string.generic_close,
                            upCallback = {closeNavigation.postValue(Event(Unit))}
                        )
                    )
                )
                // The alert and a false result are both delivered. A later retry can call
                // onSuccess again, so the callback may run more than once.
                onSuccess.invoke(false, null)
            }
            is ResultWrapper.UnauthorizedError -> onSuccess.invoke(false, null)
            is ResultWrapper.SSLPinningError -> onSuccess.invoke(false, null)
            is ResultWrapper.ServiceUnavailableError -> onSuccess.invoke(false, null)
        }
    }
}
