/*
 * Holds the wallet lookup arguments until invoked, then passes them all, nulls included, unchanged
 * to the view model's fetchWallet.
 */
package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import com.renrafen.vending.model.dto.UserWallet

internal class FetchWalletAction(
    private val viewModel: ScanQrCodeViewModel,
    private val walletBrand: String?,
    private val bleName: String?,
    private val bleNamePrefix: String?,
    private val onSuccess: (Boolean, UserWallet?) -> Unit
) {
    suspend operator fun invoke() {
        // The view model alone decides when onSuccess runs and with which flag and wallet.
        viewModel.fetchWallet(walletBrand, bleName, bleNamePrefix, onSuccess)
    }
}
