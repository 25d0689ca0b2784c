package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * A product line of the shopping cart; productExpireTime is in epoch milliseconds.
 */
data class ShoppingCartDetail(
    @SerializedName("productuctImgURL") val productuctImgURL: String?,
    @SerializedName("productExpireTime") val productExpireTime: Long?,
    @SerializedName("productDes") val productDes: String?,
    @SerializedName("productPrice") val productPrice: Double?,
    @SerializedName("productQuantity") val productQuantity: Int?,
)
