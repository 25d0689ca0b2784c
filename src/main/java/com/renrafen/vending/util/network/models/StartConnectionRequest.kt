package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Body of startConnection: opens a session with the machine at bleAddress.
 */
class StartConnectionRequest(
    appVersion: String,
    appKey: String,
    appCrc: String,
    language: String,
    deviceId: String,
    brand: String,
    clientTimestamp: String,
    @SerializedName("userId") val userId: String?,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("requestedVendAmount") val requestedVendAmount: BigDecimal?,
    @SerializedName("bleAddress") val bleAddress: String?,
    @SerializedName("btScan") val btScan: Boolean,
    @SerializedName("btServiceClass") val btServiceClass: String?,
    @SerializedName("rssi") val rssi: Int? = null,
    @SerializedName("recoveryTransactionId") val recoveryTransactionId: String? = null
) : BaseRequest(appVersion, appKey, appCrc, language, deviceId, brand, clientTimestamp)
