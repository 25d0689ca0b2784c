/*
 * Pushes an updated fridge cart to the smart vending API and returns the server's update response.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.UpdateFridgeCartRequest
import com.renrafen.vending.util.network.models.UpdateFridgeCartResponse

suspend fun updateFridgeCart(request: UpdateFridgeCartRequest): UpdateFridgeCartResponse{
    // smartVendingApi must be set before this is called, or this throws NullPointerException.
    return HttpClientSelector.smartVendingApi!!.updateFridgeCart(request)
}
