/*
 * Holds the server answer that lists a wallet's break areas. The list sits two levels down, under
 * breakAreasData and then breakAreas.
 */
package com.renrafen.vending.util.network.models

import com.google.gson.annotations.SerializedName

/**
 * The break areas of a wallet.
 */
data class BreakStatusResponse(
    @SerializedName("result") val result: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("errorCode") val errorCode: String?,
    @SerializedName("breakAreasData") val breakAreasData: BreakAreasData?
) {
    /**
     * Either level can be null, so callers must check both before they reach a break area.
     */
    data class BreakAreasData(
        @SerializedName("breakAreas") val breakAreas: List<BreakArea>?
    ) {
        /**
         * breakAreaId is the value that BreakReservationRequest sends as its breakAreaId.
         */
        data class BreakArea(
            @SerializedName("breakAreaId") val breakAreaId: Int?,
            @SerializedName("breakAreaTitle") val breakAreaTitle: String?,
            @SerializedName("breakAreaDescription") val breakAreaDescription: String?
        )
    }
}
