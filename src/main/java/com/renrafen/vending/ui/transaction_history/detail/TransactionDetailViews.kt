package com.renrafen.vending.ui.transaction_history.detail

import android.view.View
import com.renrafen.vending.databinding.PurchaseDetailsTransactionBinding
import com.renrafen.vending.model.dto.TransactionModel
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.toFormattedAmount
import java.math.BigDecimal

/**
 * Fills a purchase detail's layout for a transaction without products (a credit, a recharge): its
 * title, text, time, amount and method; the purchase's own rows stay hidden.
 */
fun PurchaseDetailsTransactionBinding.showTransaction(transaction: TransactionModel) {
    toolbarTitleTxt.text = transaction.title
    transactionTitle.text = transaction.subtitle
    timestamp.text = transaction.time?.let { FormatUtil.smallDateFromTimeInMillis(it, root.context) }
    amount.text = BigDecimal(transaction.amount).toFormattedAmount()
    method.text = transaction.method
    listOf(itemMessage, effectivePaid, amountCharged, purchasesList).forEach { it.visibility = View.GONE }
}
