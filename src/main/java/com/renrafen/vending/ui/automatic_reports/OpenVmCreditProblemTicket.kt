/*
 * Sends the clustered request to openTicket on the smart vending API and returns the raw Retrofit
 * Response.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import retrofit2.Response

/**
 * The API client is fetched anew on every call, and a null client throws NullPointerException.
 */
internal suspend fun openVmCreditProblemTicket(request: TicketClusteredRequest): Response<TicketClusteredResponse> =
    HttpClientSelector.getSmartVendingApi()!!.openTicket(request)
