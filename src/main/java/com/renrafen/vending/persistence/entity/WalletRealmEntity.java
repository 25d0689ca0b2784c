/*
 * Stores one wallet of a user per brand: credit, currency format, free-vend counters, recharge
 * limits, services and a link to its current club. RealmManager finds a user's wallets by userId
 * and picks one by walletBrand or by walletLocalNamePrefix. It rewrites walletCredit together with
 * walletLastUpdate and tests walletServicesList for service names.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.math.BigDecimal;

/**
 * A wallet of a user: one per brand, with its credit, free vends and settings.
 */
public class WalletRealmEntity extends RealmObject {

    /**
     * No primary key; rows are found by filtering on this field through getWalletListByUser.
     */
    private String userId;
    /**
     * getUserWallet takes the first of the logged user's wallets with an equal walletBrand, so
     * with two rows of the same brand, only the first one found is used.
     */
    private String walletBrand;
    private String walletName;
    /**
     * updateLocalCredit writes this in one transaction with walletLastUpdate, and a null credit
     * leaves both unchanged. When a PURCHASE is stored, the credit given replaces this value as
     * is. For example, going from 5.00 after a 0.80 purchase means the caller passes 4.20.
     */
    private BigDecimal walletCredit;
    private String walletCurrencyCode;
    /**
     * Boxed, so it can be null when not received, where a primitive int would read as 0.
     */
    private Integer walletDecimalPlaces;
    /**
     * getWalletFromPrefix compares this with the given prefix by plain equality: "AB" matches only
     * a stored "AB", not "ABC" or "ab".
     */
    private String walletLocalNamePrefix;
    /**
     * getWalletPrefixesRegex returns this as is, or an empty string when the logged user has no
     * wallet of the brand or this field is null, so callers always get a String.
     */
    private String walletPrefixesRegex;
    /**
     * The Boolean flags of this entity are boxed, so each has three states: true, false or null.
     */
    private Boolean walletHasCardNfc;
    private String walletOnlineRechargeService;
    private Boolean walletRechargeServiceWorksWithNotification;
    private Integer walletPrivacyConsentThreshold;
    /**
     * An ordered list, so an item's index is its rank. Initialized so that an unmanaged wallet
     * returns an empty list rather than null until one is set.
     */
    private RealmList<WalletServicePriorityItemRealmEntity> walletServicePriorityItems = new RealmList<>();
    /**
     * getRedirectBrandEnabled looks for an entry whose type equals
     * ServiceListType.REDIRECT_BRAND.name, so types are matched as enum constant names. Renaming a
     * constant stops stored rows from matching it.
     */
    private RealmList<WalletServiceRealmEntity> walletServicesList = new RealmList<>();
    /**
     * Epoch milliseconds of the last credit write, set by updateLocalCredit from its timestamp
     * argument.
     */
    private Long walletLastUpdate;
    /**
     * Free-vend counters: a general count and one per product kind, each boxed and nullable.
     */
    private Integer walletFreeVend;
    private Integer walletFreeVendCold;
    private Integer walletFreeVendSnack;
    private Integer walletFreeVendMixed;
    private Integer walletFreeVendNonFood;
    private Integer walletFreeRecycle;
    private String walletBrandLogoUrl;
    private String walletCountryCode;
    /**
     * The recharge steps are Doubles, while the credit and the VM limits are BigDecimal, so a step
     * like 0.1 is a binary approximation. Arithmetic that mixes the two needs an explicit
     * conversion.
     */
    private Double walletOnlineRechargeStep;
    private Double walletDefaultOnlineRechargeStep;
    private Integer walletOnlineRechargeMaxStepNum;
    /**
     * Two separate BigDecimal ceilings, the second for the PagoPa case; both are nullable.
     */
    private BigDecimal walletMaxVmCredit;
    private BigDecimal walletMaxVmCreditPagoPa;
    /**
     * A Double like the recharge steps, not a BigDecimal like the transfer amount in
     * MicroCreditReceiverDataRealmEntity.
     */
    private Double walletMicroCreditStep;
    private String walletCurrentFridgeReservationId;
    private String walletFridgeReservationMode;
    private Integer walletPromoCounter;
    private String walletMainOfficeCod;
    private Boolean walletHasCreditFridgeSupport;
    /**
     * A to-one link to a ClubRealmEntity row: Realm stores a reference, and deleting that club row
     * leaves this field null.
     */
    private ClubRealmEntity currentClubEntity;
    private Integer walletSurveyFromAccountNumber;
    private Boolean walletTicketAutomationEnabled;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getWalletBrand() { return walletBrand; }
    public void setWalletBrand(String walletBrand) { this.walletBrand = walletBrand; }
    public String getWalletName() { return walletName; }
    public void setWalletName(String walletName) { this.walletName = walletName; }
    public BigDecimal getWalletCredit() { return walletCredit; }
    public void setWalletCredit(BigDecimal walletCredit) { this.walletCredit = walletCredit; }
    public String getWalletCurrencyCode() { return walletCurrencyCode; }
    public void setWalletCurrencyCode(String walletCurrencyCode) { this.walletCurrencyCode = walletCurrencyCode; }
    public Integer getWalletDecimalPlaces() { return walletDecimalPlaces; }
    public void setWalletDecimalPlaces(Integer walletDecimalPlaces) { this.walletDecimalPlaces = walletDecimalPlaces; }
    public String getWalletLocalNamePrefix() { return walletLocalNamePrefix; }
    public void setWalletLocalNamePrefix(String walletLocalNamePrefix) { this.walletLocalNamePrefix = walletLocalNamePrefix; }
    public String getWalletPrefixesRegex() { return walletPrefixesRegex; }
    public void setWalletPrefixesRegex(String walletPrefixesRegex) { this.walletPrefixesRegex = walletPrefixesRegex; }
    public Boolean getWalletHasCardNfc() { return walletHasCardNfc; }
    public void setWalletHasCardNfc(Boolean walletHasCardNfc) { this.walletHasCardNfc = walletHasCardNfc; }
    public String getWalletOnlineRechargeService() { return walletOnlineRechargeService; }
    public void setWalletOnlineRechargeService(String walletOnlineRechargeService) { this.walletOnlineRechargeService = walletOnlineRechargeService; }
    public Boolean getWalletRechargeServiceWorksWithNotification() { return walletRechargeServiceWorksWithNotification; }
    public void setWalletRechargeServiceWorksWithNotification(Boolean walletRechargeServiceWorksWithNotification) { this.walletRechargeServiceWorksWithNotification = walletRechargeServiceWorksWithNotification; }
    public Integer getWalletPrivacyConsentThreshold() { return walletPrivacyConsentThreshold; }
    public void setWalletPrivacyConsentThreshold(Integer walletPrivacyConsentThreshold) { this.walletPrivacyConsentThreshold = walletPrivacyConsentThreshold; }
    public RealmList<WalletServicePriorityItemRealmEntity> getWalletServicePriorityItems() { return walletServicePriorityItems; }
    public void setWalletServicePriorityItems(RealmList<WalletServicePriorityItemRealmEntity> walletServicePriorityItems) { this.walletServicePriorityItems = walletServicePriorityItems; }
    public RealmList<WalletServiceRealmEntity> getWalletServicesList() { return walletServicesList; }
    public void setWalletServicesList(RealmList<WalletServiceRealmEntity> walletServicesList) { this.walletServicesList = walletServicesList; }
    public Long getWalletLastUpdate() { return walletLastUpdate; }
    public void setWalletLastUpdate(Long walletLastUpdate) { this.walletLastUpdate = walletLastUpdate; }
    public Integer getWalletFreeVend() { return walletFreeVend; }
    public void setWalletFreeVend(Integer walletFreeVend) { this.walletFreeVend = walletFreeVend; }
    public Integer getWalletFreeVendCold() { return walletFreeVendCold; }
    public void setWalletFreeVendCold(Integer walletFreeVendCold) { this.walletFreeVendCold = walletFreeVendCold; }
    public Integer getWalletFreeVendSnack() { return walletFreeVendSnack; }
    public void setWalletFreeVendSnack(Integer walletFreeVendSnack) { this.walletFreeVendSnack = walletFreeVendSnack; }
    public Integer getWalletFreeVendMixed() { return walletFreeVendMixed; }
    public void setWalletFreeVendMixed(Integer walletFreeVendMixed) { this.walletFreeVendMixed = walletFreeVendMixed; }
    public Integer getWalletFreeVendNonFood() { return walletFreeVendNonFood; }
    public void setWalletFreeVendNonFood(Integer walletFreeVendNonFood) { this.walletFreeVendNonFood = walletFreeVendNonFood; }
    public Integer getWalletFreeRecycle() { return walletFreeRecycle; }
    public void setWalletFreeRecycle(Integer walletFreeRecycle) { this.walletFreeRecycle = walletFreeRecycle; }
    public String getWalletBrandLogoUrl() { return walletBrandLogoUrl; }
    public void setWalletBrandLogoUrl(String walletBrandLogoUrl) { this.walletBrandLogoUrl = walletBrandLogoUrl; }
    public String getWalletCountryCode() { return walletCountryCode; }
    public void setWalletCountryCode(String walletCountryCode) { this.walletCountryCode = walletCountryCode; }
    public Double getWalletOnlineRechargeStep() { return walletOnlineRechargeStep; }
    public void setWalletOnlineRechargeStep(Double walletOnlineRechargeStep) { this.walletOnlineRechargeStep = walletOnlineRechargeStep; }
    public Double getWalletDefaultOnlineRechargeStep() { return walletDefaultOnlineRechargeStep; }
    public void setWalletDefaultOnlineRechargeStep(Double walletDefaultOnlineRechargeStep) { this.walletDefaultOnlineRechargeStep = walletDefaultOnlineRechargeStep; }
    public Integer getWalletOnlineRechargeMaxStepNum() { return walletOnlineRechargeMaxStepNum; }
    public void setWalletOnlineRechargeMaxStepNum(Integer walletOnlineRechargeMaxStepNum) { this.walletOnlineRechargeMaxStepNum = walletOnlineRechargeMaxStepNum; }
    public BigDecimal getWalletMaxVmCredit() { return walletMaxVmCredit; }
    public void setWalletMaxVmCredit(BigDecimal walletMaxVmCredit) { this.walletMaxVmCredit = walletMaxVmCredit; }
    public BigDecimal getWalletMaxVmCreditPagoPa() { return walletMaxVmCreditPagoPa; }
    public void setWalletMaxVmCreditPagoPa(BigDecimal walletMaxVmCreditPagoPa) { this.walletMaxVmCreditPagoPa = walletMaxVmCreditPagoPa; }
    public Double getWalletMicroCreditStep() { return walletMicroCreditStep; }
    public void setWalletMicroCreditStep(Double walletMicroCreditStep) { this.walletMicroCreditStep = walletMicroCreditStep; }
    public String getWalletCurrentFridgeReservationId() { return walletCurrentFridgeReservationId; }
    public void setWalletCurrentFridgeReservationId(String walletCurrentFridgeReservationId) { this.walletCurrentFridgeReservationId = walletCurrentFridgeReservationId; }
    public String getWalletFridgeReservationMode() { return walletFridgeReservationMode; }
    public void setWalletFridgeReservationMode(String walletFridgeReservationMode) { this.walletFridgeReservationMode = walletFridgeReservationMode; }
    public Integer getWalletPromoCounter() { return walletPromoCounter; }
    public void setWalletPromoCounter(Integer walletPromoCounter) { this.walletPromoCounter = walletPromoCounter; }
    public String getWalletMainOfficeCod() { return walletMainOfficeCod; }
    public void setWalletMainOfficeCod(String walletMainOfficeCod) { this.walletMainOfficeCod = walletMainOfficeCod; }
    public Boolean getWalletHasCreditFridgeSupport() { return walletHasCreditFridgeSupport; }
    public void setWalletHasCreditFridgeSupport(Boolean walletHasCreditFridgeSupport) { this.walletHasCreditFridgeSupport = walletHasCreditFridgeSupport; }
    public ClubRealmEntity getCurrentClubEntity() { return currentClubEntity; }
    public void setCurrentClubEntity(ClubRealmEntity currentClubEntity) { this.currentClubEntity = currentClubEntity; }
    public Integer getWalletSurveyFromAccountNumber() { return walletSurveyFromAccountNumber; }
    public void setWalletSurveyFromAccountNumber(Integer walletSurveyFromAccountNumber) { this.walletSurveyFromAccountNumber = walletSurveyFromAccountNumber; }
    public Boolean getWalletTicketAutomationEnabled() { return walletTicketAutomationEnabled; }
    public void setWalletTicketAutomationEnabled(Boolean walletTicketAutomationEnabled) { this.walletTicketAutomationEnabled = walletTicketAutomationEnabled; }
}
