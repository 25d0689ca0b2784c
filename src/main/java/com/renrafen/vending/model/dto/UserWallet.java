/*
 * Holds one wallet's settings as received: brand, name and logo, credit and amount limits,
 * free-vend counters, currency and recharge options, consent data, fridge and ticket settings, and
 * two services lists. Every field is a reference type, so each reads null until a mapper or setter
 * fills it, and numeric or Boolean getters need a null check before unboxing. Money values use
 * BigDecimal so decimal amounts stay exact. Every field but walletServicePriorityItems has a
 * setter.
 */
package com.renrafen.vending.model.dto;

import com.renrafen.vending.persistence.entity.WalletServicePriorityItemRealmEntity;

import java.math.BigDecimal;
import java.util.List;

/**
 * A wallet of the user as the server describes it, before it is stored locally.
 */
public class UserWallet {
    private String walletBrand;
    private String walletLocalNamePrefix;
    /**
     * BigDecimal keeps decimal sums exact: 0.10 plus 0.20 is exactly 0.30, where double gives
     * 0.30000000000000004. Compare credits with compareTo, not equals, because equals also checks
     * scale, so 1.0 and 1.00 are not equal while compareTo returns 0.
     */
    private BigDecimal walletCredit;
    /**
     * One overall free-vend count plus four counters split by category; all are boxed, so a count
     * the input omits is null rather than zero.
     */
    private Integer walletFreeVend;
    private Integer walletFreeVendCold;
    private Integer walletFreeVendSnack;
    private Integer walletFreeVendMixed;
    private Integer walletFreeVendNonFood;
    /**
     * Another boxed counter, separate from the free-vend ones above.
     */
    private Integer walletFreeRecycle;
    private String walletName;
    private String walletCountryCode;
    /**
     * Kept as plain text; the class does not check it against any currency list.
     */
    private String walletCurrencyCode;
    /**
     * A count of digits stored alongside the credit. Nothing in this class applies it, so
     * walletCredit keeps whatever scale it was parsed with; for example, 1.5 keeps scale 1 even
     * when this says 2.
     */
    private Integer walletDecimalPlaces;
    /**
     * The step, default step and maximum step count are stored independently; the class does not
     * check that the default lies within range or that any of them is positive.
     */
    private Integer walletOnlineRechargeStep;
    private Integer walletDefaultOnlineRechargeStep;
    private Integer walletOnlineRechargeMaxStepNum;
    private Integer walletMicroCreditStep;
    private String walletOnlineRechargeService;
    /**
     * Boolean wrappers hold true, false, or null when omitted. Boolean.TRUE.equals(value) treats
     * null as false, while unboxing the getter result in an if throws NullPointerException.
     */
    private Boolean walletRechargeServiceWorksWithNotification;
    private Boolean walletOnlineRechargeServiceSupportOneClick;
    private Boolean walletHasCardNfc;
    /**
     * Plain text, kept apart from the structured walletServicesList further down; the class
     * derives neither one from the other.
     */
    private String walletServices;
    private WalletPrivacyAndTermsModel walletPrivacy;
    /**
     * Two separate machine credit caps, stored as received.
     */
    private BigDecimal walletMaxVmCredit;
    private BigDecimal walletMaxVmCreditPagoPa;
    /**
     * A boxed threshold with no range check; null when omitted.
     */
    private Integer walletPrivacyConsentThreshold;
    private Boolean walletHasCallFriendSession;
    private String walletMainOfficeCod;
    private String walletBrandLogoUrl;
    /**
     * The mode and the current reservation id are independent texts; the id is null when the input
     * gives none, and nothing here ties it to the mode.
     */
    private String walletFridgeReservationMode;
    private String walletCurrentFridgeReservationId;
    private Integer walletPromoCounter;
    private Boolean walletTicketAutomationEnabled;
    private Boolean walletHasCreditFridgeSupport;
    /**
     * The timeout and the network-issue threshold are boxed integers; this class fixes no unit or
     * range for either.
     */
    private Integer walletTicketAutomationRequestTimeout;
    private Integer walletTicketAutomationNetworkIssueThreshold;
    private Boolean walletHasTicketHistory;
    private Boolean walletOnlineRechargeServiceSupportTicketRealTimeRefund;
    /**
     * A further BigDecimal limit; the class compares none of its limits with walletCredit.
     */
    private BigDecimal walletMaxAmount;
    /**
     * A regular expression kept as text and never compiled here, so a bad pattern surfaces only
     * where it is compiled, as a PatternSyntaxException. UserProfile holds a separate field of the
     * same name.
     */
    private String walletPrefixesRegex;
    private Integer walletSurveyFromAccountNumber;
    private List<WalletServicesListResponse> walletServicesList;
    /**
     * The element type is an entity class from the persistence package, so the server list maps
     * straight onto those entities. With no setter, only reflection fills it.
     */
    private List<WalletServicePriorityItemRealmEntity> walletServicePriorityItems;

