package com.renrafen.vending.ui.transaction_history.detail.purchase_detail

import android.os.Bundle
import androidx.navigation.NavArgs
import com.renrafen.vending.model.dto.TransactionModel

/** The purchase the detail shows, under "transaction" as NewTransactionHistoryActivity hands it. */
data class PurchaseTransactionDetailFragmentArgs(val transaction: TransactionModel) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            PurchaseTransactionDetailFragmentArgs(bundle.getSerializable("transaction") as TransactionModel)
    }
}
