package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.ui.support_requests_history.models.TicketModel

/** The answer to getTicketHistory: the user's support requests on the wallet, newest first. */
data class TicketHistoryResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("tickets") val tickets: List<TicketModel>?
)
