package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * A gift card on sale; its retailerId is the product the checkout buys.
 */
data class ShoppingCatalogRetailerCard(
    @SerializedName("retailerName") val retailerName: String?,
    @SerializedName("retailerImageUrl") val retailerImageUrl: String,
    @SerializedName("retailerId") val retailerId: String? = null,
)
