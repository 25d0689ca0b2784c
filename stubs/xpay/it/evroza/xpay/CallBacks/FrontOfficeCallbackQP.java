/* Stand-in for the XPay SDK's payment-page callback (see it.evroza.xpay.XPay). */
package it.evroza.xpay.CallBacks;

import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;

public interface FrontOfficeCallbackQP {
    void onConfirm(ApiFrontOfficeQPResponse response);

    void onError(ApiErrorResponse error);

    void onCancel(ApiFrontOfficeQPResponse response);
}
