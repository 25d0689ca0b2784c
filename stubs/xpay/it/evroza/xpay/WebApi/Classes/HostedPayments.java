/* Stand-in for the XPay SDK's hosted payments (see it.evroza.xpay.XPay): with no gateway, every call answers an error. */
package it.evroza.xpay.WebApi.Classes;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiPaymentResultRequest;
import it.evroza.xpay.Models.WebApi.Requests.HostedPayments.ApiCreaNonceRequest;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiPaymentResultResponse;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;

public class HostedPayments extends Section {
    /** The section a 3-D Secure page reports back to: the last one created. */
    public static HostedPayments hostedPayments;

    public HostedPayments() {
        hostedPayments = this;
    }

    public void paymentResult(ApiPaymentResultRequest request, ApiResponseCallback<ApiPaymentResultResponse> callback) {
        answer(() -> callback.onError(unavailable()));
    }

    public void creaNonce(ApiCreaNonceRequest request, ApiResponseCallback<ApiCreaNonceResponse> callback) {
        answer(() -> callback.onError(unavailable()));
    }
}
