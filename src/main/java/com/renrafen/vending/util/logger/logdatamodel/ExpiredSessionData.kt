/*
 * Payload with no fields; Gson writes it as an empty JSON object.
 */
package com.renrafen.vending.util.logger.logdatamodel

class ExpiredSessionData : LogDataModel()
