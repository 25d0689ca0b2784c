package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The answer to makeBreakReservation.
 */
data class BreakReservationResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("reservationId") val reservationId: Int?,
    @SerializedName("status") val status: String?
)
