/*
 * Sends a Satispay report as a clustered ticket through the shared vending API client.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest

/**
 * Passes the request unchanged and returns openTicket's result.
 */
suspend fun checkSatispayReport(
    request: TicketClusteredRequest
) = HttpClientSelector?.smartVendingApi!!.openTicket(request)
