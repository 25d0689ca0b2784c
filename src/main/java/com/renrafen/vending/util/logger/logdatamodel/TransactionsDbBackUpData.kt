package com.renrafen.vending.util.logger.logdatamodel

import com.renrafen.vending.model.dto.LastTransactionModel

/** The user's stored transactions, sent as a DATABASE_TRANSACTIONS_BACKUP event. */
data class TransactionsDbBackUpData(
    val transactions: List<LastTransactionModel>,
    val userId: Int?
) : LogDataModel()
