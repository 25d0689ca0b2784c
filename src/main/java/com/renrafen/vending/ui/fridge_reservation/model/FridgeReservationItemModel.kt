package com.renrafen.vending.ui.fridge_reservation.model

/**
 * A fridge reservation order of the user, as FridgeReservationActivity keeps its list.
 */
class FridgeReservationItemModel
