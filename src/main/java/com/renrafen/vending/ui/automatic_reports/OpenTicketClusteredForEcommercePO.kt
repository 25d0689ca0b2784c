/*
 * Opens an e-commerce PO ticket, using a dedicated endpoint instead of openTicket.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.EcommercePOTicketClustered

/**
 * Takes an EcommercePOTicketClustered rather than a TicketClusteredRequest.
 */
suspend fun openTicketClusteredForEcommercePO(
    clustered: EcommercePOTicketClustered
) = HttpClientSelector?.smartVendingApi!!.openTicketForEcommercePo(clustered)
