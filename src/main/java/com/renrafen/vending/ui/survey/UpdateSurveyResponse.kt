package com.renrafen.vending.ui.survey

/** The answer to updateSurveyStatus. */
class UpdateSurveyResponse
