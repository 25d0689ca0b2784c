/*
 * Starts registering a one-click payment method by forwarding the request to the shared vending
 * API client.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickResponse

/**
 * Suspends until the response arrives; smartVendingApi must already be non-null.
 */
suspend fun addNewPaymentMethod(request: AddPaymentMethodOneClickRequest): AddPaymentMethodOneClickResponse =
    HttpClientSelector.smartVendingApi!!.addOneClickPaymentMethod(request)
