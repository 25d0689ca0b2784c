package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The answer to addOneClickPaymentMethod: the gateway parameters to add a card.
 */
data class AddPaymentMethodOneClickResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("onlinePaymentService") val onlinePaymentService: String?,
    @SerializedName("xPayApiKey") val xPayApiKey: String?,
    @SerializedName("xPaySecretKey") val xPaySecretKey: String?,
    @SerializedName("xPayOrderNumber") val xPayOrderNumber: String?,
    @SerializedName("xPayContractNumber") val xPayContractNumber: String?,
    @SerializedName("xPayEnabledMop") val xPayEnabledMop: String?,
    @SerializedName("xPayTimeout") val xPayTimeout: Int?,
    @SerializedName("addCardPageUrl") val addCardPageUrl: String?
)
