package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of unlockLoyaltyCatalogItem.
 */
class LoyaltyUnlockCatalogItemRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("catalogItemId") val catalogItemId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("catalogItemType") val catalogItemType: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
