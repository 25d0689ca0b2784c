package com.renrafen.vending.model

/**
 * discountPercentage is the share of the price still charged: up to 100 is a discount, above 100
 * a surcharge.
 */
abstract class DiscountSurchargeMode(
    title: String?,
    description: String?,
    icon: Int,
    val discountPercentage: Int,
    val toUseCustomPrices: Boolean
) : VmMode(title, description, icon, 3)
