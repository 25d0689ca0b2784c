/*
 * Payload with no fields, serialized as an empty JSON object; only the event type informs.
 */
package com.renrafen.vending.util.logger.logdatamodel

class AutomaticDisconnectionLog : LogDataModel()
