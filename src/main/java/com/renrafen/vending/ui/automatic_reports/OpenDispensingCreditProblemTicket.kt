/*
 * Opens a clustered ticket for a dispensing credit problem via the vending API.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest

/**
 * Suspends until openTicket returns; nothing is retried or caught here.
 */
suspend fun openDispensingCreditProblemTicket(
    request: TicketClusteredRequest
) = HttpClientSelector?.smartVendingApi!!.openTicket(request)
