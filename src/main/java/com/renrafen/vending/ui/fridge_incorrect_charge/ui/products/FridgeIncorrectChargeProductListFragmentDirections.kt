package com.renrafen.vending.ui.fridge_incorrect_charge.ui.products

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.renrafen.vending.R

/** The fridge report's action in reports_nav: the scan of a product's tag, for the transaction listed. */
class FridgeIncorrectChargeProductListFragmentDirections private constructor() {

    private data class GoToScanFridge(val transactionId: String?) : NavDirections {
        override val actionId: Int = R.id.goToScanFridge
        override val arguments get() = bundleOf("transactionId" to transactionId)
    }

    companion object {
        fun goToScanFridge(transactionId: String?): NavDirections = GoToScanFridge(transactionId)
    }
}
