package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * When a welfare service renews: its recurrence (as the server names it), the days and the hours.
 */
data class WelfareServiceDetailProfileRecurrenceDetails(
    @SerializedName("welfareProfileRecurrenceType") val welfareProfileRecurrenceType: String?,
    @SerializedName("welfareProfileRecurrenceList") val welfareProfileRecurrenceList: List<String>?,
    @SerializedName("welfareProfileRecurrenceListHours") val welfareProfileRecurrenceListHours: List<String>?
)
