package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Body of syncPurchaseProduct: a purchase made at a machine.
 */
class PurchaseProductRequest(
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
    @SerializedName("rackPosition") val rackPosition: String?,
    @SerializedName("freeVend") val freeVend: Boolean,
    @SerializedName("ackWritten") val ackWritten: Boolean?,
    @SerializedName("retry") val retry: Boolean,
    @SerializedName("operationTag") val operationTag: String?,
    @SerializedName("transactionTimeStamp") val transactionTimeStamp: String?,
    @SerializedName("note") val note: String?,
    @SerializedName("discount") val discount: Int?,
    @SerializedName("sessionToken") val sessionToken: String?,
    @SerializedName("welfareServiceId") val welfareServiceId: Int?,
    @SerializedName("welfareServiceProfileId") val welfareServiceProfileId: String?,
    @SerializedName("vmTimestamp") val vmTimestamp: Long?,
    @SerializedName("transactionId") val transactionId: String?,
    @SerializedName("discountId") val discountId: Int?,
    @SerializedName("welfareCredit") val welfareCredit: Double?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
