/*
 * Pairs a nullable result string with the wallet credit as a nullable Double.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class ResultResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("walletCredit") val walletCredit: Double?,
)
