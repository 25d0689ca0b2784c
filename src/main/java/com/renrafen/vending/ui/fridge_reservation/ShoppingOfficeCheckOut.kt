/*
 * Sends an office fridge cart checkout to the smart vending API and returns its parsed checkout
 * response.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.FridgeOfficeCartCheckoutRequest
import com.renrafen.vending.util.network.models.FridgeOfficeCartCheckoutResponse

suspend fun shoppingOfficeCheckOut(request: FridgeOfficeCartCheckoutRequest): FridgeOfficeCartCheckoutResponse {
    // Unlike the clear-cart call, an HTTP error status here throws an exception instead of being
    // returned to the caller.
    return HttpClientSelector.smartVendingApi!!.fridgeOfficeCartCheckout(request)
}
