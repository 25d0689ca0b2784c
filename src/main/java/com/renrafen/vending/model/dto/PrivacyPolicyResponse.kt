/*
 * Holds the policy text from JSON key content; null when the key is missing.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class PrivacyPolicyResponse(
    @SerializedName("content") val content: String?,
)
