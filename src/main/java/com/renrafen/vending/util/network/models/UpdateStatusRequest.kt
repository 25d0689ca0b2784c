package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of updateNotificationStatus: one status for every notification id.
 */
class UpdateStatusRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("notificationsId") val notificationsId: IntArray?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
