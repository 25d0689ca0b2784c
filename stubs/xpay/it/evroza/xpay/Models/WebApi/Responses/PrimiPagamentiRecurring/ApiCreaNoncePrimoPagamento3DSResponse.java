/* Stand-in for the XPay SDK's first-recurring-payment nonce answer (see it.evroza.xpay.XPay): may carry a 3-D Secure page. */
package it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiCreaNoncePrimoPagamento3DSResponse extends ApiBaseResponse {
    private String html;

    public String getHtmlFromApi() {
        return html;
    }
}
