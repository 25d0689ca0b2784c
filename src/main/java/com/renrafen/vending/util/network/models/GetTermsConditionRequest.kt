package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of getTermsCondition.
 */
class GetTermsConditionRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("walletBrandCode") val walletBrandCode: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
