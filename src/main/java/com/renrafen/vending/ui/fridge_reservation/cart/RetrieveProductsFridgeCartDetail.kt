/*
 * Loads the product list of a fridge's reservation cart by passing only the fridge serial to the
 * repository.
 */
package com.renrafen.vending.ui.fridge_reservation.cart

import com.renrafen.vending.util.network.models.FridgeCartReservationProductListResponse
import com.renrafen.vending.util.network.models.ResultWrapper

internal class RetrieveProductsFridgeCartDetail(
    private val viewModel: CartReservationViewModel,
    private val fridgeSerial: String,
) {
    /**
     * No user id or wallet is sent here, unlike RetrieveProductsFridgeCartProductDetail, which
     * passes both along with the serial.
     */
    suspend operator fun invoke(): ResultWrapper<FridgeCartReservationProductListResponse> {
        return viewModel.repository.getFridgeCartDetail(
            fridgeSerial
        )
    }
}
