/*
 * Asks the shared vending API to clear the cart and returns the raw Retrofit response.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.ClearCartRequest
import retrofit2.Response

/**
 * The response has no body, so callers must read its status code to learn whether the call
 * succeeded.
 */
suspend fun clearCart(request: ClearCartRequest): Response<Unit> =
    HttpClientSelector.smartVendingApi!!.clearCart(request)
