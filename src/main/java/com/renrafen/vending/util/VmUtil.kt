/*
 * Builds vending machine models from a BLE device name or from QR code data, and maps the numeric
 * machine type to title, description and icon resources. An asterisk anywhere in the BLE name
 * marks the machine as online. Types 7 and 8 share every resource. Unknown types fall back to the
 * generic icon, the placeholder title and a null description.
 */
package com.renrafen.vending.util

import com.renrafen.vending.R
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VendingMachineModelQrCodeConnection

object VmUtil {

    /**
     * Type and brand are looked up from the name after MultiWalletManager.cleanOnlineChar, while
     * the raw bleName is stored and checked for the online marker. The !! throws if
     * FormatUtil.getTypeVM returns null.
     */
    fun parseVendingMachine(bleAddress: String, bleName: String, marteRssi: Int? = null): VendingMachine {

        val mbleName = MultiWalletManager.cleanOnlineChar(bleName)
        val typeVM = FormatUtil.getTypeVM(mbleName)!!

        return VendingMachine(
            bleAddress,
            bleName,
            typeVM,
            online = isVmOnline(bleName),
            icon = getNewVmIcon(typeVM),
            title = getDeviceTypeStringRes(typeVM),
            description = getDeviceTypeDescriptionRes(typeVM),
            brand = MultiWalletManager.getWalletBrandByDeviceName(mbleName),
            marteRssi = marteRssi
        )
    }

    /**
     * The QR path always reports the machine as online. A null type becomes 0 for the stored type,
     * title and description, but the icon receives the raw null and so gets the generic drawable.
     */
    fun parseVendingMachine(bleAddress: String, type: Int?, brand: String): VendingMachineModelQrCodeConnection {

        return VendingMachineModelQrCodeConnection(
            deviceType = type ?: 0,
            isVmOnline = true,
            vmIcon = getNewVmIcon(type),
            deviceTypeStringRes = getDeviceTypeStringRes(type ?: 0),
            deviceTypeDescriptionRes = getDeviceTypeDescriptionRes(type ?: 0),
            walletBrand = brand
        )
    }
    /**
     * A null name counts as offline.
     */
    fun isVmOnline(name: String?): Boolean = name?.contains("*") ?: false

    /**
     * An online name must be 11 characters and an offline one 10, so a 10-character name plus "*"
     * passes.
     */
    fun isBleNameCorrectlyFormatted(bleName: String?): Boolean {
        if (bleName == null) return false
        return if (isVmOnline(bleName)) {
            bleName.length == 11
        } else {
            bleName.length == 10
        }
    }

    /**
     * Returns null for 0 and for any unlisted type.
     */
    fun getDeviceTypeDescriptionRes(vmType: Int): Int? {
        return when (vmType) {
            1 -> R.string.vm_type_warm_description
            2 -> R.string.vm_type_cold_description
            3 -> R.string.vm_type_snack_description
            4 -> R.string.vm_type_mixed_description
            5 -> R.string.vm_type_non_food_description
            6 -> R.string.vm_type_recycle_description
            7 -> R.string.vm_type_fridge_description
            8 -> R.string.vm_type_fridge_description
            else -> null
        }
    }

    fun getNewVmIcon(vmType: Int?): Int {
        return if (vmType == 1) R.drawable.arg_coffee_big_icon
        else if (vmType == 2) R.drawable.arg_cold_big_icon
        else if (vmType == 3) R.drawable.arg_snack_big_icon
        else if (vmType == 4) R.drawable.arg_mix_big_icon
        else if (vmType == 5) R.drawable.arg_nofood_big_icon
        else if (vmType == 6) R.drawable.arg_tritech_big_icon
        else if (vmType == 7 || vmType == 8) R.drawable.arg_frigo_big_icon
        else R.drawable.arg_generalvm_big_icon
    }

    /**
     * Mirrors getNewVmIcon with the white drawables, so any type added to one should be added to
     * the other.
     */
    fun getNewVmIconWhite(vmType: Int?): Int {
        return if (vmType == 1) R.drawable.arg_coffee_big_icon_white
        else if (vmType == 2) R.drawable.arg_cold_big_icon_white
        else if (vmType == 3) R.drawable.arg_snack_big_icon_white
        else if (vmType == 4) R.drawable.arg_mix_big_icon_white
        else if (vmType == 5) R.drawable.arg_nofood_big_icon_white
        else if (vmType == 6) R.drawable.arg_tritech_big_icon_white
        else if (vmType == 7 || vmType == 8) R.drawable.arg_frigo_big_icon_white
        else R.drawable.arg_generalvm_big_icon_white
    }

    /**
     * Type 0 and unknown types both give the placeholder string.
     */
    fun getDeviceTypeStringRes(typeVm: Int): Int {
        return when (typeVm) {
            0 -> R.string.placeholder_waiting_vm_reg_num
            1 -> R.string.vm_type_warm
            2 -> R.string.vm_type_cold
            3 -> R.string.vm_type_snack
            4 -> R.string.vm_type_mixed
            5 -> R.string.vm_type_non_food
            6 -> R.string.vm_type_recycle
            7 -> R.string.vm_type_fridge
            8 -> R.string.vm_type_fridge
            else -> R.string.placeholder_waiting_vm_reg_num
        }
    }
}
