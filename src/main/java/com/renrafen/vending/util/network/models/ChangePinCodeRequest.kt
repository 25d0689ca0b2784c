package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of changePincode: the user's current PIN and the new one.
 */
class ChangePinCodeRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val idUser: String?,
    @SerializedName("oldPin") val oldPin: String?,
    @SerializedName("newPin") val newPin: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
