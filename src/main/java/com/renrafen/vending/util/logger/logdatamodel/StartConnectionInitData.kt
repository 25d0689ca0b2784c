/*
 * Payload holding only the BLE address, which may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class StartConnectionInitData(
    val bleAddress: String?
) : LogDataModel()
