package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * Body of makeBreakReservation (status CONFIRMED or CANCELED).
 */
class BreakReservationRequest(
    context: Context,
    @SerializedName("walletBrandCode") val walletBrandCode: String?,
    @SerializedName("userId") val userId: String?,
    @SerializedName("breakAreaId") val breakAreaId: Int?,
    @SerializedName("endTime") val endTime: Long?,
    @SerializedName("startTime") val startTime: Long?,
    @SerializedName("reservationId") val reservationId: Int?,
    @SerializedName("status") val status: String?
) : BaseRequestContext(context)
