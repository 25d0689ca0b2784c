/*
 * Stand-in for what the XPay SDK's sections share (see it.evroza.xpay.XPay): the environment they
 * talk to, and answers delivered on the main thread as the real SDK's network answers are.
 */
package it.evroza.xpay.WebApi.Classes;

import android.os.Handler;
import android.os.Looper;

import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Utils.EnvironmentUtils;

import java.io.Serializable;

abstract class Section implements Serializable {
    private EnvironmentUtils.Environment environment = EnvironmentUtils.Environment.PROD;

    public void setEnvironment(EnvironmentUtils.Environment environment) {
        this.environment = environment;
    }

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** The stand-in reaches no gateway, so every call that needs one answers this error. */
    static ApiErrorResponse unavailable() {
        return new ApiErrorResponse(new Error("UNAVAILABLE", "Servizio XPay non disponibile"));
    }

    static ApiErrorResponse cancelled() {
        return new ApiErrorResponse(new Error("CANCELLED", "Pagamento annullato"));
    }
}
