/*
 * Wraps two calls to the smart vending API in safeApiCall, returning its ResultWrapper. Both calls
 * send the base query parameters, the user id and the current wallet's brand, all read at call
 * time. A wallet switch between two calls therefore changes what the second one asks for.
 */
package com.renrafen.vending.ui.main_page.support

import com.renrafen.vending.BuildConfig
import com.renrafen.vending.model.dto.TutorialListResponse
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.repository.BaseRepository
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.TicketHistoryResponse
import javax.inject.Inject

/**
 * The support topics the server offers on the current wallet, in the app's tutorial language, and
 * the support requests the user opened on it.
 */
class SupportRepository @Inject constructor(private val requestHelper: RequestHelper) : BaseRepository() {

    suspend fun getTutorialList(): ResultWrapper<TutorialListResponse> = safeApiCall {
        // The tutorial language comes from BuildConfig, so it is fixed for each build rather than
        // taken from the device.
        HttpClientSelector.smartVendingApi.getTutorialList(
            requestHelper.composeBaseQueryParam(), UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(), BuildConfig.TUTORIAL_LANGUAGE
        )
    }

    /**
     * This uses the same parameters as the tutorial list except the language.
     */
    suspend fun getTicketHistory(): ResultWrapper<TicketHistoryResponse> = safeApiCall {
        HttpClientSelector.smartVendingApi.getTicketHistory(
            requestHelper.composeBaseQueryParam(), UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand()
        )
    }
}
