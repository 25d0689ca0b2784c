/*
 * Opens a ticket through the smart vending API's openTicket call, passing the request as given.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import retrofit2.Response

/**
 * Network failures surface as exceptions from this suspend call, while HTTP errors come back in
 * the Response.
 */
internal suspend fun openTicketClusteredForOcsPkgPurchase(request: TicketClusteredRequest): Response<TicketClusteredResponse> =
    HttpClientSelector.getSmartVendingApi()!!.openTicket(request)
