/* Stand-in for the XPay SDK's error model (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Models;

public class Error {
    private final String code;
    private final String message;

    public Error(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
