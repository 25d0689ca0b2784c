/* Stand-in for the XPay SDK's payment-page request (see it.evroza.xpay.XPay); the amount is in cents. */
package it.evroza.xpay.Models.WebApi.Requests.FrontOffice;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;

public class ApiFrontOfficeQPRequest extends ApiBaseRequest {
    private final String codTrans;
    private final String divisa;
    private final long importo;

    public ApiFrontOfficeQPRequest(String alias, String codTrans, String divisa, long importo) {
        super(alias);
        this.codTrans = codTrans;
        this.divisa = divisa;
        this.importo = importo;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public long getImporto() {
        return importo;
    }
}
