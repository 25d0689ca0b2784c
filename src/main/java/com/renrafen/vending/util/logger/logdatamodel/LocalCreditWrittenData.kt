/*
 * Payload of the credit value that was written, along with its ack transaction id.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class LocalCreditWrittenData(
    val bleAddress: String?,
    val currentCredit: Float,
    val ackTransactionId: Int
) : LogDataModel()
