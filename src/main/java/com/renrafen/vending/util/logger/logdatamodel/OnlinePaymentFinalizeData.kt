/*
 * Finalize payload holding only the payment id and type, both nullable.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class OnlinePaymentFinalizeData(
    val paymentId: String?,
    val paymentType: String?
) : LogDataModel()
