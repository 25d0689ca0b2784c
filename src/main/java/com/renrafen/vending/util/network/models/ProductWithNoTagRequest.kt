package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * A product without a tag that the user picked from StartConnectionResponse.productsWithoutTags.
 */
data class ProductWithNoTagRequest(
    @SerializedName("fridgeProdDes") val fridgeProdDes: String?,
    @SerializedName("fridgeProdQuantity") val fridgeProdQuantity: Int?
)
