/* Stand-in for the XPay SDK's 3-D Secure caller tags (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils.HostedPayments;

public final class ParcelUtils {
    private ParcelUtils() {
    }

    public enum HPCaller { API_CREA_NONCE }

    public enum PrimiPagamentiCaller { API_CREA_NONCE_VERIFICA_CARTA, API_CREA_NONCE_PRIMO_PAGAMENTO_3DS }

    public enum RicorrenzeCaller { API_CREA_NONCE_PAGA_RICO_3DS }
}
