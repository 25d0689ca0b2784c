package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The answer to purchasePayRemaining: how the remaining amount (minor units) is to be paid.
 */
data class PurchasePayRemainingResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("onlinePaymentService") val onlinePaymentService: String?,
    @SerializedName("remainingAmount") val remainingAmount: BigDecimal?,
    @SerializedName("xPayParameters") val xPayParameters: ShoppingXpayParameters?,
    @SerializedName("xPayTimeout") val xPayTimeout: Int?
)
