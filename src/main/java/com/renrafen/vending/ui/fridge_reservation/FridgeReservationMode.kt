package com.renrafen.vending.ui.fridge_reservation

/**
 * How a wallet offers fridge reservations, as the server names it in walletFridgeReservationMode.
 */
enum class FridgeReservationMode {
    DISABLED
}
