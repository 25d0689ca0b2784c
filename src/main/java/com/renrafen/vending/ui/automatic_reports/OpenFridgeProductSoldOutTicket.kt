/*
 * Opens a clustered ticket reporting a fridge product as sold out.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.TicketClusteredRequest

/**
 * Reaches smartVendingApi directly, unlike the other ticket senders here.
 */
suspend fun openFridgeProductSoldOutTicket(
    request: TicketClusteredRequest
) = HttpClientSelector.smartVendingApi.openTicket(request)
