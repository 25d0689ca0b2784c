/*
 * Payload with no fields, serialized as an empty JSON object under its event type.
 */
package com.renrafen.vending.util.logger.logdatamodel

class DiagnosticEndData : LogDataModel()
