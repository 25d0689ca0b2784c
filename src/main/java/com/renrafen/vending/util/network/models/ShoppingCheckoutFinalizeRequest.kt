package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of shoppingCheckoutFinalize.
 */
class ShoppingCheckoutFinalizeRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("paymentMethodOrderNumber") val paymentMethodOrderNumber: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
