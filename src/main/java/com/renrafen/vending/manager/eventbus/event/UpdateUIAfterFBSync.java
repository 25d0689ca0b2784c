/*
 * Carries one UserProfileExtendedForEditProfile object in a public final field, set by the
 * constructor.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.UserProfileExtendedForEditProfile;

public class UpdateUIAfterFBSync {
    public final UserProfileExtendedForEditProfile profile;

    public UpdateUIAfterFBSync(UserProfileExtendedForEditProfile profile) {
        this.profile = profile;
    }
}
