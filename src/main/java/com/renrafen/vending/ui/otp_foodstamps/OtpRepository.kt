/*
 * Builds the OTP generate and verify requests and sends them through the inherited safeApiCall.
 * Both requests start with the same seven client parameters from requestHelper, followed by the
 * stored user id and the current wallet brand, which becomes an empty string when none is stored.
 * The verify request also adds the OTP text, the action and an optional service. The API client is
 * read from HttpClientSelector at call time rather than from the injected api, so it must be set
 * by then, since it is asserted non-null inside the call block.
 */
package com.renrafen.vending.ui.otp_foodstamps

import com.renrafen.vending.manager.bluetooth.VmModeManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.repository.BaseConnectionRepository
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.api.SmartVendingApi
import com.renrafen.vending.util.network.models.GenerateOtpRequest
import com.renrafen.vending.util.network.models.GenerateOtpResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.VerifyOtpRequest
import com.renrafen.vending.util.network.models.VerifyOtpResponse
import javax.inject.Inject

/**
 * Repository that handles all the OTP operations.
 */
class OtpRepository @Inject constructor(
    smartVendingApi: SmartVendingApi,
    requestHelper: RequestHelper,
    vmModeManager: VmModeManager
) : BaseConnectionRepository(smartVendingApi, requestHelper, vmModeManager) {

    /**
     * Sends the API request to generate the OTP String to the server.
     */
    suspend fun sendGenerateOtpRequest(): ResultWrapper<GenerateOtpResponse> {

        // Arguments are positional, so their order must match GenerateOtpRequest's constructor.
        val generateOtpRequest = GenerateOtpRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand() ?: ""
            )

        // The response reaches the caller wrapped in a ResultWrapper by safeApiCall, not as the
        // raw API result.
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.generateUserOtp(generateOtpRequest)
        }

    }

    /**
     * Sends the API request to verify an OTP String to the server.
     */
    suspend fun sendVerifyOtpRequest(
        otpString: String,
        action: String,
        service: String? = null
    ): ResultWrapper<VerifyOtpResponse> {

        // A service equal to the text "null", as produced when the activity stringifies a missing
        // SERVICE_SELECTED, is sent as a real null. For example, "null" becomes null and "card"
        // stays "card".
        val verifyOtpRequest = VerifyOtpRequest(
            requestHelper.composeAppVersionParam(),
            requestHelper.composeAppKeyParam(),
            requestHelper.composeAppCrcParam(),
            requestHelper.composeLanguageParam(),
            requestHelper.composeDeviceIdParam(),
            requestHelper.composeBrandParam(),
            requestHelper.composeClientTimestampParam(),
            UserDAO.getUserId(),
            UserWalletDAO.getCurrentWalletBrand() ?: "",
            otpString,
            action,
            if (service == "null")
                 null
            else
                service,
            )

        // This uses the same client lookup and wrapping as the generate call, so both calls depend
        // on the same client being set.
        return safeApiCall {
            HttpClientSelector.smartVendingApi!!.verifyUserOtp(verifyOtpRequest)
        }
    }
}
