package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class ShoppingCatalogRetailerCard(
    @SerializedName("retailerName") val retailerName: String?,
    @SerializedName("retailerImageUrl") val retailerImageUrl: String,
)
