package com.renrafen.vending.ui.onboarding.multiwalletDestination.model

import java.io.Serializable

/** A wallet whose machine the search found: its brand (walletId), its name and the machine's BLE name. */
data class WalletData(val walletId: String, val walletName: String, val bleName: String?) : Serializable
