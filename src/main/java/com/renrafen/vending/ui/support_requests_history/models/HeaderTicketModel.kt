package com.renrafen.vending.ui.support_requests_history.models

/** The header above the tickets of one month. */
data class HeaderTicketModel(val headerText: String) : BaseTicketModel()
