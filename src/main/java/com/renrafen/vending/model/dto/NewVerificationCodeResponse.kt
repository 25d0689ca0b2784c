package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * The answer to a request for a new PIN: where it was sent, or the channels to choose from.
 */
data class NewVerificationCodeResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("pinCodeSendChannels") val pinCodeSendChannels: List<PinCodeSendChannel>?,
    @SerializedName("pinCodeSentByEmail") val isPinCodeSentByEmail: Boolean,
    @SerializedName("userEmail") val userEmail: String?,
    @SerializedName("pinCodeValidityHours") val pinCodeValidityHours: Int?,
) {
    data class PinCodeSendChannel(
        @SerializedName("channelValue") val channelValue: String?,
        @SerializedName("channelMessage") val channelMessage: String?,
    )
}
