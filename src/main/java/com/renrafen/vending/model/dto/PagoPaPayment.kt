/*
 * One nullable flag read from JSON key isFinalized; null when absent.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class PagoPaPayment(
    @SerializedName("isFinalized") val isFinalized: Boolean?,
)
