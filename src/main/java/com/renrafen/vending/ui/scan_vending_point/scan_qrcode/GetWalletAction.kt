/*
 * Defers a call to the view model's getWallet with the stored brand and name values.
 */
package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

internal class GetWalletAction(
    private val viewModel: ScanQrCodeViewModel,
    private val walletBrand: String?,
    private val bleName: String?,
    private val bleNamePrefix: String?,
    private val onSuccess: (Boolean) -> Unit
) {
    suspend operator fun invoke() {
        // This callback gets only a Boolean, with no wallet.
        viewModel.getWallet(walletBrand, bleName, bleNamePrefix, onSuccess)
    }
}
