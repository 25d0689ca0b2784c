/* Stand-in for the XPay SDK's base payment-page answer (see it.evroza.xpay.XPay): signed with a MAC. */
package it.evroza.xpay.Models.WebApi.Responses.FrontOffice;

public class ApiFrontOfficeBaseResponse {
    protected String mac;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
