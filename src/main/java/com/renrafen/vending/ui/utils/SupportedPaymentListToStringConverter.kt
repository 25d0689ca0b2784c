package com.renrafen.vending.ui.utils

import com.renrafen.vending.model.dto.SupportedPaymentMethods

/**
 * Turns the payment method names a payment service sends (e.g. "CREDIT_CARD", "GPAY") into
 * [SupportedPaymentMethods]; names the app does not know are left out.
 */
object SupportedPaymentListToStringConverter {

    fun fromStringToEnum(methods: List<String>?): List<SupportedPaymentMethods> =
        methods.orEmpty().mapNotNull { name -> SupportedPaymentMethods.values().firstOrNull { it.name == name } }
}
