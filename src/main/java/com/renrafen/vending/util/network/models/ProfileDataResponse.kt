package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The profile data of a user.
 */
data class ProfileDataResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("userFirstName") val userFirstName: String?,
    @SerializedName("userSurname") val userSurname: String?,
    @SerializedName("userEmail") val userEmail: String?,
    @SerializedName("userProfileImgUrl") val userProfileImgUrl: String?
)
