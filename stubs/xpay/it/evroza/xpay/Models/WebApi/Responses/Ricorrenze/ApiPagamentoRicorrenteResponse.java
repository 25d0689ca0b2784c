/* Stand-in for the XPay SDK's recurring-payment answer (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Models.WebApi.Responses.Ricorrenze;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiPagamentoRicorrenteResponse extends ApiBaseResponse {
    private final String brand;

    public ApiPagamentoRicorrenteResponse(String esito, String brand) {
        this.esito = esito;
        this.brand = brand;
    }

    public String getBrand() {
        return brand;
    }
}
