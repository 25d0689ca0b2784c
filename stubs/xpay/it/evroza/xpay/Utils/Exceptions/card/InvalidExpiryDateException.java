/* Stand-in for the XPay SDK's invalid-expiry error (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils.Exceptions.card;

public class InvalidExpiryDateException extends Exception {
}
