package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * A gift card the user has bought, with the code that spends it.
 */
data class ShoppingCatalogUserGiftCard(
    @SerializedName("retailerName") val retailerName: String?,
    @SerializedName("retailerImageUrl") val retailerImageUrl: String,
    @SerializedName("giftCardCode") val giftCardCode: String?
)
