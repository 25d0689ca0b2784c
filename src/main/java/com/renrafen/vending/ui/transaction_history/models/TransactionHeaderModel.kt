package com.renrafen.vending.ui.transaction_history.models

/** The header above the transactions of one day. */
data class TransactionHeaderModel(val transactionHeaderText: String) : BaseTransactionHistoryModel()
