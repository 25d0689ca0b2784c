/*
 * Event payload pairing a transaction with its database type, a nullable status, and the
 * bleConnected text.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class AckWrittenOnDiscData(
    val transactionId: Int,
    val transactionType: String?,
    val transactionDbType: String?,
    val status: Int?,
    val vmTransactionTimestamp: String?,
    val bleConnected: String
) : LogDataModel()
