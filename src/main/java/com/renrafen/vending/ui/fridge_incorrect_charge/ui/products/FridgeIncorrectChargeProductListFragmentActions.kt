package com.renrafen.vending.ui.fridge_incorrect_charge.ui.products

/** The send button: the products checked and the note go to the server as one ticket. */
internal suspend fun sendReport(fragment: FridgeIncorrectChargeProductListFragment) =
    fragment.viewModel.sendReport(fragment.binding.valueNote.text.toString())
