/*
 * Stand-in for the XPay SDK's payment page (see it.evroza.xpay.XPay). The page opens over the app
 * and closes with the answer: the payment ends cancelled, or paid only when a test set
 * XPay.testPaidBrand. The answer is signed with the merchant's secret key, as the gateway signs its
 * answers.
 */
package it.evroza.xpay.WebApi.Classes;

import android.content.Context;

import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.XPay;
import it.evroza.xpay.webviews.ActivityFrontOfficeQP;

import java.io.UnsupportedEncodingException;

public class FrontOffice extends Section {
    private final transient Context context;

    public FrontOffice(Context context) {
        this.context = context;
    }

    /** The app always passes false as the second argument; with nothing shown it changes nothing. */
    public void paga(ApiFrontOfficeQPRequest request, boolean option, FrontOfficeCallbackQP callback) {
        pagaChrome(request, callback);
    }

    public void pagaChrome(ApiFrontOfficeQPRequest request, FrontOfficeCallbackQP callback) {
        String brand = XPay.testPaidBrand;
        ApiFrontOfficeQPResponse response = brand != null
                ? new ApiFrontOfficeQPResponse(request, "OK", brand, null)
                : new ApiFrontOfficeQPResponse(request, "ANNULLO", null, cancelled().getError());
        try {
            response.setMac(XPay.macConfig.getParametricMAC(response));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        ActivityFrontOfficeQP.open(context, () -> {
            if (brand != null) callback.onConfirm(response);
            else callback.onCancel(response);
        });
    }
}
