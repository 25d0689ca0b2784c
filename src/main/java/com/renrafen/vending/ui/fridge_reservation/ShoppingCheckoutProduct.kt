/*
 * Submits a fridge cart product checkout to the smart vending API and returns the decoded checkout
 * response.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.FridgeCartCheckoutProductRequest
import com.renrafen.vending.util.network.models.FridgeCartCheckoutResponse

suspend fun shoppingCheckoutProduct(request: FridgeCartCheckoutProductRequest): FridgeCartCheckoutResponse {
    // Throws NullPointerException if smartVendingApi is still null when this runs.
    return HttpClientSelector.smartVendingApi!!.fridgeCheckoutProduct(request)
}
