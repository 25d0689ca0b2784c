package com.renrafen.vending.util.network.models

import java.math.BigDecimal

/** A product sold in a fridge session, as a report of a wrong charge lists it. */
data class FridgeSoldProducts(
    val productTag: String?,
    val productDes: String?,
    val productImageUrl: String?,
    val productPrice: BigDecimal,
    val transactionId: String?,
    val sessionToken: Long?
)
