/*
 * Passes the clustered request straight to openTicket, so the request alone decides what kind of
 * ticket the server opens.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import retrofit2.Response

/**
 * Fails with NullPointerException when getSmartVendingApi returns null at call time.
 */
internal suspend fun openTicketClusteredForOcsProductDispensing(request: TicketClusteredRequest): Response<TicketClusteredResponse> =
    HttpClientSelector.getSmartVendingApi()!!.openTicket(request)
