package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of checkAdditionalResult: the integrity token obtained after a login.
 */
class CheckAdditionalResultRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("attestToken") val attestToken: String?,
    @SerializedName("bleName") val bleName: Boolean
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
