/*
 * Begin payload: a nullable brand and required local and selected credit.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class RBKMoneyBeginData(
    val walletBrand: String?,
    val walletLocalCredit: Float,
    val creditSelected: Float
) : LogDataModel()
