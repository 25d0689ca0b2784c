/*
 * Payment id and type plus a status string, all nullable.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class OnlinePaymentStatus(
    val paymentId: String?,
    val paymentType: String?,
    val status: String?
) : LogDataModel()
