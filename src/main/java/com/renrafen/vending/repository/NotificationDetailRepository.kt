/*
 * Sends notification, purchase-list and one-click payment-method requests to the vending backend
 * and returns each server answer as a ResultWrapper. Each method builds a request from
 * RequestHelper's common app, device, language and timestamp fields, plus the user id from UserDAO
 * or from the caller. It then runs the call through the inherited safeApiCall. Every call goes to
 * the API returned by HttpClientSelector, not to the constructor's smartVendingApi.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.manager.bluetooth.VmModeManager
import com.renrafen.vending.model.dto.UpdateNotificationsResponse
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.api.SmartVendingApi
import com.renrafen.vending.util.network.models.AddPaymentMethodFinalizeRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickResponse
import com.renrafen.vending.util.network.models.FridgePurchaseListResponse
import com.renrafen.vending.util.network.models.NotificationDetailResponse
import com.renrafen.vending.util.network.models.PaymentMethodOneClickListResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.UpdateStatusRequest
import javax.inject.Inject

class NotificationDetailRepository @Inject constructor(
    smartVendingApi: SmartVendingApi,
    requestHelper: RequestHelper,
    vmModeManager: VmModeManager
) :
    BaseConnectionRepository(smartVendingApi, requestHelper, vmModeManager) {
    /**
     * Marks the given notification ids with one status in a single request; both values are passed
     * on unchecked, including null.
     */
    suspend fun updateNotificationState(
        status: String?,
        notificationId: IntArray?
    ): ResultWrapper<UpdateNotificationsResponse> {
        // The non-null assertion on requestHelper sits outside safeApiCall, so a null helper
        // throws to the caller before any request is made. The later uses rely on the smart cast
        // it gives.
        val updateStatusRequest = UpdateStatusRequest(
            requestHelper!!.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            status,
            notificationId
        )

        // The API is looked up at call time inside the lambda, so a null from HttpClientSelector
        // fails only when safeApiCall runs the block.
        return safeApiCall {
            HttpClientSelector.getSmartVendingApi()!!.updateNotificationStatus(updateStatusRequest)
        }
    }

    /**
     * Unlike updateNotificationState, the user id here comes from the caller rather than from
     * UserDAO.
     */
    suspend fun getNotificationDetail(
        userId: String?,
        notificationId: String?
    ): ResultWrapper<NotificationDetailResponse> {
        // The base query parameters are built inside the lambda, so their client timestamp is
        // taken when the call runs.
        return safeApiCall {
            HttpClientSelector.getSmartVendingApi()!!.getNotificationDetail(
                requestHelper!!.composeBaseQueryParam(),
                userId,
                notificationId
            )
        }
    }

    /**
     * All filters are forwarded as given. Only sessionToken is a non-null Long; the others may be
     * null.
     */
    suspend fun getPurchaseList(
        userId: String?,
        walletBrand: String?,
        bleAddress: String?,
        sessionToken: Long,
        paymentMethodType: String?
    ): ResultWrapper<FridgePurchaseListResponse> {
        return safeApiCall {
            HttpClientSelector.getSmartVendingApi()!!.getPurchasesList(
                requestHelper!!.composeBaseQueryParam(),
                userId,
                walletBrand,
                bleAddress,
                sessionToken,
                paymentMethodType
            )
        }
    }

    /**
     * The request carries only the common fields, the stored user id and the current wallet brand,
     * with no caller input.
     */
    suspend fun addNewPaymentMethod(): ResultWrapper<AddPaymentMethodOneClickResponse> {
        val addPaymentinMethodRequest = AddPaymentMethodOneClickRequest(
            requestHelper!!.composeAppVersionParam(),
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
            HttpClientSelector.getSmartVendingApi()!!.addOneClickPaymentMethod(
                addPaymentinMethodRequest
            )
        }
    }

    /**
     * Sends the same user and wallet-brand fields as addNewPaymentMethod, plus the given order
     * number, and expects the one-click payment-method list back.
     */
    suspend fun finalizeAddPaymentMethod(orderNumber: String?): ResultWrapper<PaymentMethodOneClickListResponse> {
        val addPaymentinMethodRequest = AddPaymentMethodFinalizeRequest(
            requestHelper!!.composeAppVersionParam(),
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
            HttpClientSelector.getSmartVendingApi()!!.addPaymentMethodFinalize(
                addPaymentinMethodRequest
            )
        }
    }
}
