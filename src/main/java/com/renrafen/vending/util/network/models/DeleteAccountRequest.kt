package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of deleteAccount.
 */
class DeleteAccountRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("action") val action: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
