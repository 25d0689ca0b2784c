package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The answer to cloudpaymentsFinalize.
 */
data class CloudpaymentsFinalizeResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("walletCredit") val walletCredit: BigDecimal?
)
