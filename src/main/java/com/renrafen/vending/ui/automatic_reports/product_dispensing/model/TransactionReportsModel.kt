package com.renrafen.vending.ui.automatic_reports.product_dispensing.model

import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel
import java.math.BigDecimal

/**
 * A transaction offered for a report (TransactionAdapter's report rows): the user checks the ones
 * the report is about; a fridge report's rows are not checkable.
 */
data class TransactionReportsModel(
    val transactionTitle: String?,
    val transactionSerialNumberVm: String?,
    val transactionIconUrl: String?,
    val transactionTime: Long?,
    val transactionAmount: BigDecimal?,
    val isFridgeReport: Boolean = false,
    var isChecked: Boolean = false
) : BaseTransactionHistoryModel()
