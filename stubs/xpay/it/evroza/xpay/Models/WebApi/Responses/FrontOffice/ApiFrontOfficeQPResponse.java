/* Stand-in for the XPay SDK's payment-page answer (see it.evroza.xpay.XPay); the amount is in cents. */
package it.evroza.xpay.Models.WebApi.Responses.FrontOffice;

import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Utils.Exceptions.MacException;
import it.evroza.xpay.WebApi.Utils.ApiRequestUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiFrontOfficeQPResponse extends ApiFrontOfficeBaseResponse {
    private final String alias;
    private final String codTrans;
    private final long importo;
    private final String esito;
    private final String brand;
    private final Error errore;
    private final Map<String, String> extraParameters;

    /** The answer to a request: the page hands back the merchant's fields and its extra keys. */
    public ApiFrontOfficeQPResponse(ApiFrontOfficeQPRequest request, String esito, String brand, Error errore) {
        this.alias = request.getAlias();
        this.codTrans = request.getCodTrans();
        this.importo = request.getImporto();
        this.esito = esito;
        this.brand = brand;
        this.errore = errore;
        this.extraParameters = new LinkedHashMap<>(request.getExtraParameters());
    }

    /** Paid, and signed with the merchant's secret key. */
    public boolean isValid() {
        try {
            return "OK".equals(esito) && ApiRequestUtils.isMacValidFrontOffice(this);
        } catch (MacException e) {
            return false;
        }
    }

    public String getAlias() {
        return alias;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public long getAmount() {
        return importo;
    }

    public String getBrand() {
        return brand;
    }

    public Error getError() {
        return errore;
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }
}
