/*
 * Manages the user's one-click payment methods: it lists them, starts and finalizes adding one,
 * deletes one and sets the default. Each of these calls goes through the shared client in
 * HttpClientSelector and is wrapped in safeApiCall, which returns a ResultWrapper. Every request
 * carries the app parameters from RequestHelper, plus the user id from UserDAO and the wallet
 * brand from UserWalletDAO, all read at call time. Adding is split into a start request and a
 * separate finalize request that takes an order number. parsePaymentMethodList turns a list
 * response into UI models.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.payment_methods.models.PaymentMethodModel
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.api.SmartVendingApi
import com.renrafen.vending.util.network.models.AddPaymentMethodFinalizeRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickResponse
import com.renrafen.vending.util.network.models.EditPaymentMethodOneClickRequest
import com.renrafen.vending.util.network.models.PaymentMethodOneClickListResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import javax.inject.Inject

class PaymentMethodRepository @Inject constructor(
    smartVendingApi: SmartVendingApi,
    private val requestHelper: RequestHelper
) : BaseRepository() {

    /**
     * Unlike the other calls, this one sends no request object: the common parameters come from
     * composeBaseQueryParam, and the user id and wallet brand are passed as separate arguments.
     */
    suspend fun getPaymentMethods(): ResultWrapper<PaymentMethodOneClickListResponse?> {
        return safeApiCall {
            // The !! throws a NullPointerException if HttpClientSelector.smartVendingApi has not
            // been set, so the shared client must be assigned before any method here runs.
            HttpClientSelector.smartVendingApi!!.getPaymentMethodsOneClick(
                requestHelper.composeBaseQueryParam(),
                UserDAO.getUserId(),
                UserWalletDAO.getCurrentWalletBrand()
            )
        }
    }

    /**
     * The start request holds the seven RequestHelper parameters, the user id and the wallet
     * brand, but no payment method id.
     */
    suspend fun addNewPaymentMethod(): ResultWrapper<AddPaymentMethodOneClickResponse?> {
        // The request is built before the call, outside the guarded block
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
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.addOneClickPaymentMethod(request)
        }
    }

    /**
     * Builds the same EditPaymentMethodOneClickRequest as setDefaultPaymentMethod and differs only
     * in the endpoint called. paymentMethodId is passed through as given, including null, and any
     * check is left to the server.
     */
    suspend fun deletePaymentMethod(paymentMethodId: String?): ResultWrapper<PaymentMethodOneClickListResponse?> {
        val request = EditPaymentMethodOneClickRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand(),
            paymentMethodId
        )
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.deleteOneClickPaymentMethod(request)
        }
    }

    /**
     * Both editing calls return the list response type, so callers can refresh the list from the
     * result without calling getPaymentMethods again.
     */
    suspend fun setDefaultPaymentMethod(paymentMethodId: String?): ResultWrapper<PaymentMethodOneClickListResponse?> {
        val request = EditPaymentMethodOneClickRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand(),
            paymentMethodId
        )
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.setDefaultOneClickPaymentMethod(request)
        }
    }

    /**
     * orderNumber is forwarded unchecked and may be null. Like the edit calls, this returns the
     * list response type.
     */
    suspend fun finalizeAddPaymentMethod(orderNumber: String?): ResultWrapper<PaymentMethodOneClickListResponse?> {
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
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.addPaymentMethodFinalize(request)
        }
    }

    /**
     * Maps each entry one-to-one and keeps server order, so an empty mopOneClickList gives an
     * empty list. The parameter is non-null, so callers must first unwrap the nullable response
     * from a ResultWrapper.
     */
    fun parsePaymentMethodList(response: PaymentMethodOneClickListResponse): List<PaymentMethodModel> {
        return response.mopOneClickList.map {
            PaymentMethodModel(
                id = it.paymentMethodId,
                name = it.paymentMethodName,
                identifier = it.paymentMethodIdentifier,
                iconUrl = it.paymentMethodIconUrl,
                isDefault = it.paymentMethodIsDefault
            )
        }
    }

}
