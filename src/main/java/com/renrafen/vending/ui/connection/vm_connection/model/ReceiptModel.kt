package com.renrafen.vending.ui.connection.vm_connection.model

import androidx.annotation.StringRes
import com.renrafen.vending.model.ReceiptItem
import com.renrafen.vending.model.VmMode
import java.io.Serializable
import java.math.BigDecimal

/**
 * The receipt of a session at a vending machine: the machine, the mode paid with, the products
 * and the amounts, and a message to show with them. It travels to the receipt screen as an intent
 * extra.
 */
class ReceiptModel(
    val vmTitle: Int?,
    vmNameToShow: String?,
    val vmBleAddress: String?,
    val vmSessionToken: Long?,
    val mode: VmMode,
    @StringRes val infoMessage: Int?,
    val items: List<ReceiptItem>,
    val totalSpent: BigDecimal?,
    val remainingAmount: BigDecimal?,
    val supportRequestsEnabled: Boolean?,
    val receiptRequestUrl: String?,
    val isFridgeReceipt: Boolean?,
    val icon: Int?,
    val logoUrl: String?,
    val transactionTime: Long?,
    val transactionId: String?
) : Serializable {

    /** The machine's name, "" when it has none. */
    val vmNameToShow: String = vmNameToShow.orEmpty()

    /** The form the QR-code connection builds, with its own names. */
    constructor(
        totalAmount: BigDecimal?,
        items: List<ReceiptItem>,
        paymentMethod: Int?,
        isFridge: Boolean?,
        title: Int?,
        nameToShow: String?,
        bleAddress: String?,
        sessionToken: Long?,
        vendMode: VmMode,
        supportRequestsEnabled: Boolean?,
        submitSupportRequestEndpoint: String?,
        icon: Int?,
        logoUrl: String?,
        transactionTime: Long?,
        transactionId: String?
    ) : this(
        title, nameToShow, bleAddress, sessionToken, vendMode, paymentMethod, items, totalAmount, null,
        supportRequestsEnabled, submitSupportRequestEndpoint, isFridge, icon, logoUrl, transactionTime, transactionId
    )
}
