/*
 * Like OnlinePaymentBeginData, except creditSelected may be null; it adds a required status and an
 * optional message.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class OnlinePaymentEndData(
    val walletBrand: String?,
    val walletLocalCredit: Float,
    val creditSelected: Float?,
    val paymentId: String?,
    val status: Int,
    val message: String?,
    val paymentType: String?
) : LogDataModel()
