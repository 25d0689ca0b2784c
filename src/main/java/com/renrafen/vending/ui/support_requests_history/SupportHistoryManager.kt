package com.renrafen.vending.ui.support_requests_history

import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO

/** Whether the user opened a support request on the current wallet, so that its history is offered. */
object SupportHistoryManager {

    private const val WALLETS_WITH_TICKETS = "WALLETS_WITH_TICKET_HISTORY"

    private fun currentWallet() = UserDAO.getUserId() + ":" + UserWalletDAO.getCurrentWalletBrand()

    fun updateWalletHasTicketHistory() {
        val wallets = SharedPreferenceManager.get().getStringSet(WALLETS_WITH_TICKETS, emptySet()).toMutableSet()
        wallets.add(currentWallet())
        SharedPreferenceManager.get().save(WALLETS_WITH_TICKETS, wallets)
    }

    fun wallethasTicketHistory(): Boolean =
        SharedPreferenceManager.get().getStringSet(WALLETS_WITH_TICKETS, emptySet()).contains(currentWallet())
}
