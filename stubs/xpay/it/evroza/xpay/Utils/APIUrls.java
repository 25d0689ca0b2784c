/* Stand-in for the XPay SDK's server address (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils;

public final class APIUrls {
    /** The stand-in has no gateway: a reserved name that never resolves, so any request fails unpaid. */
    public static final String BASE_DOMAIN = "https://xpay.invalid";

    private APIUrls() {
    }
}
