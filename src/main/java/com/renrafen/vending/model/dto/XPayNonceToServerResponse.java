/*
 * Holds the finalization reply as reference-type fields with getters only, so any of them may be
 * null. walletCredit is a Double rather than a BigDecimal, and the nested Error holds a code and a
 * message.
 */
package com.renrafen.vending.model.dto;

/**
 * The server's answer to the finalization of an XPay payment.
 */
public class XPayNonceToServerResponse {
    private String result;
    private String paymentId;
    private Double walletCredit;
    private Error error;

    public String getResult() {
        return result;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public Double getWalletCredit() {
        return walletCredit;
    }

    public Error getError() {
        return error;
    }

    public static class Error {
        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
