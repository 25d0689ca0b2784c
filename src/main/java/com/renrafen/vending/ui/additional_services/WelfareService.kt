/*
 * Groups one welfare entry's type, remaining quantity, recurrence and product details into an
 * immutable value, with every field nullable.
 */
package com.renrafen.vending.ui.additional_services

import com.renrafen.vending.util.network.models.WelfareServiceDetailProfileRecurrenceDetails
import com.renrafen.vending.util.network.models.WelfareServiceDetailRemainingQuantity

/**
 * Callers must pass the first three fields; welfareProfileCumulative defaults to false but can
 * still be null.
 */
data class WelfareService(
    val welfareType: String?, // the type of the welfare package
    val welfareProfileRemainingQuantity: WelfareServiceDetailRemainingQuantity?,
    val welfareProfileRecurrenceDetails: WelfareServiceDetailProfileRecurrenceDetails?,
    val welfareProductCod: String? = null,
    val welfareProductDes: String? = null,
    val welfareProfileCumulative: Boolean? = false,
    val welfareProfileDetail: String? = null
)
