/*
 * Finalizes checkout of an office fridge cart by forwarding the request to the shared vending API
 * client and returning its response.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.FridgeOfficeCartCheckoutFinalizeRequest
import com.renrafen.vending.util.network.models.FridgeOfficeCartCheckoutFinalizeResponse

/**
 * Suspends until the call ends; the !! throws if smartVendingApi has not been set.
 */
suspend fun fridgeOfficeCheckoutFinalizeProducts(request: FridgeOfficeCartCheckoutFinalizeRequest): FridgeOfficeCartCheckoutFinalizeResponse =
    HttpClientSelector.smartVendingApi!!.fridgeOfficeCartCheckoutFinalize(request)
