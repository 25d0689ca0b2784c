package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * Body of connectionPreAuth: confirms, cancels or adds the payment method of a session (action PRE_AUTH_CONFIRM, PRE_AUTH_CANCEL or ADD_CARD).
 */
class ConnectionPreAuthRequest(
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
    @SerializedName("bleAddress") val bleAddress: String?,
    @SerializedName("paymentMethodType") val paymentMethodType: String?,
    @SerializedName("action") val action: String?,
    @SerializedName("paymentContractNumberOrToken") val paymentContractNumberOrToken: String?
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
