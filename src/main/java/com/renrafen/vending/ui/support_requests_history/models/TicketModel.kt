package com.renrafen.vending.ui.support_requests_history.models

import com.google.gson.annotations.SerializedName

/** A support request as getTicketHistory returns it; ticketDate is in milliseconds. */
data class TicketModel(
    @SerializedName("ticketSubtype") val ticketSubtype: String?,
    @SerializedName("ticketType") val ticketType: String?,
    @SerializedName("ticketStatus") val ticketStatus: String?,
    @SerializedName("ticketDate") val ticketDate: Long?,
    @SerializedName("ticketCreditAmount") val ticketCreditAmount: Double?,
    @SerializedName("additionalData") val additionalData: String?,
    @SerializedName("ticketNotes") val ticketNotes: String?,
    @SerializedName("ticketSerialNumberVm") val ticketSerialNumberVm: String?,
    @SerializedName("ticketProducts") val ticketProducts: List<String>?
) : BaseTicketModel()
