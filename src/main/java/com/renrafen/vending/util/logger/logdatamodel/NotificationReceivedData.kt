/*
 * Carries every field of BeginNotificationElabData plus the notification type and its numeric
 * code.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class NotificationReceivedData(
    val type: String,
    val code: Int,
    val walletLocalCredit: Float,
    val deviceBleAddress: String?,
    val transactionId: Int,
    val credit: Float,
    val creditReversal: Boolean,
    val rackPosition: Int?,
    val bleConnected: String
) : LogDataModel()
