package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Body of syncWallet: a credit change written to the machine.
 */
class SyncWalletRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("vmRbtAddress") val vmRbtAddress: String?,
    @SerializedName("creditDelta") val creditDelta: BigDecimal?,
    @SerializedName("creditAfter") val creditAfter: BigDecimal?,
    @SerializedName("ackWritten") val ackWritten: Boolean?,
    @SerializedName("retry") val retry: Boolean,
    @SerializedName("operationTag") val operationTag: String?,
    @SerializedName("transactionTimeStamp") val transactionTimeStamp: String?,
    @SerializedName("note") val note: String?,
    @SerializedName("sessionToken") val sessionToken: String?,
    @SerializedName("vmTimestamp") val vmTimestamp: Long?,
    @SerializedName("transactionId") val transactionId: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
