package com.renrafen.vending.ui.support_requests_history.models

/** A row of the support request history: a header or a ticket. */
sealed class BaseTicketModel
