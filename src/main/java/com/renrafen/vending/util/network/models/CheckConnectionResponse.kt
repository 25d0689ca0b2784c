package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The state of a session: CONNECTING, CONNECTED, UNLOCKED or DISCONNECTED; nextCallPeriod is when to ask again.
 */
data class CheckConnectionResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("connectionStatus") val connectionStatus: String?,
    @SerializedName("wallet") val wallet: WalletConnection?,
    @SerializedName("welfareServiceRemainingValue") val welfareServiceRemainingValue: Double?,
    @SerializedName("nextCallPeriod") val nextCallPeriod: Long?
)
