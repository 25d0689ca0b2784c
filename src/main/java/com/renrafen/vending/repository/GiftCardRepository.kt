/*
 * Wraps the vending backend's shopping endpoints for gift cards: it reads the catalog, retailer
 * detail and payment methods, runs a checkout that is later finalized with a payment-method order
 * number, and adds a one-click payment method in two calls. Each request takes shared parameters
 * from RequestHelper, the user id from UserDAO and the wallet brand from UserWalletDAO. Each call
 * runs inside safeApiCall and returns a ResultWrapper. No state is kept between calls, and any
 * order number is passed in by the caller.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.manager.bluetooth.VmModeManager
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.model.WelfareCardMode
import com.renrafen.vending.model.dto.ShoppingCatalogResponse
import com.renrafen.vending.model.dto.ShoppingPaymentMethodResponse
import com.renrafen.vending.model.dto.ShoppingRetailerDetailResponse
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.api.SmartVendingApi
import com.renrafen.vending.util.network.models.AddPaymentMethodFinalizeRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickResponse
import com.renrafen.vending.util.network.models.PaymentMethodOneClickListResponse
import com.renrafen.vending.util.network.models.PaymentMethodResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.ShoppingCheckoutFinalizeRequest
import com.renrafen.vending.util.network.models.ShoppingCheckoutFinalizeResponse
import com.renrafen.vending.util.network.models.ShoppingCheckoutProductRequest
import com.renrafen.vending.util.network.models.ShoppingCheckoutProductResponse

import io.realm.Realm

import javax.inject.Inject

/**
 * Injected dependencies go to the base repository, but every call below goes through
 * HttpClientSelector.smartVendingApi. That client must be set before use, or the !! throws.
 */
class GiftCardRepository @Inject constructor(
    smartVendingApi: SmartVendingApi,
    requestHelper: RequestHelper,
    vmModeManager: VmModeManager,
) : BaseConnectionRepository(smartVendingApi, requestHelper, vmModeManager) {

    suspend fun getShoppingCatalog(): ResultWrapper<ShoppingCatalogResponse> {
        // use closes the Realm when the block ends, including on the early return. The wallet
        // brand is copied into a plain String before the network call.
        Realm.getDefaultInstance().use { realm ->
            val walletBrand = UserWalletDAO.getCurrentWallet(realm)?.walletBrand ?: ""
            // With no current wallet, the brand is sent as an empty string rather than null.
            return safeApiCall { HttpClientSelector.smartVendingApi!!.getShoppingCatalog(requestHelper.composeBaseQueryParam(), UserDAO.getLoggedUserId(), walletBrand) }
        }
    }

    suspend fun getShoppingRetailerDetail(retailerId: String?): ResultWrapper<ShoppingRetailerDetailResponse> {
        // Same Realm and brand handling as getShoppingCatalog. retailerId is passed through
        // unchecked, even when null.
        Realm.getDefaultInstance().use { realm ->
            val walletBrand = UserWalletDAO.getCurrentWallet(realm)?.walletBrand ?: ""
            return safeApiCall { HttpClientSelector.smartVendingApi!!.getShoppingRetailerDetail(requestHelper.composeBaseQueryParam(), UserDAO.getLoggedUserId(), walletBrand, retailerId) }
        }
    }

    suspend fun getShoppingPaymentMethods(): ResultWrapper<ShoppingPaymentMethodResponse> {
        // Same pattern as the catalog call, with a different endpoint.
        Realm.getDefaultInstance().use { realm ->
            val walletBrand = UserWalletDAO.getCurrentWallet(realm)?.walletBrand ?: ""
            return safeApiCall { HttpClientSelector.smartVendingApi!!.getShoppingPaymentMethods(requestHelper.composeBaseQueryParam(), UserDAO.getLoggedUserId(), walletBrand) }
        }
    }

    suspend fun shoppingCheckoutProduct(
        mode: VmMode?, productCode: String?, quantity: Int, shoppingOrderId: String?
    ): ResultWrapper<ShoppingCheckoutProductResponse> {
        // Maps the payment mode to the type string the server expects. A CreditCardMode supplies
        // its own type, a wallet becomes "WALLET", a welfare card becomes "WELFARE_CARD", and null
        // or any other mode becomes an empty string.
        val type = when {
            mode is CreditCardMode -> mode.type
            mode is WalletMode -> "WALLET"
            mode is WelfareCardMode -> "WELFARE_CARD"
            else -> ""
        }
        // Arguments are positional, so their order must match the ShoppingCheckoutProductRequest
        // constructor. Here the brand falls back to "" when absent.
        val request = ShoppingCheckoutProductRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand() ?: "",
            productCode, quantity,
            type,
            if (mode is CreditCardMode) mode.creditCard?.cardId
            else if (mode is WelfareCardMode) mode.paymentMethodId
            else null,
            shoppingOrderId
        )
        return safeApiCall { HttpClientSelector.smartVendingApi!!.shoppingCheckoutProduct(request) }
    }

    /**
     * Second checkout step, driven only by the order number the caller received earlier. It
     * carries no product or mode.
     */
    suspend fun shoppingCheckoutFinalize(paymentMethodOrderNumber: String?): ResultWrapper<ShoppingCheckoutFinalizeResponse> {
        // Uses the same leading parameters as the checkout request, in the same order.
        val request = ShoppingCheckoutFinalizeRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand() ?: "",
            paymentMethodOrderNumber
        )
        return safeApiCall { HttpClientSelector.smartVendingApi!!.shoppingCheckoutFinalize(request) }
    }

    suspend fun addNewPaymentMethod(): ResultWrapper<AddPaymentMethodOneClickResponse> {
        // Here the wallet brand is passed as returned, possibly null, without the "" fallback used
        // in checkout.
        val request = AddPaymentMethodOneClickRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand()
        )
        return safeApiCall { HttpClientSelector.smartVendingApi!!.addOneClickPaymentMethod(request) }
    }

    /**
     * Finishes adding a payment method using the caller's order number, and returns the updated
     * one-click list.
     */
    suspend fun finalizeAddPaymentMethod(orderNumber: String?): ResultWrapper<PaymentMethodOneClickListResponse> {
        val request = AddPaymentMethodFinalizeRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand(),
            orderNumber
        )
        return safeApiCall { HttpClientSelector.smartVendingApi!!.addPaymentMethodFinalize(request) }
    }

    /**
     * Each server entry is converted through VmModeManager. Entries it maps to null are dropped,
     * so the result can be shorter than the input or empty.
     */
    fun parsePaymentMethods(paymentMethods: List<PaymentMethodResponse>): List<VmMode> =
        paymentMethods.mapNotNull { vmModeManager.getOnlinePaymentMethod(it, false) }
}
