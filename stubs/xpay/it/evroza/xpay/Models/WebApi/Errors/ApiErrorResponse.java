/* Stand-in for the XPay SDK's error answer (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Models.WebApi.Errors;

import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiErrorResponse extends ApiBaseResponse {
    public ApiErrorResponse(Error error) {
        this("KO", null, System.currentTimeMillis(), null, error, null, null);
    }

    public ApiErrorResponse(String esito, String idOperazione, long timeStamp, String mac, Error error, String challenge, String tds) {
        this.esito = esito;
        this.idOperazione = idOperazione;
        this.timeStamp = timeStamp;
        this.mac = mac;
        this.errore = error;
        this.challenge = challenge;
        this.tds = tds;
    }
}
