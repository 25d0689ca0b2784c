/*
 * Fetches the payment methods for one fridge by passing its serial to the view model's repository.
 */
package com.renrafen.vending.ui.fridge_reservation.cart

import com.renrafen.vending.util.network.models.FridgeCartPaymentMethodsResponse
import com.renrafen.vending.util.network.models.ResultWrapper

internal class OpenModeBottomSheetPaymentMethods(
    private val viewModel: CartReservationViewModel,
    private val fridgeSerial: String
) {
    /**
     * Calling the instance runs the lookup from a coroutine, and the repository's result wrapper
     * is returned unchanged.
     */
    suspend operator fun invoke(): ResultWrapper<FridgeCartPaymentMethodsResponse> {
        return viewModel.repository.getPaymentMethods(
            fridgeSerial
        )
    }
}
