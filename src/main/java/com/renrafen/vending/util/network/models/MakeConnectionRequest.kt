package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of makeConnection: the vend mode chosen for an open session.
 */
class MakeConnectionRequest(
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
    @SerializedName("vendMode") val vendMode: String?,
    @SerializedName("toUseCustomPrices") val toUseCustomPrices: Boolean,
    @SerializedName("bleFailed") val bleFailed: Boolean? = null,
    @SerializedName("cardUid") val cardUid: String? = null,
    @SerializedName("cardSak") val cardSak: Long? = null,
    @SerializedName("cardAtqa") val cardAtqa: Long? = null,
    @SerializedName("productWithoutTags") val productWithoutTags: List<ProductWithNoTagRequest?>? = null,
    @SerializedName("bleAddress") val bleAddress: String? = null
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
