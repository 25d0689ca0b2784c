/*
 * Payment id and type plus a response string, all nullable.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class OnlinePaymentResponseData(
    val paymentId: String?,
    val response: String?,
    val paymentType: String?
) : LogDataModel()
