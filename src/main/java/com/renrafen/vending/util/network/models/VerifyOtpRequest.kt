package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of verifyUserOtp.
 */
class VerifyOtpRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("otpString") val otpString: String?,
    @SerializedName("action") val action: String?,
    @SerializedName("service") val service: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
