/*
 * Stand-in for the XPay SDK's payment page (see it.evroza.xpay.XPay). No page opens: the payment
 * ends cancelled, or paid only when a test set XPay.testPaidBrand. The answer is signed with the
 * merchant's secret key, as the gateway signs its answers.
 */
package it.evroza.xpay.WebApi.Classes;

import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.XPay;

import java.io.UnsupportedEncodingException;

public class FrontOffice extends Section {
    /** The app always passes false as the second argument; with no page shown it changes nothing. */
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
        answer(() -> {
            if (brand != null) callback.onConfirm(response);
            else callback.onCancel(response);
        });
    }
}
