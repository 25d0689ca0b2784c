package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * The time the consent to the profile picture was given.
 */
data class SetProfileImgConsentResponse(
    @SerializedName("profileImgConsent") val profileImgConsent: Long?,
)
