/*
 * Opens a ticket by delegating the clustered request to the smart vending API's openTicket call
 * unchanged.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import retrofit2.Response

/**
 * Must run inside a coroutine; a non-2xx reply does not throw but returns a Response with
 * isSuccessful false.
 */
internal suspend fun openTicketClusteredForPagoPa(request: TicketClusteredRequest): Response<TicketClusteredResponse> =
    HttpClientSelector.getSmartVendingApi()!!.openTicket(request)
