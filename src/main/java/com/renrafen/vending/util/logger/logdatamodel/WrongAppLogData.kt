/*
 * Payload with a required list of BLE address strings.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class WrongAppLogData(
    val bleAddresses: List<String>
) : LogDataModel()
