/*
 * Opens a ticket by handing the clustered request unchanged to the smart vending API's openTicket
 * call.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import retrofit2.Response

/**
 * If getSmartVendingApi returns null, the non-null assertion throws NullPointerException before
 * any request is sent.
 */
internal suspend fun openTicketClusteredForGiftCard(request: TicketClusteredRequest): Response<TicketClusteredResponse> =
    HttpClientSelector.getSmartVendingApi()!!.openTicket(request)
