/*
 * Runs the office checkout through the view model's wrapApiCall, so the repository request goes
 * through that helper rather than being made bare.
 */
package com.renrafen.vending.ui.fridge_reservation.cart

import com.renrafen.vending.model.VmMode
import com.renrafen.vending.util.network.models.FridgeOfficeCartCheckoutResponse
import com.renrafen.vending.util.network.models.ResultWrapper

internal class ProceedToCheckoutOfficeWrapper(
    private val viewModel: CartReservationViewModel,
    val mode: VmMode,
    val fridgeSerial: String,
    val timeSlotId: Long
) {
    suspend operator fun invoke(): ResultWrapper<FridgeOfficeCartCheckoutResponse> {
        // Each call builds a new ProceedToCheckoutOfficeCheckout with the same four arguments and
        // invokes it inside the lambda.
        return viewModel.wrapApiCall {
            ProceedToCheckoutOfficeCheckout(viewModel, mode, fridgeSerial, timeSlotId)()
        }
    }
}
