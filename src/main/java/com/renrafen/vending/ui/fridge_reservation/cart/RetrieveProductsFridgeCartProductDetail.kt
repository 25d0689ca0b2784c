/*
 * Loads the product list of a fridge's reservation cart together with the current user id and
 * wallet.
 */
package com.renrafen.vending.ui.fridge_reservation.cart

import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.util.network.models.FridgeCartReservationProductListResponse
import com.renrafen.vending.util.network.models.ResultWrapper

internal class RetrieveProductsFridgeCartProductDetail(
    private val viewModel: CartReservationViewModel,
    private val fridgeSerial: String,
) {
    suspend operator fun invoke(): ResultWrapper<FridgeCartReservationProductListResponse> {
        // The user id from UserDAO and the wallet from the view model are read when invoked, so
        // the request carries whatever values they hold at that moment.
        return viewModel.repository.getFridgeCartProductDetail(
            UserDAO.getUserId(),
            viewModel.getCurrentWallet(),
            fridgeSerial
        )
    }
}
