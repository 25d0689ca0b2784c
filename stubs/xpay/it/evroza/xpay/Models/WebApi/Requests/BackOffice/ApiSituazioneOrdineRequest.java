/* Stand-in for the XPay SDK's order-status request (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Models.WebApi.Requests.BackOffice;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;

public class ApiSituazioneOrdineRequest extends ApiBaseRequest {
    private final String codTrans;

    public ApiSituazioneOrdineRequest(String alias, String codTrans) {
        super(alias);
        this.codTrans = codTrans;
    }

    public String getCodTrans() {
        return codTrans;
    }
}
