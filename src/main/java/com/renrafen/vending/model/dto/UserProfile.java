/*
 * Holds the user's identity, contact, social-link, consent, setting and wallet data in
 * reference-typed fields, so each one is null until it is set or read in. Most fields have a
 * setter, but mobile, isoCode and surveyList have only getters, so they change only by reflection,
 * as a JSON mapper fills them. The nested consent object and the wallet list are held by
 * reference, not copied. The subclass used for editing adds no members.
 */
package com.renrafen.vending.model.dto;

import com.renrafen.vending.ui.survey.model.SurveyInAppModel;

import java.util.List;

/**
 * The user as the login answer describes it; the same bean carries the fields of a profile update.
 */
public class UserProfile {
    /**
     * Boxed, like every field here, so an int assignment from a null getter result throws
     * NullPointerException.
     */
    private Integer userId;
    private String mobile;
    private String isoCode;
    private String firstName;
    private String surname;
    private String email;
    private String profileImgLink;
    private Boolean hasFbAccount;
    private String fbId;
    private String lastDateFBSync;
    private String giftSettings;
    private String socialPointsSetting;
    /**
     * Held by reference: setUserPrivacy stores the object it is given, so later changes to that
     * object show in this profile.
     */
    private UserPrivacyAndTermsModel userPrivacy;
    /**
     * Each UserWallet has its own walletPrefixesRegex beside the profile-level one below, and
     * neither class keeps the two in step.
     */
    private List<UserWallet> wallets;
    private String walletPrefixesRegex;
    /**
     * These Boolean flags have three states: true, false, and null when omitted. A test like
     * Boolean.TRUE.equals(value) treats null as false, while using the getter directly in an if
     * throws on null.
     */
    private Boolean forceLogout;
    private Boolean forceSendLocalDb;
    private String registrationStatus;
    private Boolean newUser;
    private Boolean hasToInsertCustomPinCode;
    private List<SurveyInAppModel> surveyList;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileImgLink() {
        return profileImgLink;
    }

    public void setProfileImgLink(String profileImgLink) {
        this.profileImgLink = profileImgLink;
    }

    public Boolean getHasFbAccount() {
        return hasFbAccount;
    }

    public void setHasFbAccount(Boolean hasFbAccount) {
        this.hasFbAccount = hasFbAccount;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getLastDateFBSync() {
        return lastDateFBSync;
    }

    public void setLastDateFBSync(String lastDateFBSync) {
        this.lastDateFBSync = lastDateFBSync;
    }

    public String getGiftSettings() {
        return giftSettings;
    }

    public void setGiftSettings(String giftSettings) {
        this.giftSettings = giftSettings;
    }

    public String getSocialPointsSetting() {
        return socialPointsSetting;
    }

    public void setSocialPointsSetting(String socialPointsSetting) {
        this.socialPointsSetting = socialPointsSetting;
    }

    public UserPrivacyAndTermsModel getUserPrivacy() {
        return userPrivacy;
    }

    public void setUserPrivacy(UserPrivacyAndTermsModel userPrivacy) {
        this.userPrivacy = userPrivacy;
    }

    public List<UserWallet> getWallets() {
        return wallets;
    }

    /**
     * Stores the list passed in, not a copy, so adding to or removing from that list later changes
     * this profile's wallets.
     */
    public void setWallets(List<UserWallet> wallets) {
        this.wallets = wallets;
    }

    public String getWalletPrefixesRegex() {
        return walletPrefixesRegex;
    }

    public void setWalletPrefixesRegex(String walletPrefixesRegex) {
        this.walletPrefixesRegex = walletPrefixesRegex;
    }

    public Boolean getForceLogout() {
        return forceLogout;
    }

    public void setForceLogout(Boolean forceLogout) {
        this.forceLogout = forceLogout;
    }

    public Boolean getForceSendLocalDb() {
        return forceSendLocalDb;
    }

    public void setForceSendLocalDb(Boolean forceSendLocalDb) {
        this.forceSendLocalDb = forceSendLocalDb;
    }

    public String getRegistrationStatus() {
        return registrationStatus;
    }

    public void setRegistrationStatus(String registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public Boolean getNewUser() {
        return newUser;
    }

    public void setNewUser(Boolean newUser) {
        this.newUser = newUser;
    }

    /**
     * Named without a get or is prefix, so bean-style introspection does not see it as a property.
     * It returns the boxed value, which may be null.
     */
    public Boolean hasToInsertCustomPinCode() {
        return hasToInsertCustomPinCode;
    }

    public void setHasToInsertCustomPinCode(Boolean hasToInsertCustomPinCode) {
        this.hasToInsertCustomPinCode = hasToInsertCustomPinCode;
    }

    /**
     * No setter exists, but the getter returns the stored list itself, so a caller can still
     * change its contents.
     */
    public List<SurveyInAppModel> getSurveyList() {
        return surveyList;
    }
}
