package com.renrafen.vending.model

/**
 * A welfare-service discount; discountUse counts the discounted purchases still available.
 */
class DiscountSurchargeWelfareMode(
    title: String?,
    description: String?,
    icon: Int,
    discountSurchargePercent: Int,
    toUseCustomPrices: Boolean,
    val selections: List<String>?,
    val welfareServiceId: Int,
    val welfareServiceMessage: String?,
    var discountUse: Int,
    val welfareServiceProfileId: String
) : DiscountSurchargeMode(title, description, icon, discountSurchargePercent, toUseCustomPrices)
