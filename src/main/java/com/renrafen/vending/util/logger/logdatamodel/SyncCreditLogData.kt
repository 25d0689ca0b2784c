/*
 * Payload with a single required Boolean, running.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class SyncCreditLogData(
    val running: Boolean
) : LogDataModel()
