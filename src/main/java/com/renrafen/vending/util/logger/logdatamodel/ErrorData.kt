/*
 * Generic payload holding a single error string, which may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class ErrorData(
    val error: String?
) : LogDataModel()
