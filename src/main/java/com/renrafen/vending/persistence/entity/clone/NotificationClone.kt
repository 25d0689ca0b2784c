package com.renrafen.vending.persistence.entity.clone

/** A detached copy of a NotificationRealmEntity, readable after its Realm is closed. */
data class NotificationClone(
    val notificationId: Int,
    val transactionId: Long?,
    val type: String?,
    val icon: String?,
    val description: String?,
    val status: String?,
    val regTime: Long?,
    val bleAddress: String?,
    val sessionToken: Long?,
    val fromUser: String?,
    val walletBrand: String?,
    val paymentMethodType: String?,
    val creditAmount: Double?,
    val rewardTimestamp: Long?,
    val giftNumber: Int?,
    val popupUrl: String?
)
