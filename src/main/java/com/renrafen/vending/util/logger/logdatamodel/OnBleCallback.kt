/*
 * Callback payload holding only an Int status, which may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class OnBleCallback(
    val status: Int?
) : LogDataModel()
