/*
 * Finalizes checkout of the products in a fridge reservation by forwarding the request to the
 * shared vending API client and returning its response.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.FridgeReservationCheckoutFinalizeRequest
import com.renrafen.vending.util.network.models.FridgeReservationCheckoutFinalizeResponse

/**
 * Suspends until the call ends; the !! throws if smartVendingApi has not been set.
 */
suspend fun fridgeCheckoutFinalizeProducts(request: FridgeReservationCheckoutFinalizeRequest): FridgeReservationCheckoutFinalizeResponse =
    HttpClientSelector.smartVendingApi!!.fridgeCheckoutFinalizeProducts(request)
