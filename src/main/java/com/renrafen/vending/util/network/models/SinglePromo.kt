package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * One promotion.
 */
data class SinglePromo(
    @SerializedName("promoId") val promoId: Int,
    @SerializedName("promoType") val promoType: String?,
    @SerializedName("promoTitle") val promoTitle: String?,
    @SerializedName("promoDescription") val promoDescription: String?,
    @SerializedName("promoIcon") val promoIcon: String?,
    @SerializedName("promoRewardAmount") val promoRewardAmount: String?,
    @SerializedName("promoExpireTime") val promoExpireTime: String?,
    @SerializedName("promoExtraData") val promoExtraData: PromoExtraData? = null
)
