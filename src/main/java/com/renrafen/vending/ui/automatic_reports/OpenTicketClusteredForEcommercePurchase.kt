/*
 * Opens an e-commerce purchase ticket through its own endpoint on the vending API.
 */
package com.renrafen.vending.ui.automatic_reports

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.EcommercePurchaseTicketClustered

/**
 * Takes an EcommercePurchaseTicketClustered and returns openTicketForEcommercePurchase's result
 * unchanged.
 */
suspend fun openTicketClusteredForEcommercePurchase(
    clustered: EcommercePurchaseTicketClustered
) = HttpClientSelector?.smartVendingApi!!.openTicketForEcommercePurchase(clustered)
