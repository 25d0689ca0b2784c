/*
 * Fetches from the server the surveys offered to the current user on the current wallet, wrapped
 * by safeApiCall into a ResultWrapper.
 */
package com.renrafen.vending.ui.survey

import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.repository.BaseRepository
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.SurveyListResponse
import javax.inject.Inject

/** The surveys the server offers on the current wallet, for a screen (mode) and a kind of list. */
class SurveyRepository @Inject constructor(private val requestHelper: RequestHelper) : BaseRepository() {

    /**
     * Mode and list type are passed through as given, nulls included, next to the base query
     * parameters, user id and wallet brand.
     */
    suspend fun getSurveyList(mode: String?, surveyListType: String?): ResultWrapper<SurveyListResponse> = safeApiCall {
        HttpClientSelector.smartVendingApi!!.getSurveyList(
            requestHelper.composeBaseQueryParam(), UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(), mode, surveyListType
        )
    }
}
