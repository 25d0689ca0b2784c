/* Stand-in for the XPay SDK's invalid-CVV error (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils.Exceptions.card;

public class InvalidCvvException extends Exception {
}
