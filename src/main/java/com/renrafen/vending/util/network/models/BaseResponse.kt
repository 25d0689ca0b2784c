package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The common answer: result "ok" or "ko", with a message and code when it is "ko".
 */
data class BaseResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("genericErrorTimeInterval") val genericErrorTimeInterval: String?,
    @SerializedName("additionalData") val additionalData: String?
)
