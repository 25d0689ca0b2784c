/*
 * Makes the two server calls the PIN update screen needs, reading profile data and changing the
 * PIN. Each call runs through safeApiCall and is returned as a ResultWrapper. Both calls fetch the
 * API client from HttpClientSelector at call time rather than using the injected smartVendingApi,
 * and both take the user identity from UserDAO.
 */
package com.renrafen.vending.ui.update_user_pin_code

import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.repository.BaseRepository
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.api.SmartVendingApi
import com.renrafen.vending.util.network.models.ChangePinCodeRequest
import com.renrafen.vending.util.network.models.ChangePinCodeResponse
import com.renrafen.vending.util.network.models.ProfileDataResponse
import com.renrafen.vending.util.network.models.ResultWrapper
import javax.inject.Inject

class UpdatePinRepository @Inject constructor(
    smartVendingApi: SmartVendingApi,
    private val requestHelper: RequestHelper
) : BaseRepository() {

    suspend fun getProfileInfo(): ResultWrapper<ProfileDataResponse> = safeApiCall {
        // The !! throws if HttpClientSelector returns no client.
        HttpClientSelector.getSmartVendingApi()!!.getProfileData(requestHelper.composeBaseQueryParam(), getUserIdOrLastLoggedUserId())
    }

    /**
     * When the current user id is empty, falls back to the last logged user's id, and to an empty
     * id when there is no last logged user either.
     */
    private fun getUserIdOrLastLoggedUserId(): String = if (UserDAO.getUserId() == "") {
        if (UserDAO.getLastLoggedUserClone() != null) {
            UserDAO.getLastLoggedUserClone()!!.userId
        } else {
            ""
        }
    } else {
        UserDAO.getUserId()
    }

    suspend fun changePinCode(oldPinCode: String, newPinCode: String): ResultWrapper<ChangePinCodeResponse> = safeApiCall {
        // Unlike getProfileInfo, this sends UserDAO.getUserId() with no fallback to the last
        // logged user. The seven leading arguments are positional, so their order must match the
        // ChangePinCodeRequest constructor.
        HttpClientSelector.getSmartVendingApi()!!.changePincode(
            request = ChangePinCodeRequest(
                requestHelper.composeAppVersionParam(),
                requestHelper.composeAppKeyParam(),
                requestHelper.composeAppCrcParam(),
                requestHelper.composeLanguageParam(),
                requestHelper.composeDeviceIdParam(),
                requestHelper.composeBrandParam(),
                requestHelper.composeClientTimestampParam(),
                idUser = UserDAO.getUserId(),
                oldPin = oldPinCode,
                newPin = newPinCode
            )
        )
    }
}
