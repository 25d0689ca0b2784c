/*
 * The saved one-click payment methods; the list itself may be null.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class EasytransacPaymentsMethodResponse(
    @SerializedName("oneClickPayments") val oneClickPayments: List<PaymentMethodEasytransac>?,
)
