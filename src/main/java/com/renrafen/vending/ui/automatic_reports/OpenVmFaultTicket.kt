/*
 * Opens a ticket by passing the clustered request as given to the smart vending API's openTicket
 * call.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import retrofit2.Response

/**
 * Callers read the body only after checking isSuccessful, because HTTP failures are not thrown
 * here.
 */
internal suspend fun openVmFaultTicket(request: TicketClusteredRequest): Response<TicketClusteredResponse> =
    HttpClientSelector.getSmartVendingApi()!!.openTicket(request)
