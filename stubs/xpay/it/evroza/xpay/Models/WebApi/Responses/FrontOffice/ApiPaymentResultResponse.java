/* Stand-in for the XPay SDK's payment-result answer (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Models.WebApi.Responses.FrontOffice;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiPaymentResultResponse extends ApiBaseResponse {
}
