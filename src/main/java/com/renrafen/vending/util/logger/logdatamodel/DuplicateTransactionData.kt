/*
 * Payload pairing a nullable BLE address with a required transaction id.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class DuplicateTransactionData(
    val bleAddress: String?,
    val transactionId: Int
) : LogDataModel()
