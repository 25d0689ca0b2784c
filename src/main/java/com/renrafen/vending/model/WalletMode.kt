/*
 * Wallet payment at priority 4, flagging whether custom prices apply.
 */
package com.renrafen.vending.model

class WalletMode(
    title: String?,
    description: String?,
    icon: Int,
    val customPrices: Boolean
) : VmMode(title, description, icon, 4)
