/*
 * Mutable bag for one notification row: a caller fills, through the setters, only the fields its
 * kind of notification carries, and readers take them back through the getters. Object-typed
 * fields stay null until set, while priority and justAutoAccepted default to false. getTimestamp
 * hands out the same Long as getRegTime, so setting regTime is what changes it.
 */
package com.renrafen.vending.model.singlerow;

import android.view.View;

/**
 * A notification row of the notification list.
 */
public class SingleRowNotification extends BaseSingleRowNotification {
    private String notificationId;
    private String headerText;
    private String chipText;
    /**
     * The notification kind as a plain string; nothing here ties it to which of the other fields
     * are filled.
     */
    private String type;
    /**
     * This and the other boxed numbers (regTime, creditAmount, transactionId, giftNumber,
     * subscriptionAmount, subscriptionFreeNumber) stay null when the notification does not carry
     * them, so readers must null-check before unboxing.
     */
    private Integer promoId;
    private Long regTime;
    private String textStatus;
    private String textDescription;
    private String iconPath;
    /**
     * A Double, unlike the BigDecimal credits of stored transactions; it is only carried, never
     * rounded or converted here.
     */
    private Double creditAmount;
    private Long transactionId;
    private String fromUser;
    private String walletBrand;
    private Long rewardTimestamp;
    private Integer giftNumber;
    private String paymentMethodType;
    /**
     * Primitive, so a row whose priority was never set reads as false.
     */
    private boolean priority;
    private String label;
    private String vmDescription;
    private String welfareProfileId;
    private Double subscriptionAmount;
    /**
     * Primitive like priority: false unless set.
     */
    private boolean justAutoAccepted;
    private Integer subscriptionFreeNumber;
    private String subscriptionPeriod;
    private String otp;
    private String mergeProfileRequestTarget;
    /**
     * Kept by reference and returned by getClickListener; this class never calls it.
     */
    private View.OnClickListener clickListener;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public String getChipText() {
        return chipText;
    }

    public void setChipText(String chipText) {
        this.chipText = chipText;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getPromoId() {
        return promoId;
    }

    public void setPromoId(Integer promoId) {
        this.promoId = promoId;
    }

    public Long getRegTime() {
        return regTime;
    }

    /**
     * Also changes what getTimestamp returns, since both read regTime.
     */
    public void setRegTime(Long regTime) {
        this.regTime = regTime;
    }

    public String getTextStatus() {
        return textStatus;
    }

    public void setTextStatus(String textStatus) {
        this.textStatus = textStatus;
    }

    public String getTextDescription() {
        return textDescription;
    }

    public void setTextDescription(String textDescription) {
        this.textDescription = textDescription;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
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

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getWalletBrand() {
        return walletBrand;
    }

    public void setWalletBrand(String walletBrand) {
        this.walletBrand = walletBrand;
    }

    public Long getRewardTimestamp() {
        return rewardTimestamp;
    }

    public void setRewardTimestamp(Long rewardTimestamp) {
        this.rewardTimestamp = rewardTimestamp;
    }

    public Integer getGiftNumber() {
        return giftNumber;
    }

    public void setGiftNumber(Integer giftNumber) {
        this.giftNumber = giftNumber;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public void setPaymentMethodType(String paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public boolean isPriority() {
        return priority;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getVmDescription() {
        return vmDescription;
    }

    public void setVmDescription(String vmDescription) {
        this.vmDescription = vmDescription;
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

    public boolean isJustAutoAccepted() {
        return justAutoAccepted;
    }

    public void setJustAutoAccepted(boolean justAutoAccepted) {
        this.justAutoAccepted = justAutoAccepted;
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

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getMergeProfileRequestTarget() {
        return mergeProfileRequestTarget;
    }

    public void setMergeProfileRequestTarget(String mergeProfileRequestTarget) {
        this.mergeProfileRequestTarget = mergeProfileRequestTarget;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * When the notification was registered, the time the list is ordered by.
     */
    public Long getTimestamp() {
        // Returns regTime itself, so it is null when setRegTime was never called or was given
        // null.
        return regTime;
    }
}
