package com.renrafen.vending.persistence.entity.clone

/** A detached copy of the last logged UserRealmEntity, readable after its Realm is closed. */
data class UserClone(
    val userId: String,
    val mobile: String?,
    val pinCode: String?,
    val isoCode: String?
)
