/*
 * Holds a promo count and a list of previews, each carrying only text content, as parsed by Gson.
 */
package com.renrafen.vending.model.dto

import com.google.gson.annotations.SerializedName

data class PromoPreviewResponse(
    @SerializedName("promoCounter") var promoCounter: Int?,
    @SerializedName("promoPreviews") var promoPreviews: List<PromoPreview>?,
) {
    data class PromoPreview(
        @SerializedName("promoContent") var promoContent: String?,
    )
}
