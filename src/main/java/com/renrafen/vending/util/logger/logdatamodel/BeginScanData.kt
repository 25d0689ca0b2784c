/*
 * Scan-start payload with no fields; Gson serializes it as an empty object.
 */
package com.renrafen.vending.util.logger.logdatamodel

class BeginScanData : LogDataModel()
