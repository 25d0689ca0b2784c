package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import com.google.mlkit.vision.barcode.common.Barcode
import com.renrafen.vending.R
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.repository.QrCodeRepository
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.pagopa_payment.models.PagoPaPaymentModel
import com.renrafen.vending.ui.qrcode_payment_confirmation.TotemPaymentModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.VmUtil
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import com.renrafen.vending.util.network.models.ResultWrapper
import io.realm.Realm
import kotlin.io.use

class ScanQrCodeViewModel : BaseViewModel() {

    //repository used to parse the service data of a verified QR code
    private lateinit var qrCodeRepository: QrCodeRepository
    //global variables to handle payment with pagopa payment code
    private lateinit var pagoPaData: PagoPaPaymentModel
    //global variables to handle proceeding with totem payment
    private lateinit var totemPaymentModel: TotemPaymentModel
    //counter used to alternate the service error alerts
    private var checkServiceErrorNum = 0
    //variable to handle if user already reached a new page to avoid actions on scan view
    private var processing = false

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
        // Clearing processing lets backPressed and closeClicked post closeNavigation again.
        processing = false
        overlayBoxVisible.postValue(false)
        loadingVisible.postValue(false)
        closeVisible.postValue(true)
    }

    /**
     * Make the QR Code call after the Privacy and Terms alert has been shown
     */
    suspend fun callVerifyQrCodeAfterPrivacy(barcode: Barcode, prefixQrCode: String) {
        loadingVisible.postValue(true)
        val response = callVerifyQrCode(barcode, prefixQrCode)
        // The loader is hidden before the response is inspected, so it is off in every branch,
        // error included.
        loadingVisible.postValue(false)
        when (response) {
            is ResultWrapper.Success -> {
                val responseResolved = response.response
                val result = responseResolved.result
                val message = responseResolved.message
                val serviceType = responseResolved.serviceType
                val paymentAmount = responseResolved.paymentAmount
                val serviceDataModel = responseResolved.serviceData?.let {
                    // With no serviceData this stays null, and the null is passed on to the totem
                    // model and the cart event.
                    qrCodeRepository.parseServiceData(it)
                }

                when {
                    // Result values are matched exactly and case-sensitively: "ok", "ko" and
                    // "INSUFFICIENT_CREDIT".
                    result != null && result == "ok" -> {
                        //Check if service type exists
                        //TOTEM_PAYMENT
                        //MICRO_MARKET
                        //WELFARE_SERVICE
                        checkServiceErrorNum = 0

                        // A null or empty serviceType, or one not handled below, falls through to
                        // closeNavigation.
                        if (serviceType?.isNotEmpty() == true) {
                            when (serviceType) {
                                "TOTEM_PAYMENT" -> {
                                    // qrCodeRepository and totemPaymentModel are lateinit and must
                                    // be assigned before a verify call succeeds, or reading them
                                    // throws.
                                    totemPaymentModel.data = serviceDataModel
                                    totemPaymentModel.paymentAmount = paymentAmount
                                    totemPaymentModel.qrCode = barcode.rawValue
                                    // Posted together with the confirmation event so the amount is
                                    // available to the payment screen.
                                    amountToPay.postValue(paymentAmount)
                                    callPaymentConfirmationActivity.postValue(Event(Unit))
                                    return
                                }
                                "MICRO_MARKET" -> {
                                    val walletBrand = FormatUtil.getBrandFromServicesBarcode(barcode.rawValue)
                                    val currentWalletBrand = UserWalletDAO.getCurrentWalletBrand()
                                    // The wallet is switched only when the brand in the code
                                    // differs from the current one, and the switch is recorded as
                                    // a FRIDGE_SCAN.
                                    if (currentWalletBrand != walletBrand) {
                                        MultiWalletManager.saveCurrentWalletWithUserId(
                                            walletBrand, UserDAO.getLoggedUserId(), SwitchWalletType.FRIDGE_SCAN
                                        )
                                    }
                                    cartNavigation.postValue(Event(serviceDataModel))
                                    return
                                }
                                "WELFARE_SERVICE" -> {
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
                                        // Unlike resetViewScan, this leaves processing true, so
                                        // backPressed and closeClicked do nothing while the view
                                        // heads to HOME.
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
        // use closes the Realm instance; a brand with no stored record counts as not accepted.
        return Realm.getDefaultInstance().use {
            PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(brand, it)?.legalContentAccepted ?: false
        }
    }

    /**
     * Check if QR Code format seems correct
     */
    private fun isQrCodeFormattedCorrectly(barcodeContent: String): Boolean {
        return VmUtil.isBleNameCorrectlyFormatted(barcodeContent)
    }

    /**
     * Check if brand code belongs to user's wallets
     */
    private fun isOurBrandCode(barcodeContent: String): Boolean {
        return Realm.getDefaultInstance().use { realm ->
            val brandFromQrCode = FormatUtil.getBrandFromServicesBarcode(barcodeContent)
            val databaseWalletList = RealmManager.getWalletListByUser(realm, UserDAO.getLoggedUserId())
            // Checks run in order: a wallet of the logged user with the same brand, then the JSON
            // payload marker, then a pagoPA code.
            var isOurBrand = databaseWalletList.any { it.walletBrand == brandFromQrCode }

            if(!isOurBrand) {
                // Codes carrying a JSON data payload are accepted as well
                if (barcodeContent.contains("|{\"d\":\"")) {
                    isOurBrand = true

                } else {
                    // Check if it's a pagoPA payment code
                    val qrCodeValues = FormatUtil.getPagoPaParametersFromBarcode(barcodeContent)
                    isOurBrand = qrCodeValues[0] == "PAGOPA"
                }
            }

            // use is inline, so this returns from isOurBrandCode itself, and the Realm instance is
            // still closed on the way out.
            return isOurBrand
        }
    }

    /**
     * Validate QR Code: the device must be in a wallet, be of type 7 or 8 and be online
     */
    private fun isQrCodeFridgeValid(barcodeContent: String): Boolean {
        if (MultiWalletManager.checkDeviceNameInMultiWallet(barcodeContent)) {
            val vmType = FormatUtil.getTypeVM(barcodeContent)
            // Only types 7 and 8 are accepted here, while isBleConnectionCodeValid accepts 0 to 8.
            if (vmType == 7 || vmType == 8) {
                // The online check runs only once the wallet and type checks have passed.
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
        if (MultiWalletManager.checkDeviceNameInMultiWallet(barcodeContent)) {
            val vmType = FormatUtil.getTypeVM(barcodeContent)
            // Types 0 to 8 are accepted, including 7 and 8 from the fridge check.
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
        // While processing is true the close request is ignored.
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
        // pagoPaData is lateinit and must be assigned before this call, or the access throws.
        pagoPaData.fromPagoPaActivity = value
    }
}
