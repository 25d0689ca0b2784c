/*
 * A promotion's discount or surcharge at priority 3, carrying the promo id, type and title.
 */
package com.renrafen.vending.model

class LocalDiscountSurchargeMode(
    title: String?,
    description: String?,
    icon: Int,
    discountSurchargePercent: Int,
    toUseCustomPrices: Boolean,
    val promoId: Int?,
    val promoType: String?,
    promoTitle: String?
) : DiscountSurchargeMode(title, description, icon, discountSurchargePercent, toUseCustomPrices) {
    val promoDiscTitle: String? = promoTitle

    /**
     * Computed on each read: 80 and 100 count as discounts, 120 does not.
     */
    val isDiscount: Boolean
        get() = discountPercentage <= 100
}
