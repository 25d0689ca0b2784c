/*
 * The two maps of CreationWalletWizardData plus the wallet brand, which may be null.
 */
package com.renrafen.vending.util.logger.logdatamodel

data class PermissionStatusData(
    val statusMap: Map<String, Int>,
    val permissionsMap: Map<String, String>,
    val walletBrand: String?
) : LogDataModel()
