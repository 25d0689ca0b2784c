/*
 * Makes the same fetchWallet call with the same arguments as FetchWalletAction; only the type
 * differs.
 */
package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import com.renrafen.vending.model.dto.UserWallet

internal class FetchWalletRetryAction(
    private val viewModel: ScanQrCodeViewModel,
    private val walletBrand: String?,
    private val bleName: String?,
    private val bleNamePrefix: String?,
    private val onSuccess: (Boolean, UserWallet?) -> Unit
) {
    suspend operator fun invoke() {
        // Each invoke starts a new fetch, and nothing here counts or limits the retries.
        viewModel.fetchWallet(walletBrand, bleName, bleNamePrefix, onSuccess)
    }
}
