/* Stand-in for the XPay SDK's 3-D Secure 2 request type (see it.evroza.xpay.XPay); served under its own path. */
package it.evroza.xpay.threeDS2.api;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;

public class Api3DS2InitRequest extends ApiBaseRequest {
    public Api3DS2InitRequest(String alias) {
        super(alias);
    }
}
