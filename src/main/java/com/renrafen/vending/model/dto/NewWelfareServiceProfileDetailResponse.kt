/*
 * Describes a welfare profile read by Gson and adds two helpers over its service mapping. One
 * tells whether every entry shares a welfare type, and the other picks the first entry whose type
 * is not CUSTOM_PRICE.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class NewWelfareServiceProfileDetailResponse(
    @SerializedName("welfareProfileName") val welfareProfileName: String,
    @SerializedName("welfareIconUrl") val welfareIconUrl: String,
    @SerializedName("welfareExpireDate") val welfareExpireDate: Long?,
    @SerializedName("expired") val expired: Boolean?=false,
    @SerializedName("welfareServiceMapping") val welfareServiceMapping: List<WelfareService>?,
    @SerializedName("welfareActionButtonEnabled") val welfareActionButtonEnabled: Boolean?=false,
    @SerializedName("welfareMessage") val welfareMessage: String?,
) {
    val areServiceMappingHomogeneous: Boolean
        get() {
            if (welfareServiceMapping == null) {
                return false
            }

            // Each later entry is compared with the first, so [A, A, B] gives false. An empty or
            // single-entry list gives true.
            return welfareServiceMapping.drop(1).all {
                welfareServiceMapping.firstOrNull()?.welfareType == it.welfareType
            }
        }

    /**
     * Returns null when the list is missing or holds only CUSTOM_PRICE entries.
     */
    fun getPredominantServiceMapping(): WelfareService? {
        return welfareServiceMapping
            ?.filter { it.welfareType != "CUSTOM_PRICE" }
            ?.firstOrNull()
    }
}
