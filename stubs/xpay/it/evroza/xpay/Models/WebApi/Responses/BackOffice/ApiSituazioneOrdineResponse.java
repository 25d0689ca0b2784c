/* Stand-in for the XPay SDK's order-status answer (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Models.WebApi.Responses.BackOffice;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

public class ApiSituazioneOrdineResponse extends ApiBaseResponse {
}
