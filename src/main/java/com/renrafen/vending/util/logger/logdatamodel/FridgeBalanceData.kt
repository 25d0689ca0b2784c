/*
 * paymentType and paymentId are required; amount, brand, reason and error code may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class FridgeBalanceData(
    val amount: Float?,
    val walletBrand: String?,
    val paymentType: String,
    val paymentId: String,
    val reason: String?,
    val errorCode: String?
) : LogDataModel()
