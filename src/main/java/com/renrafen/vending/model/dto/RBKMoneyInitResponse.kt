/*
 * Answer to a payment start: result, title, message and error code, plus an invoice URL; each
 * field is nullable.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class RBKMoneyInitResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("invoiceUrl") val invoiceUrl: String?,
)
