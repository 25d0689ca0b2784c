package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of shoppingCheckoutProduct: buys quantity of productCode with the given payment method.
 */
class ShoppingCheckoutProductRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("productCode") val productCode: String?,
    @SerializedName("quantity") val quantity: Int,
    @SerializedName("paymentMethodType") val paymentMethodType: String?,
    @SerializedName("paymentMethodId") val paymentMethodId: String?,
    @SerializedName("shoppingOrderId") val shoppingOrderId: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
