package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * The gift card catalogue: the gift cards on sale and those the user has bought.
 */
data class ShoppingCatalogResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("retailers") val retailers: List<ShoppingCatalogRetailerCard>?,
    @SerializedName("userGiftCards") val userGiftCards: List<ShoppingCatalogUserGiftCard>?
)
