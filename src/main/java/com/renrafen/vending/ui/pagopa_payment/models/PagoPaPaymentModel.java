/*
 * A @Singleton with an empty @Inject constructor, so every screen that gets it through injection
 * reads and writes the same fields. Each value lasts until it is set again. The class holds no
 * logic: every field has only a plain getter and setter, and nothing here resets the fields
 * between payments.
 */
package com.renrafen.vending.ui.pagopa_payment.models;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The state of a pagoPA payment, shared by the screens that take part in it (home page, QR-code
 * scan): the notice read from the code, the privacy terms' address, whether the user may pay, the
 * answers of the payment's steps and where the flow goes once the terms are accepted.
 */
@Singleton
public class PagoPaPaymentModel {

    /**
     * Boxed and never initialised, so getFromPagoPaActivity returns null until it is set.
     */
    private Boolean fromPagoPaActivity;
    private String fiscalCode;
    private String warningCode;
    private String termsUrl;
    /**
     * Boxed but starting false, so it is null only if null is set explicitly.
     */
    private Boolean canAccessPagoPa = false;
    private String vmNumber;
    /**
     * A primitive, so it reads false until set, as fromNotifications does.
     */
    private boolean fromHistory;
    private boolean fromNotifications;
    /**
     * Typed as Object, so a reader has to cast it to the response type it expects.
     */
    private Object initResponse;
    private Object completePaymentResponse;
    private Object historyListResponse;
    private Object historyClick;
    private NavigationCodes navigationAfterPrivacy;

    @Inject
    public PagoPaPaymentModel() {
    }

    public Boolean getFromPagoPaActivity() { return fromPagoPaActivity; }
    public void setFromPagoPaActivity(Boolean fromPagoPaActivity) { this.fromPagoPaActivity = fromPagoPaActivity; }
    public String getFiscalCode() { return fiscalCode; }
    public void setFiscalCode(String fiscalCode) { this.fiscalCode = fiscalCode; }
    public String getWarningCode() { return warningCode; }
    public void setWarningCode(String warningCode) { this.warningCode = warningCode; }
    public String getTermsUrl() { return termsUrl; }
    public void setTermsUrl(String termsUrl) { this.termsUrl = termsUrl; }
    public Boolean getCanAccessPagoPa() { return canAccessPagoPa; }
    public void setCanAccessPagoPa(Boolean canAccessPagoPa) { this.canAccessPagoPa = canAccessPagoPa; }
    public String getVmNumber() { return vmNumber; }
    public void setVmNumber(String vmNumber) { this.vmNumber = vmNumber; }
    public boolean getFromHistory() { return fromHistory; }
    public void setFromHistory(boolean fromHistory) { this.fromHistory = fromHistory; }
    public boolean getFromNotifications() { return fromNotifications; }
    public void setFromNotifications(boolean fromNotifications) { this.fromNotifications = fromNotifications; }
    public Object getInitResponse() { return initResponse; }
    public void setInitResponse(Object initResponse) { this.initResponse = initResponse; }
    public Object getCompletePaymentResponse() { return completePaymentResponse; }
    public void setCompletePaymentResponse(Object completePaymentResponse) { this.completePaymentResponse = completePaymentResponse; }
    public Object getHistoryListResponse() { return historyListResponse; }
    public void setHistoryListResponse(Object historyListResponse) { this.historyListResponse = historyListResponse; }
    public Object getHistoryClick() { return historyClick; }
    public void setHistoryClick(Object historyClick) { this.historyClick = historyClick; }
    public NavigationCodes getNavigationAfterPrivacy() { return navigationAfterPrivacy; }
    public void setNavigationAfterPrivacy(NavigationCodes navigationAfterPrivacy) { this.navigationAfterPrivacy = navigationAfterPrivacy; }
}
