/*
 * Payload of an error description and a phone number, both nullable.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class ReCaptchaData(
    val errorDescription: String?,
    val phoneNumber: String?
) : LogDataModel()
