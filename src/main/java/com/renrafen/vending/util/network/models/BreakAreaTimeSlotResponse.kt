/*
 * Holds the server answer that lists the time slots for a break area, next to the usual result,
 * message and errorCode fields.
 */
package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The free time slots of a break area.
 */
data class BreakAreaTimeSlotResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("timeSlots") val timeSlots: List<TimeSlot>?
) {
    /**
     * Gson leaves a bound null when its key is missing, so callers should check both values before
     * using them.
     */
    data class TimeSlot(
        @SerializedName("startTime") val startTime: Long?,
        @SerializedName("endTime") val endTime: Long?
    )
}
