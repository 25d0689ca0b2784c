/*
 * Carries one notification's values as read-only fields: text and image, promo and credit figures,
 * wallet and payment details, subscription, merge, popup and machine data, and club and survey
 * lists. No field is assigned in this class, so values arrive only by reflection, as a JSON mapper
 * fills them. NotificationsResponse holds lists of these elements.
 */
package com.renrafen.vending.model.dto;

import com.renrafen.vending.ui.survey.model.SurveyInAppModel;

import java.util.List;

/**
 * A notification as the server lists it.
 */
public class NotificationElement {
    private String id;
    private String title;
    private String label;
    private String type;
    private Integer promoId;
    /**
     * A boxed Long like rewardTimestamp; this class fixes no unit for it.
     */
    private Long regTime;
    private String status;
    private String description;
    private String image;
    /**
     * A Double, whereas UserWallet keeps credit as BigDecimal, so moving an amount between the two
     * needs a conversion.
     */
    private Double creditAmount;
    private Long transactionId;
    private String from;
    private String brand;
    private Long rewardTimestamp;
    private Integer giftNumber;
    private String paymentMethodType;
    private String vmDescription;
    private String welfareProfileId;
    private Double subscriptionAmount;
    /**
     * The only primitive field here: missing input leaves it false, so it cannot tell an omitted
     * value from an explicit false.
     */
    private boolean autoAccepted;
    private Integer subscriptionFreeNumber;
    private String subscriptionPeriod;
    private String otp;
    private String mergeProfileRequestTarget;
    private String popupUrl;
    private String bleAddress;
    /**
     * Boxed Long, so unboxing a missing value into a long throws NullPointerException.
     */
    private Long sessionToken;
    /**
     * Lists stay null rather than empty when the input omits them, so check for null before
     * iterating.
     */
    private List<Club> clubList;
    private List<SurveyInAppModel> surveyList;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public Integer getPromoId() {
        return promoId;
    }

    public Long getRegTime() {
        return regTime;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public Double getCreditAmount() {
        return creditAmount;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public String getFrom() {
        return from;
    }

    public String getBrand() {
        return brand;
    }

    public Long getRewardTimestamp() {
        return rewardTimestamp;
    }

    public Integer getGiftNumber() {
        return giftNumber;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public String getVmDescription() {
        return vmDescription;
    }

    public String getWelfareProfileId() {
        return welfareProfileId;
    }

    public Double getSubscriptionAmount() {
        return subscriptionAmount;
    }

    public boolean getAutoAccepted() {
        return autoAccepted;
    }

    public Integer getSubscriptionFreeNumber() {
        return subscriptionFreeNumber;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getOtp() {
        return otp;
    }

    public String getMergeProfileRequestTarget() {
        return mergeProfileRequestTarget;
    }

    public String getPopupUrl() {
        return popupUrl;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public Long getSessionToken() {
        return sessionToken;
    }

    public List<Club> getClubList() {
        return clubList;
    }

    public List<SurveyInAppModel> getSurveyList() {
        return surveyList;
    }
}
