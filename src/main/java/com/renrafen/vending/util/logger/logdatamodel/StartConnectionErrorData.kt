/*
 * Payload of the address and the error code, both nullable strings.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class StartConnectionErrorData(
    val bleAddress: String?,
    val errorCode: String?
) : LogDataModel()
