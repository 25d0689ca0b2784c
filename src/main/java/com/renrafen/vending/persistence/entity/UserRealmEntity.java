/*
 * Stores one user account of the device with its login data, session tokens, server-sent settings
 * and a list of notifications. RealmManager treats the row with loggedIn true as the current user
 * and falls back to the newest creationTime after a logout. It updates registrationStatus by
 * userId and reads notifications through this list. UserClone copies userId, mobile, pinCode and
 * isoCode out of it.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The user who logged in on this device, with the session tokens and the notifications.
 */
public class UserRealmEntity extends RealmObject {

    /**
     * Primary key: one row per userId. Wallet rows are matched on it through getWalletListByUser,
     * and setUserRegistration looks users up by it.
     */
    @PrimaryKey
    private String userId;
    /**
     * Together with userId, mobile, pinCode and isoCode are the fields that UserClone carries out
     * of the Realm.
     */
    private String mobile;
    private String pinCode;
    private String fbPinCode;
    private String fbAccessToken;
    private String fbId;
    private String accessToken;
    private String refreshToken;
    private Long expiresIn;
    private String isoCode;
    /**
     * setUserRegistration writes this for a given userId; if no row has that id, the call changes
     * nothing.
     */
    private String registrationStatus;
    /**
     * The boxed Boolean, Integer and Long fields from here on are nullable columns, so each can
     * hold null as well as its values, and code unwrapping them has to allow for that.
     */
    private Boolean qrCodeEnabled;
    private Integer accountDeletionThreshold;
    /**
     * Stored as text, not as a Boolean like the flags around it.
     */
    private String hasMicroCreditFunc;
    private Boolean hasFbAccount;
    private Integer vendOffline;
    private Integer offlineTimeout;
    private Boolean firstVMConnection;
    private Boolean firstVMPurchase;
    private Integer connectionSetting;
    private Long profileImgConsent;
    private Boolean biometricLoginEnabled;
    private Integer minLogPriority;
    private String deleteAccountDate;
    private Boolean exeWritingAckOnBleDisc;
    /**
     * getLoggedUser queries for loggedIn equal to true and takes the first match, so null and
     * false both count as not logged in. The query sets no order, so if several rows are true,
     * which one is returned is not fixed.
     */
    private Boolean loggedIn;
    /**
     * Read only when getLoggedUser finds nobody. getLastLoggedUser then sorts rows by this value,
     * largest first, and takes the first, so after a logout the most recently created user is
     * returned.
     */
    private Long creationTime;
    /**
     * getLoggedUserNotifications applies distinct to this list, so a notification linked twice
     * appears once, then sorts by descending notificationId. The initializer gives an unmanaged
     * user an empty, non-null list.
     */
    private RealmList<NotificationRealmEntity> notifications = new RealmList<>();

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getPinCode() { return pinCode; }
    public void setPinCode(String pinCode) { this.pinCode = pinCode; }
    public String getFbPinCode() { return fbPinCode; }
    public void setFbPinCode(String fbPinCode) { this.fbPinCode = fbPinCode; }
    public String getFbAccessToken() { return fbAccessToken; }
    public void setFbAccessToken(String fbAccessToken) { this.fbAccessToken = fbAccessToken; }
    public String getFbId() { return fbId; }
    public void setFbId(String fbId) { this.fbId = fbId; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public Long getExpiresIn() { return expiresIn; }
    public void setExpiresIn(Long expiresIn) { this.expiresIn = expiresIn; }
    public String getIsoCode() { return isoCode; }
    public void setIsoCode(String isoCode) { this.isoCode = isoCode; }
    public String getRegistrationStatus() { return registrationStatus; }
    public void setRegistrationStatus(String registrationStatus) { this.registrationStatus = registrationStatus; }
    public Boolean getQrCodeEnabled() { return qrCodeEnabled; }
    public void setQrCodeEnabled(Boolean qrCodeEnabled) { this.qrCodeEnabled = qrCodeEnabled; }
    public Integer getAccountDeletionThreshold() { return accountDeletionThreshold; }
    public void setAccountDeletionThreshold(Integer accountDeletionThreshold) { this.accountDeletionThreshold = accountDeletionThreshold; }
    public String getHasMicroCreditFunc() { return hasMicroCreditFunc; }
    public void setHasMicroCreditFunc(String hasMicroCreditFunc) { this.hasMicroCreditFunc = hasMicroCreditFunc; }
    public Boolean getHasFbAccount() { return hasFbAccount; }
    public void setHasFbAccount(Boolean hasFbAccount) { this.hasFbAccount = hasFbAccount; }
    public Integer getVendOffline() { return vendOffline; }
    public void setVendOffline(Integer vendOffline) { this.vendOffline = vendOffline; }
    public Integer getOfflineTimeout() { return offlineTimeout; }
    public void setOfflineTimeout(Integer offlineTimeout) { this.offlineTimeout = offlineTimeout; }
    public Boolean getFirstVMConnection() { return firstVMConnection; }
    public void setFirstVMConnection(Boolean firstVMConnection) { this.firstVMConnection = firstVMConnection; }
    public Boolean getFirstVMPurchase() { return firstVMPurchase; }
    public void setFirstVMPurchase(Boolean firstVMPurchase) { this.firstVMPurchase = firstVMPurchase; }
    public Integer getConnectionSetting() { return connectionSetting; }
    public void setConnectionSetting(Integer connectionSetting) { this.connectionSetting = connectionSetting; }
    public Long getProfileImgConsent() { return profileImgConsent; }
    public void setProfileImgConsent(Long profileImgConsent) { this.profileImgConsent = profileImgConsent; }
    public Boolean getBiometricLoginEnabled() { return biometricLoginEnabled; }
    public void setBiometricLoginEnabled(Boolean biometricLoginEnabled) { this.biometricLoginEnabled = biometricLoginEnabled; }
    public Integer getMinLogPriority() { return minLogPriority; }
    public void setMinLogPriority(Integer minLogPriority) { this.minLogPriority = minLogPriority; }
    public String getDeleteAccountDate() { return deleteAccountDate; }
    public void setDeleteAccountDate(String deleteAccountDate) { this.deleteAccountDate = deleteAccountDate; }
    public Boolean getExeWritingAckOnBleDisc() { return exeWritingAckOnBleDisc; }
    public void setExeWritingAckOnBleDisc(Boolean exeWritingAckOnBleDisc) { this.exeWritingAckOnBleDisc = exeWritingAckOnBleDisc; }
    public Boolean getLoggedIn() { return loggedIn; }
    public void setLoggedIn(Boolean loggedIn) { this.loggedIn = loggedIn; }
    public Long getCreationTime() { return creationTime; }
    public void setCreationTime(Long creationTime) { this.creationTime = creationTime; }
    public RealmList<NotificationRealmEntity> getNotifications() { return notifications; }
    public void setNotifications(RealmList<NotificationRealmEntity> notifications) { this.notifications = notifications; }
}
