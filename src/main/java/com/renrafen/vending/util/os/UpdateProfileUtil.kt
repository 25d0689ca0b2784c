/*
 * Builds the profile part of the update body from a stored UserProfile by copying its fields one
 * to one, without change.
 */
package com.renrafen.vending.util.os

import com.renrafen.vending.model.dto.UserProfile
import com.renrafen.vending.util.network.models.UpdateProfileRequest

/** The editable part of a user profile, as updateProfileForEditing sends it. */
object UpdateProfileUtil {

    /**
     * Every ProfileToUpdate field is set here, so a new field added to it stays at its null
     * default until it is mapped.
     */
    fun generateProfileFromUser(profile: UserProfile) = UpdateProfileRequest.ProfileToUpdate(
        userId = profile.userId,
        firstName = profile.firstName,
        surname = profile.surname,
        email = profile.email,
        giftSettings = profile.giftSettings,
        socialPointsSetting = profile.socialPointsSetting,
        userPrivacy = profile.userPrivacy
    )
}
