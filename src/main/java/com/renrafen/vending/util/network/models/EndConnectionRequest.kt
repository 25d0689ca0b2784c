package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Body of endConnection: closes a session with the credit the app holds.
 */
class EndConnectionRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?,
    @SerializedName("bleAddress") val bleAddress: String?,
    @SerializedName("sessionToken") val sessionToken: Long?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
