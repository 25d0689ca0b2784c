/*
 * Fetches the office payment methods for one fridge by passing its serial to the view model's
 * repository.
 */
package com.renrafen.vending.ui.fridge_reservation.cart

import com.renrafen.vending.util.network.models.FridgeCartPaymentMethodsResponse
import com.renrafen.vending.util.network.models.ResultWrapper

internal class OpenModeBottomSheetOfficePaymentMethods(
    private val viewModel: CartReservationViewModel,
    private val fridgeSerial: String
) {
    /**
     * This suspends until the repository returns, so it must be called from a coroutine, and the
     * repository's result wrapper is returned as is.
     */
    suspend operator fun invoke(): ResultWrapper<FridgeCartPaymentMethodsResponse> {
        return viewModel.repository.getOfficePaymentMethods(
            fridgeSerial
        )
    }
}
