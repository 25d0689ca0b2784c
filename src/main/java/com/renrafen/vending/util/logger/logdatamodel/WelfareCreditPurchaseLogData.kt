/*
 * Purchase payload with credits, ack id, reversal flag, a nullable rack, and a nullable Double
 * remaining value.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class WelfareCreditPurchaseLogData(
    val bleAddress: String?,
    val walletLocalCredit: Float,
    val ackTransactionId: Int,
    val credit: Float,
    val creditReversal: Boolean,
    val rackPosition: Int?,
    val welfareServiceRemainingValue: Double?
) : LogDataModel()
