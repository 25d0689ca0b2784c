package com.renrafen.vending.model

/**
 * What the user reports in a machine-fault ticket, for the wallet chosen in the report.
 */
data class FaultProblemInfo(
    val walletSelected: String?,
    val contentCode: String?,
    val description: String?
)
