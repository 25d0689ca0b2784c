package com.renrafen.vending.persistence.entity.clone

/** A detached copy of a PromoRealmEntity, readable after its Realm is closed. */
data class PromoClone(
    val promoId: Int,
    val promoType: String?
)
