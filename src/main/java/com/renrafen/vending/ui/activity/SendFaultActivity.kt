package com.renrafen.vending.ui.activity

import android.content.Context
import com.renrafen.vending.R
import com.renrafen.vending.model.FaultProblemInfo
import com.renrafen.vending.persistence.dao.LogDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.automatic_reports.ReportFormActivity
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.network.SmartVendingClient
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Report of a vending machine fault, of the type in the EXTRA_VM_FAULT_TYPE extra (FAULT_VM_ND or
 * FAULT_VM_OFF), opened from the fault report screen: the user's note is sent for the current
 * wallet with openTicketForFault, with the events logged on the device, and the screen closes with
 * RESULT_OK, which closes the fault report screen too.
 */
class SendFaultActivity : ReportFormActivity() {

    private val faultType get() = intent.getStringExtra(EXTRA_VM_FAULT_TYPE)

    override fun reportTitle() = faultText(this, faultType)

    override suspend fun send(): Boolean {
        val events = Realm.getDefaultInstance().use { EventsLog.eventModelAdapter(LogDAO.getLogEntries(it)) }
        val fault = FaultProblemInfo(UserWalletDAO.getCurrentWalletBrand(), faultType, notes)
        return withContext(Dispatchers.IO) {
            runCatching { SmartVendingClient.openTicketForFault(this@SendFaultActivity, fault, "FAULT", events).blockingAwait() }.isSuccess
        }
    }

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
