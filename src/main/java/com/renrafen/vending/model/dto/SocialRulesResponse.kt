/*
 * Holds one nullable text from the JSON key content; null when absent.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class SocialRulesResponse(
    @SerializedName("content") val content: String?,
)
