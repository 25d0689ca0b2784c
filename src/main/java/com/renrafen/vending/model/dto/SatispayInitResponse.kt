/*
 * Answer to starting a payment: result, title, message and error code, plus the payment id and the
 * redirect URL; any of them may be null.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class SatispayInitResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("paymentId") val paymentId: String?,
    @SerializedName("redirectUrl") val redirectUrl: String?,
)
