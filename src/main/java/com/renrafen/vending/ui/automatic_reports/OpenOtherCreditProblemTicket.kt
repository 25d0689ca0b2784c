/*
 * Opens a clustered ticket for a credit problem of another kind.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest

/**
 * Returns openTicket's result as is; exceptions reach the caller.
 */
suspend fun openOtherCreditProblemTicket(
    request: TicketClusteredRequest
) = HttpClientSelector?.smartVendingApi!!.openTicket(request)
