/* Stand-in for the XPay SDK's card-nonce answer (see it.evroza.xpay.XPay): may carry a 3-D Secure page. */
package it.evroza.xpay.Models.WebApi.Responses.HostedPayments;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiCreaNonceResponse extends ApiBaseResponse {
    private String html;

    public String getHtmlFromApi() {
        return html;
    }
}