    public String getWalletBrand() {
        return walletBrand;
    }

    public void setWalletBrand(String walletBrand) {
        this.walletBrand = walletBrand;
    }

    public String getWalletLocalNamePrefix() {
        return walletLocalNamePrefix;
    }

    public void setWalletLocalNamePrefix(String walletLocalNamePrefix) {
        this.walletLocalNamePrefix = walletLocalNamePrefix;
    }

    public BigDecimal getWalletCredit() {
        return walletCredit;
    }

    /**
     * BigDecimal is immutable, so the stored credit cannot change through the caller's reference;
     * replacing the value needs another call.
     */
    public void setWalletCredit(BigDecimal walletCredit) {
        this.walletCredit = walletCredit;
    }

    public Integer getWalletFreeVend() {
        return walletFreeVend;
    }

    public void setWalletFreeVend(Integer walletFreeVend) {
        this.walletFreeVend = walletFreeVend;
    }

    public Integer getWalletFreeVendCold() {
        return walletFreeVendCold;
    }

    public void setWalletFreeVendCold(Integer walletFreeVendCold) {
        this.walletFreeVendCold = walletFreeVendCold;
    }

    public Integer getWalletFreeVendSnack() {
        return walletFreeVendSnack;
    }

    public void setWalletFreeVendSnack(Integer walletFreeVendSnack) {
        this.walletFreeVendSnack = walletFreeVendSnack;
    }

    public Integer getWalletFreeVendMixed() {
        return walletFreeVendMixed;
    }

    public void setWalletFreeVendMixed(Integer walletFreeVendMixed) {
        this.walletFreeVendMixed = walletFreeVendMixed;
    }

    public Integer getWalletFreeVendNonFood() {
        return walletFreeVendNonFood;
    }

    public void setWalletFreeVendNonFood(Integer walletFreeVendNonFood) {
        this.walletFreeVendNonFood = walletFreeVendNonFood;
    }

    public Integer getWalletFreeRecycle() {
        return walletFreeRecycle;
    }

    public void setWalletFreeRecycle(Integer walletFreeRecycle) {
        this.walletFreeRecycle = walletFreeRecycle;
    }

    public String getWalletName() {
        return walletName;
    }

    public void setWalletName(String walletName) {
        this.walletName = walletName;
    }

    public String getWalletCountryCode() {
        return walletCountryCode;
    }

    public void setWalletCountryCode(String walletCountryCode) {
        this.walletCountryCode = walletCountryCode;
    }

    public String getWalletCurrencyCode() {
        return walletCurrencyCode;
    }

    public void setWalletCurrencyCode(String walletCurrencyCode) {
        this.walletCurrencyCode = walletCurrencyCode;
    }

    public Integer getWalletDecimalPlaces() {
        return walletDecimalPlaces;
    }

    public void setWalletDecimalPlaces(Integer walletDecimalPlaces) {
        this.walletDecimalPlaces = walletDecimalPlaces;
    }

    public Integer getWalletOnlineRechargeStep() {
        return walletOnlineRechargeStep;
    }

    public void setWalletOnlineRechargeStep(Integer walletOnlineRechargeStep) {
        this.walletOnlineRechargeStep = walletOnlineRechargeStep;
    }

    public Integer getWalletDefaultOnlineRechargeStep() {
        return walletDefaultOnlineRechargeStep;
    }

