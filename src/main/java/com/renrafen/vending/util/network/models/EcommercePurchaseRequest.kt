package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Body of ecommercePurchase: a purchase paid with wallet credit online.
 */
class EcommercePurchaseRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("creditDelta") val creditDelta: BigDecimal?,
    @SerializedName("creditAfter") val creditAfter: BigDecimal?,
    @SerializedName("retry") val retry: Boolean,
    @SerializedName("paymentId") val paymentId: String?,
    @SerializedName("transactionTimeStamp") val transactionTimeStamp: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
