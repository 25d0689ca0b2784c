/* Stand-in for the XPay SDK's answer callback (see it.evroza.xpay.XPay). */
package it.evroza.xpay.CallBacks;

import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;

public interface ApiResponseCallback<T> {
    void onSuccess(T response);

    void onError(ApiErrorResponse error);
}
