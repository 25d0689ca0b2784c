/*
 * LogDataModel subtype holding a nullable Long startup time that every constructor call must pass.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class StartUpTimeData(
    val startUpTime: Long?,
) : LogDataModel()
