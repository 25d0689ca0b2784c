/*
 * Answer to finalising a payment: result, title, message and error code, plus wallet credit as a
 * BigDecimal, which keeps decimals exact, unlike ResultResponse's Double.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class SatispayFinalizeResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?,
)
