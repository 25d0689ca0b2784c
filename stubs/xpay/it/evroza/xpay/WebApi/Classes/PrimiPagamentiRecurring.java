/* Stand-in for the XPay SDK's first recurring payments (see it.evroza.xpay.XPay): with no gateway, the call answers an error. */
package it.evroza.xpay.WebApi.Classes;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSRequest;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSResponse;

public class PrimiPagamentiRecurring extends Section {
    /** The section a 3-D Secure page reports back to: the last one created. */
    public static PrimiPagamentiRecurring primiPagamentiRecurring;

    public PrimiPagamentiRecurring() {
        primiPagamentiRecurring = this;
    }

    public void creaNoncePrimoPagamento3DS(ApiCreaNoncePrimoPagamento3DSRequest request,
                                           ApiResponseCallback<ApiCreaNoncePrimoPagamento3DSResponse> callback) {
        answer(() -> callback.onError(unavailable()));
    }
}
