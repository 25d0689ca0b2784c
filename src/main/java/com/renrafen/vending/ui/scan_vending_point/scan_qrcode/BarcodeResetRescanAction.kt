/*
 * Replays a stored barcode as a fresh scan, passing false as the flag.
 */
package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import com.google.mlkit.vision.barcode.common.Barcode

internal class BarcodeResetRescanAction(
    private val viewModel: ScanQrCodeViewModel,
    private val barcode: Barcode
) {
    suspend operator fun invoke() {
        // The reset runs first, so the replay starts from cleared scan state.
        viewModel.resetViewScan()
        viewModel.barcodeScanned(barcode, false)
    }
}
