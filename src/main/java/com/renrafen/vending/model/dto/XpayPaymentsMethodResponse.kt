/*
 * Server answer on XPay payments: whether Google Pay is enabled and the saved one-click methods,
 * either null when missing.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class XpayPaymentsMethodResponse(
    @SerializedName("hasGpayEnabled") val hasGpayEnabled: Boolean?,
    @SerializedName("oneClickPayments") val oneClickPayments: List<PaymentMethodXpay>?,
)
