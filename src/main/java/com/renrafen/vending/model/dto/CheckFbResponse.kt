/*
 * Holds the server's "result" string, which is nullable.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class CheckFbResponse(
    @SerializedName("result") val result: String?,
)
