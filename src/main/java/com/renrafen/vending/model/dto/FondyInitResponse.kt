/*
 * Reply that starts a Fondy payment: result, message texts, error code, order number, whether the
 * payment must be finalized, and the supported method types.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * merchantId and amountMultiplicativeFactor are non-null Int, so Gson leaves them at 0 when the
 * JSON lacks them.
 */
data class FondyInitResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("orderNumber") val orderNumber: String?,
    @SerializedName("toFinalizePayment") val isToFinalizePayment: Boolean?,
    @SerializedName("supportedPaymentMethodTypes") val supportedPaymentMethodTypes: List<String>?,
    @SerializedName("merchantId") val merchantId: Int,
    @SerializedName("amountMultiplicativeFactor") val amountMultiplicativeFactor: Int,
)
