/*
 * Startup payload: two flags, a nullable wallet credit and brand, and startCheckEnv.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class AppInitData(
    val isUserClientCertInMemory: Boolean,
    val hasFingerPrint: Boolean,
    val walletCredit: Float?,
    val walletBrand: String?,
    val startCheckEnv: Long?
) : LogDataModel()
