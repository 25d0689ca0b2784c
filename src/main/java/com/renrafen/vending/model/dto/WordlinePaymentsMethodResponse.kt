/*
 * Holds the nullable oneClickPayments list, mapped from its JSON key.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class WordlinePaymentsMethodResponse(
    @SerializedName("oneClickPayments") val oneClickPayments: List<PaymentMethodWordline>?,
)
