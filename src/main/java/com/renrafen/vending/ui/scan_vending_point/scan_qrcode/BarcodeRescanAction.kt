/*
 * Replays one stored barcode through the view model's scan handler, passing true where ordinary
 * collection passes false.
 */
package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import com.google.mlkit.vision.barcode.common.Barcode

internal class BarcodeRescanAction(
    private val viewModel: ScanQrCodeViewModel,
    private val barcode: Barcode
) {
    suspend operator fun invoke() {
        viewModel.barcodeScanned(barcode,true)
    }
}
