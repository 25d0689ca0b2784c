package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.renrafen.vending.util.logger.logdatamodel.EventModel

/**
 * Body of sendLogEvents: the logged events with the phone's brand, model and OS release (brand
 * here is the phone maker, sent as deviceBrand next to the app brand).
 */
class LogEventRequest(
    context: Context,
    brand: String?,
    @SerializedName("model") val model: String?,
    @SerializedName("hasNfc") val hasNfc: String?,
    @SerializedName("clientOsVersion") val clientOsVersion: String?,
    @SerializedName("events") val events: List<EventModel>?
) : BaseRequestContext(context) {
    @SerializedName("deviceBrand")
    val deviceBrand: String? = brand
}
