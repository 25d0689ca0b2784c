/*
 * Ack-write payload: a required ackType and transaction id, plus a nullable address, type and
 * timestamp.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class WritingAckData(
    val bleAddress: String?,
    val ackType: String,
    val transactionId: Int,
    val transactionType: String?,
    val vmTransactionTimestamp: String?
) : LogDataModel()
