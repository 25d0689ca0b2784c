package com.renrafen.vending.model

import java.io.Serializable

/**
 * The machine reached through a QR code. Its BLE name is not known, so it is described by its
 * type; session token, logo and display name are set once the connection starts.
 */
class VendingMachineModelQrCodeConnection(
    deviceType: Int,
    isVmOnline: Boolean,
    vmIcon: Int,
    deviceTypeStringRes: Int,
    deviceTypeDescriptionRes: Int?,
    walletBrand: String
) : Serializable {
    val vmType: Int = deviceType
    val online: Boolean = isVmOnline
    val icon: Int = vmIcon
    val title: Int = deviceTypeStringRes
    val description: Int? = deviceTypeDescriptionRes
    val brand: String = walletBrand
    var sessionToken: Long? = null
    var logoUrl: String? = null
    var nameToShow: String? = null
}
