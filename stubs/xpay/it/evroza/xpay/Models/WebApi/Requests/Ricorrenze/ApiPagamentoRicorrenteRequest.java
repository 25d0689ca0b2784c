/* Stand-in for the XPay SDK's recurring-payment request (see it.evroza.xpay.XPay); the amount is in cents. */
package it.evroza.xpay.Models.WebApi.Requests.Ricorrenze;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;

public class ApiPagamentoRicorrenteRequest extends ApiBaseRequest {
    private final String numeroContratto;
    private final String codTrans;
    private final long importo;
    private final int divisa;
    private final int meseScadenza;
    private final int annoScadenza;
    private final String codiceGruppo;

    public ApiPagamentoRicorrenteRequest(String alias, String numeroContratto, String codTrans, long importo, int divisa,
                                         int meseScadenza, int annoScadenza, String codiceGruppo) {
        super(alias);
        this.numeroContratto = numeroContratto;
        this.codTrans = codTrans;
        this.importo = importo;
        this.divisa = divisa;
        this.meseScadenza = meseScadenza;
        this.annoScadenza = annoScadenza;
        this.codiceGruppo = codiceGruppo;
    }
}
