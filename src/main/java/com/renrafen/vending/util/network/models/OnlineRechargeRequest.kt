package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Body of the online recharge syncs (Braintree, XPay, Fondy, Cloudpayments).
 */
class OnlineRechargeRequest(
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
    @SerializedName("transactionTimeStamp") val transactionTimeStamp: String?,
    @SerializedName("vmRbtAddress") val vmRbtAddress: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
