/*
 * Payload of the machine address and the connection token, both nullable.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class QrConnectionBackupEndData(
    val vmAddress: String?,
    val connToken: Long?
) : LogDataModel()
