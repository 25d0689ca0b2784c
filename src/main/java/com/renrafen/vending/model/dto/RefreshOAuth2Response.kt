package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

/**
 * A new access token obtained with the refresh token.
 */
data class RefreshOAuth2Response(
    @SerializedName("accessToken") val accessToken: String?,
    @SerializedName("expiresIn") val expiresIn: Long?,
)
