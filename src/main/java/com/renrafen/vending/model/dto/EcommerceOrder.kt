package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * An e-commerce order as listed by the server; orderDate is in epoch milliseconds.
 */
data class EcommerceOrder(
    @SerializedName("orderTitle") val orderTitle: String?,
    @SerializedName("orderAmount") val orderAmount: Double?,
    @SerializedName("orderStatus") val orderStatus: String?,
    @SerializedName("orderStatusLabel") val orderStatusLabel: String?,
    @SerializedName("orderDate") val orderDate: Long?,
)
