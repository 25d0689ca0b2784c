/* Stand-in for the XPay SDK's rooted-device refusal (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils.Exceptions;

public class DeviceRootedException extends Exception {
}
