package com.renrafen.vending.util.logger.logdatamodel

import java.math.BigDecimal

/**
 * The mode chosen to use a machine. Every field defaults to null, so callers set only what
 * applies to that mode.
 */
data class VmConnectionLogModel(
    val vendingMachine: Int? = null,
    val freeUse: Int? = null,
    val bleAddress: String? = null,
    val freeVendServicesList: Map<String, Int>? = null,
    val userCredit: BigDecimal? = null,
    val discountId: Int? = null,
    val discountShortDescription: String? = null,
    val discountPercentage: Int? = null,
    val discountLongDescription: String? = null,
    val welfareServiceTitle: String? = null,
    val welfareServiceDescription: String? = null,
    val welfareServiceId: Int? = null,
    val welfareServiceRemainingValue: Double? = null,
    val creditCardBrand: String? = null,
    val creditCardNumber: String? = null,
    val paymentMethod: String? = null
) : LogDataModel()
