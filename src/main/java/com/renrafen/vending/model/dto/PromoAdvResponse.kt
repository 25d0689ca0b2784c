package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * The detail of a promo: its HTML content.
 */
data class PromoAdvResponse(
    @SerializedName("content") val content: String?,
)
