package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * A product of the shop's catalogue in detail: its page as HTML.
 */
data class EcommDetailResponse(
    @SerializedName("content") val content: String?,
)
