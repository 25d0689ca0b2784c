package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * A welfare service of the user, as listed among the additional services.
 */
data class WelfareServiceProfile(
    @SerializedName("welfareServiceProfileId") val welfareServiceProfileId: Int,
    @SerializedName("welfareServiceIconUrl") val welfareServiceIconUrl: String,
    @SerializedName("welfareServiceProfileDes") val welfareServiceProfileDes: String,
    @SerializedName("welfareServiceExpireDate") val welfareServiceExpireDate: Long,
    @SerializedName("expired") val expired: Boolean,
)
