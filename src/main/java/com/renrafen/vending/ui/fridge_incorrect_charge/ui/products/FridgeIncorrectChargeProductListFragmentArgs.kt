package com.renrafen.vending.ui.fridge_incorrect_charge.ui.products

import android.os.Bundle
import androidx.navigation.NavArgs

/** The transaction whose products the fridge report lists, when one was chosen. */
data class FridgeIncorrectChargeProductListFragmentArgs(val optionClicked: String? = null) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = FridgeIncorrectChargeProductListFragmentArgs(bundle.getString("optionClicked"))
    }
}
