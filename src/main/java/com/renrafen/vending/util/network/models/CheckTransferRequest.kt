package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of checkTransfer: can credit go to recipient.
 */
class CheckTransferRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("recipient") val recipient: String?,
    @SerializedName("forceTransfer") val forceTransfer: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
