package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The products taken from a fridge in a session and what is left to pay.
 */
data class FridgePurchaseListResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("purchasesList") val purchasesList: List<SinglePurchaseItem>,
    @SerializedName("totalAmount") val totalAmount: BigDecimal?,
    @SerializedName("remainingAmount") val remainingAmount: BigDecimal?,
    @SerializedName("paymentMethod") val paymentMethod: PaymentMethodResponse,
    @SerializedName("supportRequestsEnabled") val supportRequestsEnabled: Boolean?,
    @SerializedName("receiptRequestUrl") val receiptRequestUrl: String?,
    @SerializedName("transactionTime") val transactionTime: Long?,
    @SerializedName("transactionId") val transactionId: String?
)
