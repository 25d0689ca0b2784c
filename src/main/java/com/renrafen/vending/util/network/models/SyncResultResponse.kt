package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The answer to a transaction sync, with the wallet credit the server holds after it.
 */
data class SyncResultResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?
)
