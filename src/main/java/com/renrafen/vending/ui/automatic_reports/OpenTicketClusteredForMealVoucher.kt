/*
 * Forwards the clustered request unchanged to openTicket on the smart vending API, with no mapping
 * or checks of its own.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import retrofit2.Response

/**
 * HTTP error statuses come back in the Response, so callers must check isSuccessful themselves.
 */
internal suspend fun openTicketClusteredForMealVoucher(request: TicketClusteredRequest): Response<TicketClusteredResponse> =
    HttpClientSelector.getSmartVendingApi()!!.openTicket(request)
