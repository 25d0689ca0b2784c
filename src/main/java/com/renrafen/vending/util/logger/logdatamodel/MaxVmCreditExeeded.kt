/*
 * Three required Float credits: currentCredit, creditSolicited and maxVmCredit.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class MaxVmCreditExeeded(
    val currentCredit: Float,
    val creditSolicited: Float,
    val maxVmCredit: Float
) : LogDataModel()
