/*
 * Sends an office fridge cart clear request to the smart vending API.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.FridgeOfficeClearCartRequest
import retrofit2.Response

suspend fun fridgeOfficeClearCart(request: FridgeOfficeClearCartRequest): Response<Unit> {
    // The raw Response is returned with no body, so the caller must check the HTTP status code
    // itself.
    return HttpClientSelector.smartVendingApi!!.fridgeOfficeClearCart(request)
}
