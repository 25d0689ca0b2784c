/* Stand-in for the XPay SDK's invalid-card-number error (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils.Exceptions.card;

public class InvalidPanException extends Exception {
}
