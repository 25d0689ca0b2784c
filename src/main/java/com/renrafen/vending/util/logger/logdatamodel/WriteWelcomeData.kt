package com.renrafen.vending.util.logger.logdatamodel

/**
 * The welcome bytes written to the machine at connection.
 */
class WriteWelcomeData(
    val bleAddress: String?,
    val value: ByteArray?,
    val vmType: Int
) : LogDataModel()
