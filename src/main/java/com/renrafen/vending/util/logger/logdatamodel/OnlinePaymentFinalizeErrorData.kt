/*
 * The fields of OnlinePaymentFinalizeData plus a nullable error code.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class OnlinePaymentFinalizeErrorData(
    val paymentId: String?,
    val paymentType: String?,
    val errorCode: String?
) : LogDataModel()
