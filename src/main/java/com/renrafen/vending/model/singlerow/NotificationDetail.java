/*
 * Bundles the values a single notification may carry into one mutable bean with a getter and a
 * setter for every field. Implementing Serializable lets the whole object go through Java
 * serialization, as when it is put into an Android Bundle. Each field type here (String, Double,
 * Long, Integer) is serializable, so no custom read or write logic is needed. No serialVersionUID
 * is declared, so the JVM derives one from the class shape, and adding, removing or retyping a
 * field changes it. Every field is a boxed or reference type, so any getter may return null.
 */
package com.renrafen.vending.model.singlerow;

import java.io.Serializable;

/**
 * The notification handed to the detail screen.
 */
public class NotificationDetail implements Serializable {
    private String notificationId;
    /**
     * This amount is a boxed Double, so it is null when unset, and unboxing it into a double then
     * throws NullPointerException.
     */
    private Double creditAmount;
    /**
     * This id is a Long while notificationId is a String, so keep each type when copying values in
     * from other models.
     */
    private Long transactionId;
    /**
     * Both regTime and rewardTimestamp are boxed Longs; this class enforces no unit or range on
     * them, and each may be null.
     */
    private Long regTime;
    private Long rewardTimestamp;
    private String textDescription;
    private String textTitle;
    private String textStatus;
    /**
     * The type is a free-form String rather than an enum, so the class keeps any value that is
     * set, including ones the app does not recognize.
     */
    private String type;
    private String walletBrand;
    /**
     * This count is a boxed Integer and may be null, so check it before using it in arithmetic.
     */
    private Integer giftNumber;
    private String iconPath;
    private String fromUser;
    private String paymentMethodType;
    private String bleAddress;
    private String vmDescription;
    /**
     * The session token is held as a Long, not a String, so values stored as text must be parsed
     * before the setter is called.
     */
    private Long sessionToken;
    private String label;
    /**
     * This id is stored as a String, while WelfareServiceProfile uses an Int id, so matching the
     * two needs a conversion.
     */
    private String welfareProfileId;
    /**
     * subscriptionAmount, subscriptionFreeNumber and subscriptionPeriod are set independently, so
     * any mix of them may be null.
     */
    private Double subscriptionAmount;
    private Integer subscriptionFreeNumber;
    private String subscriptionPeriod;
    private String mergeProfileRequestTarget;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public Double getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(Double creditAmount) {
        this.creditAmount = creditAmount;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    public Long getRegTime() {
        return regTime;
    }

    public void setRegTime(Long regTime) {
        this.regTime = regTime;
    }

    public Long getRewardTimestamp() {
        return rewardTimestamp;
    }

    public void setRewardTimestamp(Long rewardTimestamp) {
        this.rewardTimestamp = rewardTimestamp;
    }

    public String getTextDescription() {
        return textDescription;
    }

    public void setTextDescription(String textDescription) {
        this.textDescription = textDescription;
    }

    public String getTextTitle() {
        return textTitle;
    }

    public void setTextTitle(String textTitle) {
        this.textTitle = textTitle;
    }

    public String getTextStatus() {
        return textStatus;
    }

    public void setTextStatus(String textStatus) {
        this.textStatus = textStatus;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWalletBrand() {
        return walletBrand;
    }

    public void setWalletBrand(String walletBrand) {
        this.walletBrand = walletBrand;
    }

    public Integer getGiftNumber() {
        return giftNumber;
    }

    public void setGiftNumber(Integer giftNumber) {
        this.giftNumber = giftNumber;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public void setPaymentMethodType(String paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public String getVmDescription() {
        return vmDescription;
    }

    public void setVmDescription(String vmDescription) {
        this.vmDescription = vmDescription;
    }

    public Long getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(Long sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getWelfareProfileId() {
        return welfareProfileId;
    }

    public void setWelfareProfileId(String welfareProfileId) {
        this.welfareProfileId = welfareProfileId;
    }

    public Double getSubscriptionAmount() {
        return subscriptionAmount;
    }

    public void setSubscriptionAmount(Double subscriptionAmount) {
        this.subscriptionAmount = subscriptionAmount;
    }

    public Integer getSubscriptionFreeNumber() {
        return subscriptionFreeNumber;
    }

    public void setSubscriptionFreeNumber(Integer subscriptionFreeNumber) {
        this.subscriptionFreeNumber = subscriptionFreeNumber;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getMergeProfileRequestTarget() {
        return mergeProfileRequestTarget;
    }

    public void setMergeProfileRequestTarget(String mergeProfileRequestTarget) {
        this.mergeProfileRequestTarget = mergeProfileRequestTarget;
    }
}
