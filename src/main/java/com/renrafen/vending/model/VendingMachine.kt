/*
 * Describes one machine found over BLE, with display fields and optional session data, and is
 * Serializable so it can be passed whole. DiffCallback lets a RecyclerView adapter compare lists
 * of machines.
 */
package com.renrafen.vending.model

import androidx.recyclerview.widget.DiffUtil
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import java.io.Serializable

data class VendingMachine(
    val bleAddress: String,
    val bleName: String,
    var vmType: Int,
    val online: Boolean,
    var icon: Int,
    var title: Int,
    var description: Int?,
    var brand: String,
    var vmSerial: String? = null,
    var nameToShow: String? = null,
    var sessionToken: Long? = null,
    var logoUrl: String? = null,
    var hasMarteEmbedded: Boolean = false,
    var marteRssi: Int? = null,
) : Serializable {
    val cleanedBleName: String
        get() = MultiWalletManager.cleanOnlineChar(bleName)

    /**
     * The constructor is private, so every caller uses the one shared INSTANCE.
     */
    class DiffCallback private constructor() : DiffUtil.ItemCallback<VendingMachine>() {
        // Identity is the BLE address alone. A machine whose name, online state or RSSI changes
        // keeps its row and gets a content update.
        override fun areItemsTheSame(oldItem: VendingMachine, newItem: VendingMachine): Boolean {
            return oldItem.bleAddress == newItem.bleAddress
        }

        override fun areContentsTheSame(oldItem: VendingMachine, newItem: VendingMachine): Boolean {
            // Data-class equality compares every constructor property, so a change in any of them,
            // such as marteRssi or sessionToken, triggers a rebind.
            return oldItem == newItem
        }

        companion object {
            @JvmField
            val INSTANCE = DiffCallback()
        }
    }
}
