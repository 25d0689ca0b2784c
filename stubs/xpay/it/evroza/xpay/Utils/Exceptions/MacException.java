/* Stand-in for the XPay SDK's MAC error (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils.Exceptions;

public class MacException extends Exception {
    public MacException(String message) {
        super(message);
    }
}
