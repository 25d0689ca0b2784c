/*
 * The end payload's fields plus a nullable connection type string.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class QrConnectionBackupStartData(
    val vmAddress: String?,
    val connectionType: String?,
    val connToken: Long?
) : LogDataModel()
