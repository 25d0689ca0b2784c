/*
 * Payment-start payload. Local and selected credit are required; the other three fields may be
 * null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class OnlinePaymentBeginData(
    val walletBrand: String?,
    val walletLocalCredit: Float,
    val creditSelected: Float,
    val paymentId: String?,
    val paymentType: String?
) : LogDataModel()
