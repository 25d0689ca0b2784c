/*
 * Adds a fridge through the shared vending API client and returns the fridge list it sends back.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.AddFridgeRequest
import com.renrafen.vending.util.network.models.FridgeListResponse

/**
 * smartVendingApi must be set before this runs, because the !! throws on null.
 */
suspend fun addFridge(request: AddFridgeRequest): FridgeListResponse =
    HttpClientSelector.smartVendingApi!!.addFridge(request)
