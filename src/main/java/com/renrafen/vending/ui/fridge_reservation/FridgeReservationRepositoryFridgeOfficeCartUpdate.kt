/*
 * Sends an office fridge cart update through the shared vending API and returns the updated cart
 * response.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.FridgeOfficeCartRequest
import com.renrafen.vending.util.network.models.UpdateFridgeCartResponse

/**
 * The request goes to the endpoint method getFridgeReservationProductCartUpdate, whose name
 * differs from this function's name.
 */
suspend fun fridgeOfficeCartUpdate(request: FridgeOfficeCartRequest): UpdateFridgeCartResponse =
    HttpClientSelector.smartVendingApi!!.getFridgeReservationProductCartUpdate(request)
