package com.renrafen.vending.manager.bluetooth

/** The regex of the BLE names of the user's wallets, as the last login gave it (walletPrefixesRegex). */
object BleConnectionRegex {
    var value: String? = null
}
