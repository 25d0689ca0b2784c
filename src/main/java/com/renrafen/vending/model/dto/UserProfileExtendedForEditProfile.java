package com.renrafen.vending.model.dto;

/**
 * The profile built to edit the stored user, e.g. after a Facebook sync.
 */
public class UserProfileExtendedForEditProfile extends UserProfile {
}
