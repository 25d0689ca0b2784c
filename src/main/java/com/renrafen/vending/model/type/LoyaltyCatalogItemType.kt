package com.renrafen.vending.model.type

/** Kinds of loyalty catalog items. */
enum class LoyaltyCatalogItemType {
    ONE_SHOT_GIFT,
    PROMO_DISCOUNT
}
