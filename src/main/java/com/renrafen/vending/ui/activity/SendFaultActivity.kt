package com.renrafen.vending.ui.activity

import android.content.Context
import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Report of a vending machine fault, of the type in the EXTRA_VM_FAULT_TYPE extra (FAULT_VM_ND or
 * FAULT_VM_OFF), opened from the fault report screen.
 */
class SendFaultActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_send_fault, faultText(this, intent.getStringExtra(EXTRA_VM_FAULT_TYPE)))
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
