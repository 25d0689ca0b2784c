/*
 * Gson reads the purchase-list JSON into PurchaseListResponse by the keys in its annotations,
 * turning each entry of purchasesList into a nested ProductPurchase. The session totals, the
 * payment method and the receipt and support details sit beside that list, and result, message and
 * errorCode carry the call's outcome.
 */
package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The products bought in a session and what is left to pay.
 */
data class PurchaseListResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("purchasesList") val purchasesList: List<ProductPurchase>,
    @SerializedName("totalAmount") val totalAmount: BigDecimal?,
    @SerializedName("remainingAmount") val remainingAmount: BigDecimal?,
    @SerializedName("paymentMethod") val paymentMethod: PaymentMethodResponse,
    @SerializedName("supportRequestsEnabled") val supportRequestsEnabled: Boolean?,
    @SerializedName("receiptRequestUrl") val receiptRequestUrl: String?,
    @SerializedName("transactionTime") val transactionTime: Long?,
    @SerializedName("transactionId") val transactionId: String?
) {
    /**
     * One entry of purchasesList. Of its fields, only productAmount is declared non-null; the
     * others may be null when the server leaves them out.
     */
    data class ProductPurchase(
        @SerializedName("productDes") val productDes: String?,
        @SerializedName("productAmount") val productAmount: BigDecimal,
        @SerializedName("productTaken") val productTaken: Int?,
        @SerializedName("productImageUrl") val productImageUrl: String?,
        @SerializedName("productTagId") val productTagId: String?
    )
}
