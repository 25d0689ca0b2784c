package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.ui.survey.model.SurveyInAppModel

/** The surveys offered to the user. */
data class SurveyListResponse(@SerializedName("surveyList") val surveyList: List<SurveyInAppModel>?)
