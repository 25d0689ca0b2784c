package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * One notification with the session it refers to.
 */
data class NotificationDetailResponse(
    @SerializedName("id") val id: Int?,
    @SerializedName("title") val title: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("brand") val brand: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("creditAmount") val creditAmount: BigDecimal?,
    @SerializedName("regTime") val regTime: Long?,
    @SerializedName("bleAddress") val bleAddress: String?,
    @SerializedName("sessionToken") val sessionToken: Long?,
    @SerializedName("paymentMethodType") val paymentMethodType: String?,
    @SerializedName("vmDescription") val vmDescription: String?
)
