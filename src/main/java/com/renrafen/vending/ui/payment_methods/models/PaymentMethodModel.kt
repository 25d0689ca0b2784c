package com.renrafen.vending.ui.payment_methods.models

/**
 * A saved one-click payment method as the payment method list shows it.
 */
data class PaymentMethodModel(
    val id: String?,
    val name: String?,
    val identifier: String?,
    val iconUrl: String?,
    val isDefault: Boolean
)
