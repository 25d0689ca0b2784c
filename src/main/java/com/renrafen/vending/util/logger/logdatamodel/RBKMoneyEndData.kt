/*
 * The fields of RBKMoneyBeginData plus a required Int status.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class RBKMoneyEndData(
    val walletBrand: String?,
    val walletLocalCredit: Float,
    val creditSelected: Float,
    val status: Int
) : LogDataModel()
