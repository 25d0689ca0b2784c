/* Stand-in for the XPay SDK's first-recurring-payment nonce request (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Models.WebApi.Requests.PrimiPagamentiRecurring;

import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Requests.HostedPayments.ApiCreaNonceRequest;

public class ApiCreaNoncePrimoPagamento3DSRequest extends ApiCreaNonceRequest {
    public ApiCreaNoncePrimoPagamento3DSRequest(String alias, Card card, int importo, int divisa, String codTrans) {
        super(alias, card, importo, divisa, codTrans);
    }
}
