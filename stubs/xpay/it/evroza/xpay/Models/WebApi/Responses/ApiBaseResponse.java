/* Stand-in for the XPay SDK's base answer (see it.evroza.xpay.XPay): outcome ("OK" or "KO"), ids, MAC, error. */
package it.evroza.xpay.Models.WebApi.Responses;

import it.evroza.xpay.Models.Error;

public class ApiBaseResponse {
    protected String esito;
    protected String idOperazione;
    protected long timeStamp = System.currentTimeMillis();
    protected String mac;
    protected Error errore;
    protected String challenge;
    protected String tds;

    public boolean isSuccess() {
        return "OK".equals(esito);
    }

    public String getResult() {
        return esito;
    }

    public String getOperationId() {
        return idOperazione;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getMac() {
        return mac;
    }

    public Error getError() {
        return errore;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getTds() {
        return tds;
    }
}
