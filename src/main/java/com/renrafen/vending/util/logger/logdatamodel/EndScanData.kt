/*
 * Scan-end payload: an Int count of devices found and the fromTap flag.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class EndScanData(
    val devicesFound: Int,
    val fromTap: Boolean
) : LogDataModel()
