package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of finalizeXpayPayment: the XPay order paid for a recharge.
 */
class XpayFinalizeRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("amount") val amount: Long,
    @SerializedName("orderNumber") val orderNumber: String?,
    @SerializedName("paymentMethodType") val paymentMethodType: String?,
    @SerializedName("paymentMethodContractNumber") val paymentMethodContractNumber: String?,
    @SerializedName("paymentMethodName") val paymentMethodName: String?,
    @SerializedName("paymentMethodIdentifier") val paymentMethodIdentifier: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
