/*
 * Payload of two maps, which Gson writes as JSON objects keyed by their strings.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class CreationWalletWizardData(
    val statusMap: Map<String, Int>,
    val permissionsMap: Map<String, String>
) : LogDataModel()
