/*
 * Carries three nullable strings that Gson fills from the JSON keys named in the annotations.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class CheckVmResponse(
    @SerializedName("walletBrand") val walletBrand: String? = null,
    @SerializedName("bleNamePrefix") val bleNamePrefix: String? = null,
    @SerializedName("connectionMode") val connectionMode: String? = null,
)
