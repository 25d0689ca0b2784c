/* Stand-in for the XPay SDK's environments (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils;

public final class EnvironmentUtils {
    private EnvironmentUtils() {
    }

    public enum Environment {
        PROD
    }
}
