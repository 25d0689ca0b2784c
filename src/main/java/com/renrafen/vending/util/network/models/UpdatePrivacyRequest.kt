package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel

/**
 * Body of updatePrivacy.
 */
class UpdatePrivacyRequest(
    context: Context,
    @SerializedName("userId") val userId: String?,
    @SerializedName("userPrivacyAndTermsModel") val userPrivacyAndTermsModel: UserPrivacyAndTermsModel?
) : BaseRequestContext(context)
