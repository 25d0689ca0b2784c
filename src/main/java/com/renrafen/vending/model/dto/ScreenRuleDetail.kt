package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * How many stars a loyalty rule gives for an amount.
 */
data class ScreenRuleDetail(
    @SerializedName("amount") val amount: Double?,
    @SerializedName("stars") val stars: Int?,
)
