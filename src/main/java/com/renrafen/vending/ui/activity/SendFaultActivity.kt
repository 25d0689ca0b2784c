package com.renrafen.vending.ui.activity

import android.content.Context
import com.renrafen.vending.R
import com.renrafen.vending.model.FaultProblemInfo
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.automatic_reports.ReportFormActivity
import com.renrafen.vending.ui.automatic_reports.loggedEvents
import com.renrafen.vending.ui.automatic_reports.sent
import com.renrafen.vending.util.network.SmartVendingClient

/**
 * Report of a vending machine fault, of the type in the EXTRA_VM_FAULT_TYPE extra (FAULT_VM_ND or
 * FAULT_VM_OFF), opened from the fault report screen: the user's note is sent for the current
 * wallet with openTicketForFault, with the events logged on the device, and the screen closes with
 * RESULT_OK, which closes the fault report screen too.
 */
class SendFaultActivity : ReportFormActivity() {

    private val faultType get() = intent.getStringExtra(EXTRA_VM_FAULT_TYPE)

    override fun reportTitle() = faultText(this, faultType)

    override suspend fun send() = sent(
        SmartVendingClient.openTicketForFault(this, FaultProblemInfo(UserWalletDAO.getCurrentWalletBrand(), faultType, notes), "FAULT", loggedEvents())
    )

    companion object {
        const val EXTRA_VM_FAULT_TYPE = "EXTRA_VM_FAULT_TYPE"

        /** The words for a fault type; other values are shown as they are. */
        fun faultText(context: Context, faultType: String?): String? = when (faultType) {
            "FAULT_VM_ND" -> context.getString(R.string.fault_vm_nd)
            "FAULT_VM_OFF" -> context.getString(R.string.fault_vm_off)
            else -> faultType
        }
    }
}
