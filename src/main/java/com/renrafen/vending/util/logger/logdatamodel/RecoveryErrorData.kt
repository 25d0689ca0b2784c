/*
 * A nullable list of transactions, serialized element by element, plus a nullable error.
 */
package com.renrafen.vending.util.logger.logdatamodel

import com.renrafen.vending.model.dto.TransactionEntity

data class RecoveryErrorData(
    val transactionList: List<TransactionEntity>?,
    val error: String?
) : LogDataModel()
