/*
 * Fetches the user's welfare service profiles and the detail of one profile from the server. Both
 * calls send the base query parameters, the stored user id and the current wallet brand, and
 * safeApiCall turns each outcome into a ResultWrapper.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.model.dto.NewWelfareServiceProfileDetailResponse
import com.renrafen.vending.model.dto.WelfareServiceProfileListResponse
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.models.ResultWrapper
import javax.inject.Inject

/**
 * The user's welfare services on the current wallet, and the detail of each.
 */
class AdditionalServicesRepository @Inject constructor(private val requestHelper: RequestHelper) : BaseRepository() {

    suspend fun getWelfareServiceProfiles(): ResultWrapper<WelfareServiceProfileListResponse> = safeApiCall {
        // The !! throws inside safeApiCall's block when the client is null, so that case comes
        // back as ResultWrapper.Error instead of escaping the call.
        HttpClientSelector.smartVendingApi!!.getWelfareServiceProfiles(
            requestHelper.composeBaseQueryParam(), UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand()
        )
    }

    /**
     * The profile id goes as the fourth argument, after the same three values the list call sends.
     */
    suspend fun getWelfareServiceProfileDetail(welfareServiceProfileId: Int): ResultWrapper<NewWelfareServiceProfileDetailResponse> = safeApiCall {
        HttpClientSelector.smartVendingApi!!.getWelfareServiceProfileDetail(
            requestHelper.composeBaseQueryParam(), UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(), welfareServiceProfileId
        )
    }
}
