/*
 * Carries the reply to a payment start as plain fields with getters. The one exception is
 * enabledMop, which also has a setter. The two booleans are primitive and read false when unset,
 * while xpayTimeout is boxed and may be null. GooglePayParams nests the terminal and merchant
 * values so that they travel inside the same reply object.
 */
package com.renrafen.vending.model.dto;

/**
 * The server's answer to the start of an XPay payment: the keys and order the XPay SDK needs.
 */
public class XPayInitResponse {
    private String result;
    private String message;
    private String title;
    private String errorCode;
    private String apiKey;
    private String secretKey;
    private String orderNumber;
    private String contractNumber;
    private String url;
    /**
     * This flag is primitive, so it reads false when unset; xPayWorksWithNotification behaves the
     * same way.
     */
    private boolean overrideUrl;
    private String enabledMop;
    /**
     * This is the only numeric field here and is a boxed Integer, so it may be null; unboxing a
     * null into an int throws NullPointerException.
     */
    private Integer xpayTimeout;
    private boolean xPayWorksWithNotification;
    private GooglePayParams googlePayParams;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public String getUrl() {
        return url;
    }

    public boolean getOverrideUrl() {
        return overrideUrl;
    }

    public String getEnabledMop() {
        return enabledMop;
    }

    /**
     * This is the only setter in the class, so enabledMop can be replaced after the reply is read;
     * no method here can change any other field.
     */
    public void setEnabledMop(String enabledMop) {
        this.enabledMop = enabledMop;
    }

    public Integer getxpayTimeout() {
        return xpayTimeout;
    }

    public boolean isxPayWorksWithNotification() {
        return xPayWorksWithNotification;
    }

    public GooglePayParams getGooglePayParams() {
        return googlePayParams;
    }

    /**
     * As a static nested class, it can be created without an outer instance; its two String fields
     * have only getters and may be null.
     */
    public static class GooglePayParams {
        private String terminalId;
        private String merchantName;

        public String getTerminalId() {
            return terminalId;
        }

        public String getMerchantName() {
            return merchantName;
        }
    }
}
