package com.renrafen.vending.ui.transaction_history.detail.fridge_detail

import com.renrafen.vending.manager.NfcManager

/** The card button of a purchase with something left to pay: pays it by card. */
internal suspend fun setupListenersCardButtonAction(fragment: FridgeTransactionDetailFragment) =
    fragment.viewModel.purchasePayRemaing(fragment.args.transaction, fragment.requireActivity())

/** The support icon: opens a ticket about this purchase at its machine. */
internal suspend fun setupListenersSupportIconAction(fragment: FridgeTransactionDetailFragment) =
    fragment.viewModel.openTicket(fragment.args.transaction, NfcManager(fragment.requireContext()).nfcStatus != 0)
