package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * The welfare services of the user on the current wallet (getWelfareServiceProfiles).
 */
data class WelfareServiceProfileListResponse(
    @SerializedName("welfareServiceProfiles") val welfareServiceProfiles: List<WelfareServiceProfile>?
)
