/*
 * Eight promotion kinds, with no data attached to any of them.
 */
package com.renrafen.vending.model

enum class PromoType {
    ADV,
    COMBO,
    DISCOUNT,
    DISCOUNT_DETAIL,
    FRIDGE_DISCOUNT,
    REWARD_PAYPAL,
    REWARD_PURCHASE,
    REWARD_WALLET
}
