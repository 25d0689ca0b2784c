package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The answer to connectionPreAuth; preAuthAmount is in minor units, xPayTimeout in minutes.
 */
data class ConnectionPreAuthResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("preAuthAmount") val preAuthAmount: Long?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?,
    @SerializedName("walletOnlineRechargeService") val walletOnlineRechargeService: String?,
    @SerializedName("apiKey") val apiKey: String?,
    @SerializedName("secretKey") val secretKey: String?,
    @SerializedName("orderNumber") val orderNumber: String?,
    @SerializedName("contractNumber") val contractNumber: String?,
    @SerializedName("xPayTimeout") val xPayTimeout: Int?,
    @SerializedName("enabledMop") val enabledMop: String?,
    @SerializedName("addCardPageUrl") val addCardPageUrl: String?
)
