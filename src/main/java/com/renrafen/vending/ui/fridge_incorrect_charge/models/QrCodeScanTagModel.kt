package com.renrafen.vending.ui.fridge_incorrect_charge.models

import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel

/**
 * The row after a fridge report's products that opens the scan of a product's tag; a title other
 * than 0 replaces the row's own text.
 */
data class QrCodeScanTagModel(val title: Int, val description: Int, val icon: Int) : BaseTransactionHistoryModel()
