/*
 * Payload pairing a nullable address with the Boolean result of an internet check.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class NetworkConnectionCheckData(
    val bleAddress: String?,
    val hasInternetConnection: Boolean
) : LogDataModel()