    public void setWalletDefaultOnlineRechargeStep(Integer walletDefaultOnlineRechargeStep) {
        this.walletDefaultOnlineRechargeStep = walletDefaultOnlineRechargeStep;
    }

    public Integer getWalletOnlineRechargeMaxStepNum() {
        return walletOnlineRechargeMaxStepNum;
    }

    public void setWalletOnlineRechargeMaxStepNum(Integer walletOnlineRechargeMaxStepNum) {
        this.walletOnlineRechargeMaxStepNum = walletOnlineRechargeMaxStepNum;
    }

    public Integer getWalletMicroCreditStep() {
        return walletMicroCreditStep;
    }

    public void setWalletMicroCreditStep(Integer walletMicroCreditStep) {
        this.walletMicroCreditStep = walletMicroCreditStep;
    }

    public String getWalletOnlineRechargeService() {
        return walletOnlineRechargeService;
    }

    public void setWalletOnlineRechargeService(String walletOnlineRechargeService) {
        this.walletOnlineRechargeService = walletOnlineRechargeService;
    }

    public Boolean getWalletRechargeServiceWorksWithNotification() {
        return walletRechargeServiceWorksWithNotification;
    }

    public void setWalletRechargeServiceWorksWithNotification(Boolean walletRechargeServiceWorksWithNotification) {
        this.walletRechargeServiceWorksWithNotification = walletRechargeServiceWorksWithNotification;
    }

    public Boolean getWalletOnlineRechargeServiceSupportOneClick() {
        return walletOnlineRechargeServiceSupportOneClick;
    }

    public void setWalletOnlineRechargeServiceSupportOneClick(Boolean walletOnlineRechargeServiceSupportOneClick) {
        this.walletOnlineRechargeServiceSupportOneClick = walletOnlineRechargeServiceSupportOneClick;
    }

    public Boolean getWalletHasCardNfc() {
        return walletHasCardNfc;
    }

    public void setWalletHasCardNfc(Boolean walletHasCardNfc) {
        this.walletHasCardNfc = walletHasCardNfc;
    }

    public String getWalletServices() {
        return walletServices;
    }

    public void setWalletServices(String walletServices) {
        this.walletServices = walletServices;
    }

    public WalletPrivacyAndTermsModel getWalletPrivacy() {
        return walletPrivacy;
    }

    public void setWalletPrivacy(WalletPrivacyAndTermsModel walletPrivacy) {
        this.walletPrivacy = walletPrivacy;
    }

    public BigDecimal getWalletMaxVmCredit() {
        return walletMaxVmCredit;
    }

    public void setWalletMaxVmCredit(BigDecimal walletMaxVmCredit) {
        this.walletMaxVmCredit = walletMaxVmCredit;
    }

    public BigDecimal getWalletMaxVmCreditPagoPa() {
        return walletMaxVmCreditPagoPa;
    }

    public void setWalletMaxVmCreditPagoPa(BigDecimal walletMaxVmCreditPagoPa) {
        this.walletMaxVmCreditPagoPa = walletMaxVmCreditPagoPa;
    }

    public Integer getWalletPrivacyConsentThreshold() {
        return walletPrivacyConsentThreshold;
    }

    public void setWalletPrivacyConsentThreshold(Integer walletPrivacyConsentThreshold) {
        this.walletPrivacyConsentThreshold = walletPrivacyConsentThreshold;
    }

    public Boolean getWalletHasCallFriendSession() {
        return walletHasCallFriendSession;
    }

    public void setWalletHasCallFriendSession(Boolean walletHasCallFriendSession) {
        this.walletHasCallFriendSession = walletHasCallFriendSession;
    }

    public String getWalletMainOfficeCod() {
        return walletMainOfficeCod;
    }

    public void setWalletMainOfficeCod(String walletMainOfficeCod) {
        this.walletMainOfficeCod = walletMainOfficeCod;
    }

    public String getWalletBrandLogoUrl() {
        return walletBrandLogoUrl;
    }

    public void setWalletBrandLogoUrl(String walletBrandLogoUrl) {
        this.walletBrandLogoUrl = walletBrandLogoUrl;
    }

