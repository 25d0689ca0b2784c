package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

/**
 * A product bought in a session; serializable as part of a history entry (TransactionModel).
 */
data class SinglePurchaseItem(
    @SerializedName("productDes") val productDes: String?,
    @SerializedName("productAmount") val productAmount: BigDecimal,
    @SerializedName("productTaken") val productTaken: Int?,
    @SerializedName("productImageUrl") val productImageUrl: String?,
    @SerializedName("productTagId") val productTagId: String?
) : Serializable
