/*
 * Fieldless counterpart of DiagnosticEndData; only the event type tells the two apart.
 */
package com.renrafen.vending.util.logger.logdatamodel

class DiagnosticStartData : LogDataModel()
