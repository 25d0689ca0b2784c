/*
 * Stores one server notification per row, keyed by notificationId and linked from
 * UserRealmEntity.notifications. RealmManager lists a user's notifications by descending id and
 * pages them by id. It rewrites status in bulk and copies every field into a NotificationClone
 * that can still be read after the Realm is closed.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A notification of the logged user, as the server sent it, with its local status.
 */
public class NotificationRealmEntity extends RealmObject {

    /**
     * Primary key, so there is one row per id. It also orders the list, with a higher id meaning
     * newer. Paging keeps ids below the last one shown: with 12, 9 and 5 stored, asking from 9
     * yields only 5.
     */
    @PrimaryKey
    private int notificationId;
    private Long transactionId;
    private String type;
    private String icon;
    private String description;
    /**
     * updateNotificationsStatus rewrites this for a batch of ids in one transaction; ids that are
     * not stored simply match nothing.
     */
    private String status;
    private Long regTime;
    private String bleAddress;
    private Long sessionToken;
    private String fromUser;
    private String walletBrand;
    private String paymentMethodType;
    /**
     * A Double, unlike the BigDecimal credit of wallets, so fractional amounts carry binary
     * rounding.
     */
    private Double creditAmount;
    private Long rewardTimestamp;
    private Integer giftNumber;
    /**
     * The last field that getClonedNotificationById passes, by position, to the NotificationClone
     * constructor. A field added here must be added to the clone and to that call in the same
     * order, or the copy lacks it.
     */
    private String popupUrl;

    public int getNotificationId() { return notificationId; }
    public void setNotificationId(int notificationId) { this.notificationId = notificationId; }
    public Long getTransactionId() { return transactionId; }
    public void setTransactionId(Long transactionId) { this.transactionId = transactionId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Long getRegTime() { return regTime; }
    public void setRegTime(Long regTime) { this.regTime = regTime; }
    public String getBleAddress() { return bleAddress; }
    public void setBleAddress(String bleAddress) { this.bleAddress = bleAddress; }
    public Long getSessionToken() { return sessionToken; }
    public void setSessionToken(Long sessionToken) { this.sessionToken = sessionToken; }
    public String getFromUser() { return fromUser; }
    public void setFromUser(String fromUser) { this.fromUser = fromUser; }
    public String getWalletBrand() { return walletBrand; }
    public void setWalletBrand(String walletBrand) { this.walletBrand = walletBrand; }
    public String getPaymentMethodType() { return paymentMethodType; }
    public void setPaymentMethodType(String paymentMethodType) { this.paymentMethodType = paymentMethodType; }
    public Double getCreditAmount() { return creditAmount; }
    public void setCreditAmount(Double creditAmount) { this.creditAmount = creditAmount; }
    public Long getRewardTimestamp() { return rewardTimestamp; }
    public void setRewardTimestamp(Long rewardTimestamp) { this.rewardTimestamp = rewardTimestamp; }
    public Integer getGiftNumber() { return giftNumber; }
    public void setGiftNumber(Integer giftNumber) { this.giftNumber = giftNumber; }
    public String getPopupUrl() { return popupUrl; }
    public void setPopupUrl(String popupUrl) { this.popupUrl = popupUrl; }
}
