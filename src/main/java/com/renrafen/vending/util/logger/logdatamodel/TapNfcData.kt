/*
 * Tap payload holding only the BLE address, which may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class TapNfcData(
    val bleAddress: String?
) : LogDataModel()
