/*
 * Starts the office checkout of a cart by sending the mode, fridge serial and time slot id to the
 * repository's office checkout call.
 */
package com.renrafen.vending.ui.fridge_reservation.cart

import com.renrafen.vending.model.VmMode
import com.renrafen.vending.util.network.models.FridgeOfficeCartCheckoutResponse
import com.renrafen.vending.util.network.models.ResultWrapper

internal class ProceedToCheckoutOfficeCheckout(
    private val viewModel: CartReservationViewModel,
    val mode: VmMode,
    val fridgeSerial: String,
    val timeSlotId: Long,
) {
    /**
     * The repository's office checkout wrapper is returned directly, and
     * ProceedToCheckoutOfficeWrapper runs this same call inside the view model's wrapApiCall.
     */
    suspend operator fun invoke(): ResultWrapper<FridgeOfficeCartCheckoutResponse> {
        return viewModel.repository.shoppingOfficeCheckOut(
            mode,
            fridgeSerial,
            timeSlotId
        )
    }
}
