/* Stand-in for the XPay SDK's back office (see it.evroza.xpay.XPay): with no gateway, order queries answer an error. */
package it.evroza.xpay.WebApi.Classes;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiSituazioneOrdineRequest;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiSituazioneOrdineResponse;

public class BackOffice extends Section {
    public void situazioneOrdine(ApiSituazioneOrdineRequest request, ApiResponseCallback<ApiSituazioneOrdineResponse> callback) {
        answer(() -> callback.onError(unavailable()));
    }
}
