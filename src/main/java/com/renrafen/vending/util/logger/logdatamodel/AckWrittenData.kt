/*
 * Event payload for an ack write: transaction id and type, BLE address, and machine timestamp.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class AckWrittenData(
    val ackTransactionId: Int,
    val transactionType: String?,
    val bleAddress: String?,
    val vmTransactionTimestamp: String?
) : LogDataModel()
