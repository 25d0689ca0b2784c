/* Stand-in for the XPay SDK's card-nonce request (see it.evroza.xpay.XPay): the card the native form read. */
package it.evroza.xpay.Models.WebApi.Requests.HostedPayments;

import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;

public class ApiCreaNonceRequest extends ApiBaseRequest {
    private final Card card;
    private final int importo;
    private final int divisa;
    private final String codTrans;
    private String clientType;

    public ApiCreaNonceRequest(String alias, Card card, int importo, int divisa, String codTrans) {
        super(alias);
        this.card = card;
        this.importo = importo;
        this.divisa = divisa;
        this.codTrans = codTrans;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}
