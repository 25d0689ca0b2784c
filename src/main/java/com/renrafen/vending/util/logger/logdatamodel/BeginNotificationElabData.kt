/*
 * Notification-processing payload: address, local and notified credit, transaction id, reversal
 * flag, nullable rack, and connection text.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class BeginNotificationElabData(
    val deviceBleAddress: String?,
    val walletLocalCredit: Float,
    val transactionId: Int,
    val credit: Float,
    val creditReversal: Boolean,
    val rackPosition: Int?,
    val bleConnected: String
) : LogDataModel()
