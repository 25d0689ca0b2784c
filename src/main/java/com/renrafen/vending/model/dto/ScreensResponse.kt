/*
 * Holds a nullable array of Screen values, each with only a nullable description.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

class ScreensResponse(
    @SerializedName("screens") val screens: Array<Screen>?,
) {
    data class Screen(
        @SerializedName("description") val description: String?,
    )
}
