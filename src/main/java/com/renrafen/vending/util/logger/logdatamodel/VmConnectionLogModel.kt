package com.renrafen.vending.util.logger.logdatamodel

import java.math.BigDecimal

/**
 * Every field defaults to null, so callers set only what applies. welfarServiceId (String) and
 * welfareServiceId (Int) are separate properties; setting one leaves the other null.
 */
data class VmConnectionLogModel(
    val freeVendType: Int? = null,
    val freeVendAvailable: Int? = null,
    val promoId: Int? = null,
    val promoType: String? = null,
    val promoDiscPercentage: Int? = null,
    val promoDiscTitle: String? = null,
    val reverseTotalCount: Int? = null,
    val paymentId: String? = null,
    val paymentType: String? = null,
    val selections: Map<String, Int>? = null,
    val welfarServiceId: String? = null,
    val welfareName: String? = null,
    val welfareType: String? = null,
    val welfareDesc: String? = null,
    val welfareServiceId: Int? = null,
    val walletLocalCredit: BigDecimal? = null,
    val deviceAddress: String? = null,
    val welfareRemainingValue:Double?=null
) : LogDataModel()
