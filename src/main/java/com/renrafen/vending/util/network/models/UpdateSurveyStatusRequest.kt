package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of updateSurveyStatus and updateSurveyStatusTutorial.
 */
class UpdateSurveyStatusRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("surveyId") val surveyId: Int,
    @SerializedName("surveyResult") val surveyResult: Int?,
    @SerializedName("surveyFeedback") val surveyFeedback: String?,
    @SerializedName("surveyResponse") val surveyResponse: String?,
    @SerializedName("surveyAnswersId") val surveyAnswersId: List<Int>?
) : BaseRequestContext(context)
