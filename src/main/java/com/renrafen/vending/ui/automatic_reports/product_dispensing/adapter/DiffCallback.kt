/*
 * Tells DiffUtil how to compare rows of a mixed transaction-history list, using equality for both
 * identity and contents. Two items count as the same only when both are instances of the same one
 * of three model classes and are equal; every other pair, including items of different classes, is
 * reported as different.
 */
package com.renrafen.vending.ui.automatic_reports.product_dispensing.adapter

import androidx.recyclerview.widget.DiffUtil

import com.renrafen.vending.model.dto.TransactionModel
import com.renrafen.vending.ui.fridge_incorrect_charge.models.QrCodeScanTagModel
import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel
import com.renrafen.vending.ui.transaction_history.models.TransactionHeaderModel

class DiffCallback : DiffUtil.ItemCallback<BaseTransactionHistoryModel>() {
    override fun areItemsTheSame(oldItem: BaseTransactionHistoryModel, newItem: BaseTransactionHistoryModel): Boolean {
        // Because identity here is full equality, an edited item is treated as a removal plus an
        // insertion rather than as an in-place change.
        return when {
            oldItem is TransactionModel && newItem is TransactionModel -> oldItem == newItem
            oldItem is TransactionHeaderModel && newItem is TransactionHeaderModel -> oldItem == newItem
            oldItem is QrCodeScanTagModel && newItem is QrCodeScanTagModel -> oldItem == newItem
            else -> {
                false
            }
        }
    }

    override fun areContentsTheSame(oldItem: BaseTransactionHistoryModel, newItem: BaseTransactionHistoryModel): Boolean =
        when {
            oldItem is TransactionModel && newItem is TransactionModel -> oldItem == newItem
            oldItem is TransactionHeaderModel && newItem is TransactionHeaderModel -> oldItem == newItem
            oldItem is QrCodeScanTagModel && newItem is QrCodeScanTagModel -> oldItem == newItem
            else -> {
                false
            }
        }
}
