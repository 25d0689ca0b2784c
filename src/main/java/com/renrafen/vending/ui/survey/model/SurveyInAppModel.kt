package com.renrafen.vending.ui.survey.model

import com.google.gson.annotations.SerializedName

/** A survey offered in the app; its status is sent with updateSurveyStatus. */
class SurveyInAppModel(
    @SerializedName("surveyId") val surveyId: Int,
    @SerializedName("surveyTitle") val surveyTitle: String?,
    @SerializedName("surveyDescription") val surveyDescription: String?
) {

    /** Answered, or closed unanswered. */
    enum class SurveyStatus { COMPLETED, DISMISSED }
}
