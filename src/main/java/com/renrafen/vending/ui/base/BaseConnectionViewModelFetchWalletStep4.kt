/*
 * Forwards all three arguments unchanged to fetchWallet; the result reaches the caller only
 * through onSuccess.
 */
package com.renrafen.vending.ui.base

import com.renrafen.vending.model.dto.UserWallet

internal suspend fun BaseConnectionViewModel.fetchWalletStep4(walletBrand: String, bleName: String, onSuccess: (Boolean, UserWallet?) -> Unit){
    fetchWallet(walletBrand, bleName, onSuccess)
}
