/*
 * Passes every barcode from a collected flow to the view model's scan handler, with the flag
 * false.
 */
package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import com.google.mlkit.vision.barcode.common.Barcode
import kotlinx.coroutines.flow.FlowCollector

internal class ScanQrCodeViewModelBarcodeCollector(
    private val viewModel: ScanQrCodeViewModel
) : FlowCollector<Barcode> {

    override suspend fun emit(value: Barcode) {
        // emit suspends until barcodeScanned returns, so later barcodes wait their turn.
        viewModel.barcodeScanned(value, false)
    }
}
