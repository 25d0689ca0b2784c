/*
 * Payload with no fields; serialized as an empty JSON object.
 */
package com.renrafen.vending.util.logger.logdatamodel

class RechargeViewOpenedData : LogDataModel()
