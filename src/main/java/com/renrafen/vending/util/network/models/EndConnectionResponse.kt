package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.ui.survey.model.SurveyInAppModel
import java.math.BigDecimal

/**
 * The answer to endConnection, with the surveys the session offers.
 */
data class EndConnectionResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?,
    @SerializedName("surveyList") val surveyList: List<SurveyInAppModel>?
)
