/*
 * Carries the login outcome as read-only values: the tokens and their lifetime, several server
 * flags and limits, and the user's profile. No constructor or setter assigns any field, so values
 * arrive only by reflection, as a JSON mapper fills them. Every field is a reference type that
 * stays null when the input omits it.
 */
package com.renrafen.vending.model.dto;

/**
 * The answer to a login: the OAuth2 tokens and the user profile.
 */
public class LoginWithOAuth2Response {
    private String accessToken;
    private String refreshToken;
    /**
     * Boxed Long, so assigning a null result to a long throws NullPointerException.
     */
    private Long expiresIn;
    private String additionalResult;
    private String additionalData;
    private Integer sequence;
    private Boolean qrCodeEnabled;
    private Integer accountDeletionThreshold;
    private String profileCompleteAction;
    private Boolean blacklistVMScan;
    private UserProfile userProfile;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public String getAdditionalResult() {
        return additionalResult;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public Integer getSequence() {
        return sequence;
    }

    public Boolean getQrCodeEnabled() {
        return qrCodeEnabled;
    }

    public Integer getAccountDeletionThreshold() {
        return accountDeletionThreshold;
    }

    public String getProfileCompleteAction() {
        return profileCompleteAction;
    }

    public Boolean getBlacklistVMScan() {
        return blacklistVMScan;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }
}
