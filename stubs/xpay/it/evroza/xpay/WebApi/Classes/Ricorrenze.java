/*
 * Stand-in for the XPay SDK's recurring payments (see it.evroza.xpay.XPay): a payment on a saved
 * contract ends cancelled, or paid only when a test set XPay.testPaidBrand.
 */
package it.evroza.xpay.WebApi.Classes;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.Ricorrenze.ApiPagamentoRicorrenteRequest;
import it.evroza.xpay.Models.WebApi.Responses.Ricorrenze.ApiPagamentoRicorrenteResponse;
import it.evroza.xpay.XPay;

public class Ricorrenze extends Section {
    /** The section a 3-D Secure page reports back to: the last one created. */
    public static Ricorrenze ricorrenze;

    public Ricorrenze() {
        ricorrenze = this;
    }

    public void pagamentoRicorrente(ApiPagamentoRicorrenteRequest request, ApiResponseCallback<ApiPagamentoRicorrenteResponse> callback) {
        String brand = XPay.testPaidBrand;
        answer(() -> {
            if (brand != null) callback.onSuccess(new ApiPagamentoRicorrenteResponse("OK", brand));
            else callback.onError(cancelled());
        });
    }
}
