/*
 * The same two fields as OnlinePaymentFinalizeData; only the class name differs.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class OnlinePaymentFinalizeSuccessData(
    val paymentId: String?,
    val paymentType: String?
) : LogDataModel()
