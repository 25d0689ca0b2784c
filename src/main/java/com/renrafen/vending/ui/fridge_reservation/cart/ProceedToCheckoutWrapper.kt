/*
 * Runs the standard cart checkout inside the view model's wrapApiCall and hands the request itself
 * to ProceedToCheckoutCheckout.
 */
package com.renrafen.vending.ui.fridge_reservation.cart

import com.renrafen.vending.model.VmMode
import com.renrafen.vending.util.network.models.FridgeCartCheckoutResponse
import com.renrafen.vending.util.network.models.ResultWrapper

internal class ProceedToCheckoutWrapper(
    private val viewModel: CartReservationViewModel,
    val mode: VmMode,
    val fridgeSerial: String,
    val timeSlotId: Long
) {
    suspend operator fun invoke(): ResultWrapper<FridgeCartCheckoutResponse> {
        // Each invocation builds a new ProceedToCheckoutCheckout from the stored mode, serial and
        // time slot id, then invokes it inside the wrapper.
        return viewModel.wrapApiCall {
            ProceedToCheckoutCheckout(viewModel, mode, fridgeSerial, timeSlotId)()
        }
    }
}
