package com.renrafen.vending.ui.transaction_history.models

/** A product of a purchase as the purchase lists show it: its name and price. */
data class PurchaseModel(val productDes: String?, val productAmount: Double)
