package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of finalizeFondyPayment.
 */
class FondyFinalizeRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("amount") val amount: Int,
    @SerializedName("orderId") val orderId: String?,
    @SerializedName("paymentMethodType") val paymentMethodType: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
