/*
 * Holds a Gson-decoded tutorial list, where the whole list may be absent (null).
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class TutorialListResponse(
    @SerializedName("tutorialList")
    val tutorialList: List<tutorials>?
) {
    /**
     * Only tutorialAnswer is declared nullable, but Gson reflection can still leave title or type
     * null when missing.
     */
    data class tutorials(
        @SerializedName("tutorialTitle")
        val tutorialTitle: String,
        @SerializedName("tutorialAnswer")
        val tutorialAnswer: String?,
        @SerializedName("tutorialType")
        val tutorialType: String
    )
}
