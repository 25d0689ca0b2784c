package com.renrafen.vending.ui.transaction_history.detail.fridge_detail

import android.os.Bundle
import androidx.navigation.NavArgs
import com.renrafen.vending.model.dto.TransactionModel

/** The fridge purchase the detail shows, under "transaction" as NewTransactionHistoryActivity hands it. */
data class FridgeTransactionDetailFragmentArgs(val transaction: TransactionModel) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            FridgeTransactionDetailFragmentArgs(bundle.getSerializable("transaction") as TransactionModel)
    }
}