    public String getWalletFridgeReservationMode() {
        return walletFridgeReservationMode;
    }

    public void setWalletFridgeReservationMode(String walletFridgeReservationMode) {
        this.walletFridgeReservationMode = walletFridgeReservationMode;
    }

    public String getWalletCurrentFridgeReservationId() {
        return walletCurrentFridgeReservationId;
    }

    public void setWalletCurrentFridgeReservationId(String walletCurrentFridgeReservationId) {
        this.walletCurrentFridgeReservationId = walletCurrentFridgeReservationId;
    }

    public Integer getWalletPromoCounter() {
        return walletPromoCounter;
    }

    public void setWalletPromoCounter(Integer walletPromoCounter) {
        this.walletPromoCounter = walletPromoCounter;
    }

    public Boolean getWalletTicketAutomationEnabled() {
        return walletTicketAutomationEnabled;
    }

    public void setWalletTicketAutomationEnabled(Boolean walletTicketAutomationEnabled) {
        this.walletTicketAutomationEnabled = walletTicketAutomationEnabled;
    }

    public Boolean getWalletHasCreditFridgeSupport() {
        return walletHasCreditFridgeSupport;
    }

    public void setWalletHasCreditFridgeSupport(Boolean walletHasCreditFridgeSupport) {
        this.walletHasCreditFridgeSupport = walletHasCreditFridgeSupport;
    }

    public Integer getWalletTicketAutomationRequestTimeout() {
        return walletTicketAutomationRequestTimeout;
    }

    public void setWalletTicketAutomationRequestTimeout(Integer walletTicketAutomationRequestTimeout) {
        this.walletTicketAutomationRequestTimeout = walletTicketAutomationRequestTimeout;
    }

    public Integer getWalletTicketAutomationNetworkIssueThreshold() {
        return walletTicketAutomationNetworkIssueThreshold;
    }

    public void setWalletTicketAutomationNetworkIssueThreshold(Integer walletTicketAutomationNetworkIssueThreshold) {
        this.walletTicketAutomationNetworkIssueThreshold = walletTicketAutomationNetworkIssueThreshold;
    }

    public Boolean getWalletHasTicketHistory() {
        return walletHasTicketHistory;
    }

    public void setWalletHasTicketHistory(Boolean walletHasTicketHistory) {
        this.walletHasTicketHistory = walletHasTicketHistory;
    }

    public Boolean getWalletOnlineRechargeServiceSupportTicketRealTimeRefund() {
        return walletOnlineRechargeServiceSupportTicketRealTimeRefund;
    }

    public void setWalletOnlineRechargeServiceSupportTicketRealTimeRefund(Boolean walletOnlineRechargeServiceSupportTicketRealTimeRefund) {
        this.walletOnlineRechargeServiceSupportTicketRealTimeRefund = walletOnlineRechargeServiceSupportTicketRealTimeRefund;
    }

    public BigDecimal getWalletMaxAmount() {
        return walletMaxAmount;
    }

    public void setWalletMaxAmount(BigDecimal walletMaxAmount) {
        this.walletMaxAmount = walletMaxAmount;
    }

    public String getWalletPrefixesRegex() {
        return walletPrefixesRegex;
    }

    public void setWalletPrefixesRegex(String walletPrefixesRegex) {
        this.walletPrefixesRegex = walletPrefixesRegex;
    }

    public Integer getWalletSurveyFromAccountNumber() {
        return walletSurveyFromAccountNumber;
    }

    public void setWalletSurveyFromAccountNumber(Integer walletSurveyFromAccountNumber) {
        this.walletSurveyFromAccountNumber = walletSurveyFromAccountNumber;
    }

    public List<WalletServicesListResponse> getWalletServicesList() {
        return walletServicesList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show through this
     * wallet.
     */
    public void setWalletServicesList(List<WalletServicesListResponse> walletServicesList) {
        this.walletServicesList = walletServicesList;
    }

    /**
     * Returns the stored list itself, or null when the input had none; a caller can change its
     * contents even though no setter exists.
     */
    public List<WalletServicePriorityItemRealmEntity> getWalletServicePriorityItems() {
        return walletServicePriorityItems;
    }
}
