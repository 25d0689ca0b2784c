/*
 * LogDataModel subtype holding a nullable list of TransactionEntity, with no default value.
 */
package com.renrafen.vending.util.logger.logdatamodel

import com.renrafen.vending.model.dto.TransactionEntity

data class RecoverySuccessData(
    val transactionList: List<TransactionEntity>?,
) : LogDataModel()
