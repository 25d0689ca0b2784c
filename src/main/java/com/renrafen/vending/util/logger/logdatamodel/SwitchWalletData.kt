/*
 * Source wallet brand, target wallet brand and switch type, all nullable strings.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class SwitchWalletData(
    val fromWalletBrand: String?,
    val toWalletBrand: String?,
    val switchType: String?
) : LogDataModel()
