package com.renrafen.vending.model

/**
 * Purchases paid from a welfare credit; welfareServiceRemainingValue follows the purchases of the
 * session.
 */
class FreeVendWelfareCredit(
    title: String?,
    description: String?,
    icon: Int,
    numFreeVend: Int,
    val selections: List<String>?,
    val welfareServiceId: Int,
    val welfareServiceMessage: String?,
    var welfareServiceRemainingValue: Double?,
    val toUseCustomPrices: Boolean,
    val welfareServiceProfileId: String,
    val welfareAppPriceVendMode: String?
) : FreeMode(title, description, icon, 1, numFreeVend)
