package com.renrafen.vending.model

import java.io.Serializable
import java.math.BigDecimal

/**
 * A line of a purchase receipt.
 */
sealed class ReceiptItem : Serializable {
    /**
     * A product from the server's purchase list: price is the formatted amount, transactionAmount
     * the raw one.
     */
    data class Remote(
        val description: String?,
        val price: String?,
        val pulses: Int?,
        val imageUrl: String?,
        val tagId: String?,
        val transactionAmount: BigDecimal?,
        val transactionId: String?
    ) : ReceiptItem()
}
