/*
 * Three nullable strings: action, card brand and wallet brand.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class PaypalFee(
    val action: String?,
    val cardBrand: String?,
    val walletBrand: String?
) : LogDataModel()
