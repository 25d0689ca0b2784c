package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The promotions of the current wallet.
 */
data class PromoListResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("promo") val promo: List<SinglePromo>?
)
