package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of checkConnection: asks the state of an open session.
 */
class CheckConnectionRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("sessionToken") val sessionToken: Long?,
    @SerializedName("bleAddress") val bleAddress: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
