/*
 * A delivery time slot. Start and end are kept as unparsed strings, and the active flag is
 * nullable.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class EcommerceShippingOptionTimeSlot(
    @SerializedName("timeSlotStartTime") val timeSlotStartTime: String?,
    @SerializedName("timeSlotEndTime") val timeSlotEndTime: String?,
    @SerializedName("timeSlotActive") val timeSlotActive: Boolean?,
)
