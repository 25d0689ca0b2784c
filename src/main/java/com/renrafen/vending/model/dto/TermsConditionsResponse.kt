/*
 * Wraps the nullable text under JSON key content, with value-based data-class equality.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class TermsConditionsResponse(
    @SerializedName("content") val content: String?,
)
