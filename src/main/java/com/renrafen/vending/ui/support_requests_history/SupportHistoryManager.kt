/*
 * Records, in a persisted string set, each user-and-wallet pair on which a support request was
 * opened, so that the history entry can be offered only there. It also maps a request's subtype,
 * type and status strings to string and colour resources for the history cards. Any value that no
 * branch matches falls back to an "other" resource, so unknown server values still render.
 */
package com.renrafen.vending.ui.support_requests_history

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.renrafen.vending.R
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.WidgetUtil
import java.math.BigDecimal

/**
 * Whether the user opened a support request on the current wallet, so that its history is offered,
 * and the texts and colours that the history shows for a request's subtype, type and status.
 */
object SupportHistoryManager {

    /**
     * Preference key of the string set holding one "userId:brand" entry per wallet that has
     * tickets.
     */
    private const val WALLETS_WITH_TICKETS = "WALLETS_WITH_TICKET_HISTORY"

    /**
     * Pairs the user with the wallet brand, so the same brand under another user counts as a
     * separate wallet.
     */
    private fun currentWallet() = UserDAO.getUserId() + ":" + UserWalletDAO.getCurrentWalletBrand()

    /**
     * Reads the stored set into a mutable copy, adds the current wallet and saves the whole set
     * back. Calling it again for the same wallet leaves the set unchanged.
     */
    fun updateWalletHasTicketHistory() {
        val wallets = SharedPreferenceManager.get().getStringSet(WALLETS_WITH_TICKETS, emptySet()).toMutableSet()
        wallets.add(currentWallet())
        SharedPreferenceManager.get().save(WALLETS_WITH_TICKETS, wallets)
    }

    /**
     * True only once updateWalletHasTicketHistory has run for this same user and brand; an absent
     * key reads as an empty set.
     */
    fun wallethasTicketHistory(): Boolean =
        SharedPreferenceManager.get().getStringSet(WALLETS_WITH_TICKETS, emptySet()).contains(currentWallet())

    @StringRes
    fun getCardTitleBasedOnSubtype(subtype: String): Int = when {
        subtype.startsWith("CREDIT") || subtype == "ONLINE_RECHARGE" -> R.string.ticket_title_credit
        subtype.startsWith("FAULT") -> R.string.ticket_title_fault
        subtype.startsWith("FRIDGE") -> R.string.ticket_title_fridge
        subtype.startsWith("ECOMMERCE") || subtype == "OCS_PURCHASE" -> R.string.ticket_title_order
        subtype == "GIFT_CARD" -> R.string.ticket_title_gift_card
        subtype.startsWith("PAGOPA") -> R.string.ticket_title_pagopa
        else -> R.string.ticket_title_other
    }

    @StringRes
    fun getCardSubTitleBasedOnSubtype(subtype: String): Int = when (subtype) {
        "CREDIT_SATISPAY" -> R.string.ticket_subtitle_satispay
        "CREDIT_TICKET_RESTAURANT" -> R.string.ticket_subtitle_meal_voucher
        "ONLINE_RECHARGE" -> R.string.ticket_subtitle_online_recharge
        "FAULT_VM_OFF" -> R.string.ticket_subtitle_vm_off
        else -> R.string.ticket_subtitle_other
    }

    /** The requested amount in the current wallet's currency; empty when the request names none. */
    fun getCreditSubtitle(amount: Double?): String = amount?.let { WidgetUtil.getWalletCurrencyText(BigDecimal.valueOf(it)) } ?: ""

    @StringRes
    fun getTypeSubtitle(type: String): Int = when (type) {
        "CREDIT" -> R.string.ticket_type_credit
        "SOLD_OUT" -> R.string.ticket_type_sold_out
        "FAULT" -> R.string.ticket_type_fault
        "FRIDGE" -> R.string.ticket_type_fridge
        "PAGOPA" -> R.string.ticket_type_pagopa
        else -> R.string.ticket_type_other
    }

    @StringRes
    fun getTextBasedOnReportStatus(status: String): Int = when (status) {
        "WORKING" -> R.string.ticket_status_working
        "REFUNDED" -> R.string.ticket_status_refunded
        else -> R.string.ticket_status_other
    }

    @ColorRes
    fun getChipColorTextBasedOnReportStatus(status: String): Int = when (status) {
        "WORKING" -> R.color.ticket_working
        "REFUNDED" -> R.color.green_success
        else -> R.color.solidGrey
    }

    @ColorRes
    fun getChipColorBackgroundBasedOnReportStatus(status: String): Int = when (status) {
        "WORKING" -> R.color.ticket_working_background
        "REFUNDED" -> R.color.ticket_refunded_background
        else -> R.color.white
    }
}
