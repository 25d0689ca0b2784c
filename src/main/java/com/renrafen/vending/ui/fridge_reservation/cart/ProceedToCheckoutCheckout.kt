/*
 * Starts a cart checkout for one fridge and time slot by passing the mode, serial and slot id
 * straight to the repository.
 */
package com.renrafen.vending.ui.fridge_reservation.cart

import com.renrafen.vending.model.VmMode
import com.renrafen.vending.util.network.models.FridgeCartCheckoutResponse
import com.renrafen.vending.util.network.models.ResultWrapper

internal class ProceedToCheckoutCheckout(
    private val viewModel: CartReservationViewModel,
    val mode: VmMode,
    val fridgeSerial: String,
    val timeSlotId: Long,
) {
    /**
     * This calls the repository directly, not through the view model's wrapApiCall, which
     * ProceedToCheckoutWrapper adds around this same call.
     */
    suspend operator fun invoke(): ResultWrapper<FridgeCartCheckoutResponse> {
        return viewModel.repository.shoppingCheckoutProduct(
            mode,
            fridgeSerial,
            timeSlotId
        )
    }
}
