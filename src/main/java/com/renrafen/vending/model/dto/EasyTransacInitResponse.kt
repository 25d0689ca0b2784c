package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/** The payment page to open and the payment it belongs to. */
class EasyTransacInitResponse(@SerializedName("url") val url: String?, @SerializedName("paymentId") val paymentId: String?)
