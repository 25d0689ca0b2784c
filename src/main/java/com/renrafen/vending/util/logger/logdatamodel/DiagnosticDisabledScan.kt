/*
 * Payload holding only the device address, which may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class DiagnosticDisabledScan(
    val deviceAddress: String?
) : LogDataModel()
