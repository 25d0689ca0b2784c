/*
 * Account-deletion payload holding only the phone number, which may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class DeleteAccountLogData(
    val phoneNumber: String?
) : LogDataModel()
