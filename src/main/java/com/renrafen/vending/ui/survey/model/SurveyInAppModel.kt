package com.renrafen.vending.ui.survey.model

/** A survey offered in the app; its status is sent with updateSurveyStatus. */
class SurveyInAppModel {

    enum class SurveyStatus
}
