/*
 * LogDataModel subtype carrying one optional code string, left null when omitted.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class AppStatusData(
    val code: String? = null,
) : LogDataModel()
