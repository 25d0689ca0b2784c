package com.renrafen.vending.ui.connection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.model.ReceiptItem
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.connection.vm_connection.model.ReceiptModel
import com.renrafen.vending.ui.utils.setPlainScreen
import com.renrafen.vending.util.toFormattedAmount

/**
 * Connection to a vending machine, opened from the main page, the home page and the transaction
 * details: it shows the machine handed in, if any. Opened with a receipt, it shows the receipt's
 * products and total instead.
 */
class ConnectionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val receipt = intent.getSerializableExtra(RECEIPT) as ReceiptModel?
        if (receipt != null) {
            val lines = receipt.items.filterIsInstance<ReceiptItem.Remote>().map { "${it.description}  ${it.price}" } +
                listOfNotNull(receipt.totalSpent?.let { getString(R.string.screen_receipt_total, it.toFormattedAmount()) })
            setPlainScreen(R.string.screen_receipt, lines.joinToString("\n"))
        } else {
            val vm = intent.getSerializableExtra(VENDING_MACHINE) as VendingMachine?
            setPlainScreen(R.string.screen_connection, vm?.let { it.nameToShow ?: it.bleName })
        }
    }

    companion object {
        private const val VENDING_MACHINE = "VENDING_MACHINE"
        private const val VM_MODE = "VM_MODE"
        private const val REQUEST_LOCATION_PERMISSION = "REQUEST_LOCATION_PERMISSION"
        private const val IS_FROM_TAP_NFC = "IS_FROM_TAP_NFC"
        private const val RECEIPT = "RECEIPT"

        @JvmStatic
        fun getConnectionNavigationIntent(
            context: Context,
            vm: VendingMachine?,
            vmMode: VmMode?,
            requestLocationPermission: Boolean?,
            isFromTapNfc: Boolean
        ): Intent = Intent(context, ConnectionActivity::class.java)
            .putExtra(VENDING_MACHINE, vm)
            .putExtra(VM_MODE, vmMode)
            .putExtra(REQUEST_LOCATION_PERMISSION, requestLocationPermission == true)
            .putExtra(IS_FROM_TAP_NFC, isFromTapNfc)

        @JvmStatic
        fun getReceiptNavigationIntent(activity: Activity, receipt: ReceiptModel): Intent =
            Intent(activity, ConnectionActivity::class.java).putExtra(RECEIPT, receipt)
    }
}
