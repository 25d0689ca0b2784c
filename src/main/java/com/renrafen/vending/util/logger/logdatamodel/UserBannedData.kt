/*
 * Payload holding only the wallet brand, which may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class UserBannedData(
    val walletBrand: String?
) : LogDataModel()
