/*
 * Payload carrying just the wallet brand, which may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class ConnectionButtonData(
    val walletBrand: String?
) : LogDataModel()
