/*
 * Nullable address plus the required disconnectedBy and disconnectionSetting strings.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class EndConnectionData(
    val bleAddress: String?,
    val disconnectedBy: String,
    val disconnectionSetting: String
) : LogDataModel()
