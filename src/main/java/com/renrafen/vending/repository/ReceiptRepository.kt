/*
 * Builds and sends the app's payment and ticket requests to the vending backend: paying a
 * remaining amount, finalizing that payment, opening a fridge ticket, and adding a one-click
 * payment method and finalizing it. Each method first fills a request with the same shared fields,
 * taken from RequestHelper, the stored user id and the current wallet brand. It then hands the
 * call to safeApiCall from BaseRepository, which returns a ResultWrapper. No state is kept between
 * calls, so every request reads those values fresh when it is built.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.api.SmartVendingApi
import com.renrafen.vending.util.network.models.AddPaymentMethodFinalizeRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickResponse
import com.renrafen.vending.util.network.models.PaymentMethodOneClickListResponse
import com.renrafen.vending.util.network.models.PurchasePayRemainingFinalizeRequest
import com.renrafen.vending.util.network.models.PurchasePayRemainingFinalizeResponse
import com.renrafen.vending.util.network.models.PurchasePayRemainingRequest
import com.renrafen.vending.util.network.models.PurchasePayRemainingResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import javax.inject.Inject
import retrofit2.Response

// API calls go through the shared client from HttpClientSelector, not the injected instance.
class ReceiptRepository @Inject constructor(
    smartVendingApi: SmartVendingApi,
    private val requestHelper: RequestHelper
) : BaseRepository() {

    /**
     * Sends the remaining-payment request, with the payment method derived from the machine mode,
     * and returns the wrapped server response.
     */
    suspend fun purchasePayRemaining(bleAddress : String?, sessionToken:Long, mode: VmMode): ResultWrapper<PurchasePayRemainingResponse> {
        // A CreditCardMode sends its own type string and a WalletMode sends "WALLET". Any other
        // VmMode sends an empty string, so the server gets no method id for it.
        val type = when (mode) {
            is CreditCardMode -> mode.type
            is WalletMode -> "WALLET"
            else -> ""
        }
        // The client timestamp and the user and wallet values are read now, while the request is
        // built, not when it is sent. A missing wallet brand is sent as an empty string.
        val request = PurchasePayRemainingRequest(
            vmKey = requestHelper.composeAppVersionParam(),
            vmCode = requestHelper.composeAppKeyParam(),
            appToken = requestHelper.composeAppCrcParam(),
            lang = requestHelper.composeLanguageParam(),
            device = requestHelper.composeDeviceIdParam(),
            smsBrand = requestHelper.composeBrandParam(),
            tsClient = requestHelper.composeClientTimestampParam(),
            userId = UserDAO.getUserId(),
            walletId = UserWalletDAO.getCurrentWalletBrand() ?: "",
            macAddressEsp32 = FormatUtil.cleanMacAddress(bleAddress),
            paymentMethodId = type,
            sessionToken = sessionToken
        )

        return safeApiCall {
            // The `!!` means that a null client from HttpClientSelector throws a
            // NullPointerException inside this block before any request is made.
            HttpClientSelector.getSmartVendingApi()!!.purchasePayRemaining(
                purchasePayRemainingRequest = request
            )
        }
    }

    /**
     * Builds the same request as purchasePayRemaining but always sends "CREDIT_CARD", whatever the
     * mode. Its bleAddress is non-null, unlike the mode-based variant.
     */
    suspend fun purchasePayRemainingWithCreditCard(bleAddress : String, sessionToken:Long): ResultWrapper<PurchasePayRemainingResponse> {
        // This request differs from the one in purchasePayRemaining only in the fixed
        // paymentMethodId, so a change to the shared fields must be made in both.
        val request = PurchasePayRemainingRequest(
            vmKey = requestHelper.composeAppVersionParam(),
            vmCode = requestHelper.composeAppKeyParam(),
            appToken = requestHelper.composeAppCrcParam(),
            lang = requestHelper.composeLanguageParam(),
            device = requestHelper.composeDeviceIdParam(),
            smsBrand = requestHelper.composeBrandParam(),
            tsClient = requestHelper.composeClientTimestampParam(),
            userId = UserDAO.getUserId(),
            walletId = UserWalletDAO.getCurrentWalletBrand() ?: "",
            macAddressEsp32 = FormatUtil.cleanMacAddress(bleAddress),
            paymentMethodId = "CREDIT_CARD",
            sessionToken = sessionToken
        )

        return safeApiCall {
            HttpClientSelector.getSmartVendingApi()!!.purchasePayRemaining(
                purchasePayRemainingRequest = request
            )
        }
    }

    /**
     * Sends the order number to the finalize endpoint. A null orderNum is passed through unchanged
     * to the request.
     */
    suspend fun purchasePayRemainingFinalize(orderNum: String?): ResultWrapper<PurchasePayRemainingFinalizeResponse> {
        // Carries no MAC address or session token, only the shared fields and the order number. As
        // in the purchase requests, a null wallet brand becomes "".
        val request = PurchasePayRemainingFinalizeRequest(
            vmKey = requestHelper.composeAppVersionParam(),
            vmCode = requestHelper.composeAppKeyParam(),
            appToken = requestHelper.composeAppCrcParam(),
            lang = requestHelper.composeLanguageParam(),
            device = requestHelper.composeDeviceIdParam(),
            smsBrand = requestHelper.composeBrandParam(),
            tsClient = requestHelper.composeClientTimestampParam(),
            userId = UserDAO.getUserId(),
            walletId = UserWalletDAO.getCurrentWalletBrand() ?: "",
            orderNum= orderNum
        )

        return safeApiCall {
            HttpClientSelector.getSmartVendingApi()!!.purchasePayRemainingFinalize(
                purchasePayRemainingFinalizeRequest = request
            )
        }
    }

    /**
     * Opens a ticket of type "FRIDGE" for the machine at bleAddress. The result keeps the raw
     * Retrofit Response inside the ResultWrapper, so callers can read the HTTP status and headers
     * themselves.
     */
    suspend fun openFridgeTicket(
       hasNfc: Boolean,
       bleAddress: String,
       sessionToken: Long
    ): ResultWrapper<Response<TicketClusteredResponse>> {
        // Unlike the payment requests, this one sends the wallet brand as it is, even when it is
        // null. It adds device details from android.os.Build, and sends whether NFC was used as
        // the string "true" or "false".
        val request = TicketClusteredRequest(
            vmKey = requestHelper.composeAppVersionParam(),
            vmCode = requestHelper.composeAppKeyParam(),
            appToken = requestHelper.composeAppCrcParam(),
            lang = requestHelper.composeLanguageParam(),
            smsBrand = requestHelper.composeBrandParam(),
            tsClient = requestHelper.composeClientTimestampParam(),
            device = requestHelper.composeDeviceIdParam(),
            userId = UserDAO.getUserId(),
            walletId = UserWalletDAO.getCurrentWalletBrand(),
            type = "FRIDGE",
            phoneBrand = android.os.Build.BRAND,
            phoneModel = android.os.Build.MODEL,
            isNFCUsed = hasNfc.toString(),
            androidOsVersion = android.os.Build.VERSION.RELEASE,
            macAddressEsp32 = FormatUtil.cleanMacAddress(bleAddress),
            sessionToken = sessionToken
        )

        return safeApiCall {
            HttpClientSelector.getSmartVendingApi()!!.openTicket(
                ticketClusteredRequest = request
            )
        }
    }

    /**
     * Takes no arguments: the request holds only the shared client, user and wallet fields.
     */
    suspend fun addNewPaymentMethod(): ResultWrapper<AddPaymentMethodOneClickResponse> {
        // The wallet brand is passed without a fallback here, so a null brand reaches the request
        // object as null.
        val request = AddPaymentMethodOneClickRequest(
            vmKey = requestHelper.composeAppVersionParam(),
            vmCode = requestHelper.composeAppKeyParam(),
            appToken = requestHelper.composeAppCrcParam(),
            lang = requestHelper.composeLanguageParam(),
            smsBrand = requestHelper.composeBrandParam(),
            device = requestHelper.composeDeviceIdParam(),
            tsClient = requestHelper.composeClientTimestampParam(),
            userId = UserDAO.getUserId(),
            walletId = UserWalletDAO.getCurrentWalletBrand()
        )

        return safeApiCall {
            HttpClientSelector.getSmartVendingApi()!!.addOneClickPaymentMethod(
                addPaymentMethodOneClickRequest = request
            )
        }
    }

    /**
     * Finalizes adding a payment method for the given order number. The result is typed as a
     * payment method list response rather than a single method.
     */
    suspend fun finalizeAddPaymentMethod(orderNumber: String?): ResultWrapper<PaymentMethodOneClickListResponse> {
        // Same shared fields as addNewPaymentMethod plus orderNum. The wallet brand and
        // orderNumber are both forwarded as they are, including when they are null.
        val request = AddPaymentMethodFinalizeRequest(
            vmKey = requestHelper.composeAppVersionParam(),
            vmCode = requestHelper.composeAppKeyParam(),
            appToken = requestHelper.composeAppCrcParam(),
            lang = requestHelper.composeLanguageParam(),
            device = requestHelper.composeDeviceIdParam(),
            smsBrand = requestHelper.composeBrandParam(),
            tsClient = requestHelper.composeClientTimestampParam(),
            userId = UserDAO.getUserId(),
            walletId = UserWalletDAO.getCurrentWalletBrand(),
            orderNum = orderNumber
        )

        return safeApiCall {
            HttpClientSelector.getSmartVendingApi()!!.addPaymentMethodFinalize(
                addPaymentMethodFinalizeRequest = request
            )
        }
    }

}
