/*
 * Maps a welfare service record via Gson, combining a type, remaining-quantity and recurrence
 * details from network models with optional product code, description, cumulative flag and detail
 * text.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName
import com.renrafen.vending.util.network.models.WelfareServiceDetailProfileRecurrenceDetails
import com.renrafen.vending.util.network.models.WelfareServiceDetailRemainingQuantity

/**
 * Not every parameter has a default, so there is no no-arg constructor and Gson allocates
 * instances without running defaults: a missing welfareProfileCumulative decodes as null, not
 * false.
 */
data class WelfareService(
    @SerializedName("welfareType")
    val welfareType: String?,
    @SerializedName("welfareProfileRemainingQuantity")
    val welfareProfileRemainingQuantity: WelfareServiceDetailRemainingQuantity?,
    @SerializedName("welfareProfileRecurrenceDetails")
    val welfareProfileRecurrenceDetails: WelfareServiceDetailProfileRecurrenceDetails?,
    @SerializedName("welfareProductCod")
    val welfareProductCod: String? = null,
    @SerializedName("welfareProductDes")
    val welfareProductDes: String? = null,
    @SerializedName("welfareProfileCumulative")
    val welfareProfileCumulative: Boolean? = false,
    @SerializedName("welfareProfileDetail")
    val welfareProfileDetail:String? = null
)
