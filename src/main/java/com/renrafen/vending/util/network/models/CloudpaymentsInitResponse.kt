package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The parameters of a Cloudpayments recharge.
 */
data class CloudpaymentsInitResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("publicId") val merchandPublicId: String?,
    @SerializedName("invoiceId") val invoiceId: String?
)
