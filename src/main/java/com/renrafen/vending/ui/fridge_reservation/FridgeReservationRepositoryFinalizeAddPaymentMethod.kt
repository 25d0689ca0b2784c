/*
 * Completes adding a payment method and returns the updated one-click payment method list from the
 * shared vending API.
 */
package com.renrafen.vending.ui.fridge_reservation

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.AddPaymentMethodFinalizeRequest
import com.renrafen.vending.util.network.models.PaymentMethodOneClickListResponse

/**
 * This is the step after addNewPaymentMethod; smartVendingApi must already be non-null.
 */
suspend fun finalizeAddPaymentMethod(request: AddPaymentMethodFinalizeRequest): PaymentMethodOneClickListResponse =
    HttpClientSelector.smartVendingApi!!.addPaymentMethodFinalize(request)
