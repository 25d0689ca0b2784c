/* Stand-in for the XPay SDK's payment-result request (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Models.WebApi.Requests.FrontOffice;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;

public class ApiPaymentResultRequest extends ApiBaseRequest {
    private final String codTrans;

    public ApiPaymentResultRequest(String alias, String codTrans, long timeStamp, String mac) {
        super(alias);
        this.codTrans = codTrans;
        this.timeStamp = timeStamp;
        this.mac = mac;
    }
}
