package com.renrafen.vending.ui.transaction_history.models

/**
 * A row of the transaction lists (TransactionAdapter and the reports' lists): a header, a history
 * entry (TransactionModel) or a transaction offered for a report.
 */
abstract class BaseTransactionHistoryModel
