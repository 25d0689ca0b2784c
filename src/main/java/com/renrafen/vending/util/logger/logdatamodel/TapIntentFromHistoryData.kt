/*
 * Payload with no fields; Gson gives an empty JSON object.
 */
package com.renrafen.vending.util.logger.logdatamodel

class TapIntentFromHistoryData : LogDataModel()
