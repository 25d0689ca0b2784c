/*
 * Cancels a fridge reservation by passing the request straight to the shared vending API client
 * and returning its reply.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.CancelFridgeReservationResponse
import com.renrafen.vending.util.network.models.CancelReservationRequest

/**
 * smartVendingApi must be set first, because the !! throws on null.
 */
suspend fun cancelFridgeReservation(request: CancelReservationRequest): CancelFridgeReservationResponse =
    HttpClientSelector.smartVendingApi!!.cancelFridgeReservation(request)
