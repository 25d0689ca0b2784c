package com.renrafen.vending.util.network.models

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel

/**
 * Body of updateProfile and updateProfileForEditing.
 */
class UpdateProfileRequest(
    context: Context,
    @SerializedName("profileToUpdate") val profileToUpdate: ProfileToUpdate
) : BaseRequestContext(context) {

    /**
     * The editable part of a user profile.
     */
    data class ProfileToUpdate(
        @SerializedName("userId") var userId: Int? = null,
        @SerializedName("firstName") var firstName: String? = null,
        @SerializedName("surname") var surname: String? = null,
        @SerializedName("email") var email: String? = null,
        @SerializedName("giftSettings") var giftSettings: String? = null,
        @SerializedName("socialPointsSetting") var socialPointsSetting: String? = null,
        @SerializedName("userPrivacy") var userPrivacy: UserPrivacyAndTermsModel? = null
    )
}
