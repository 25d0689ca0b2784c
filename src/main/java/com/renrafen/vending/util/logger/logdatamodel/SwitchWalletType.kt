package com.renrafen.vending.util.logger.logdatamodel

/**
 * What made the current wallet change.
 */
enum class SwitchWalletType {
    USER_CHANGE_WALLET,
    VM_QR_CONNECTION_SCAN,
    PROMO_PUSH_NOTIFICATION,
    TAP,
    VM_SELECT,
    FRIDGE_SCAN
}
