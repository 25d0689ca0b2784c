/*
 * Sends the SDK's payment API calls as JSON POST requests through one shared Volley queue and
 * routes each reply to an ApiResponseCallback. doRequest signs the request with a MAC from the
 * static XPay.macConfig, serializes it with Gson, picks the 3DS2 or the standard base path, and
 * queues it for a single attempt. On reply, isMacValid runs first; successful nonce responses that
 * carry HTML open Activity3DSecure instead of calling back, and other successes go to onSuccess.
 * Server failures, MAC mismatches and HTTP errors become ApiErrorResponse objects passed to
 * onError, so MAC signing and checking depend on XPay being configured before any call.
 */
package it.evroza.xpay.WebApi.Utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeBaseResponse;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNonceVerificaCartaResponse;
import it.evroza.xpay.Models.WebApi.Responses.Ricorrenze.ApiCreaNoncePagamentoRicorrente3DSResponse;
import it.evroza.xpay.Utils.APIUrls;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.MacException;
import it.evroza.xpay.Utils.Exceptions.ResponseException;
import it.evroza.xpay.Utils.HostedPayments.ParcelUtils;
import it.evroza.xpay.Utils.XPayLogger;
import it.evroza.xpay.WebApi.Classes.HostedPayments;
import it.evroza.xpay.WebApi.Classes.PrimiPagamentiRecurring;
import it.evroza.xpay.WebApi.Classes.Ricorrenze;
import it.evroza.xpay.WebApi.Communication.BaseRequest;
import it.evroza.xpay.XPay;
import it.evroza.xpay.threeDS2.api.Api3DS2AuthRequest;
import it.evroza.xpay.threeDS2.api.Api3DS2InitRequest;
import it.evroza.xpay.threeDS2.api.Api3DS2PayRequest;
import it.evroza.xpay.threeDS2.api.Api3DS2VerifyRequest;
import it.evroza.xpay.webviews.Activity3DSecure;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Static-only helper; the unchecked suppression covers the raw BaseRequest use in logRequest and
 * the generic response casts.
 */
@SuppressWarnings({"unchecked", "ConstantConditions"})
public final class ApiRequestUtils {
    private final static String TAG = ApiRequestUtils.class.getSimpleName();
    // Passed to DefaultRetryPolicy as the retry count, so each call gets exactly one attempt and a
    // timeout is reported at once, not retried.
    private static final int XPAY_MAX_RETRY = 0;
    // One queue shared by every doRequest call, created lazily on first use.
    private static RequestQueue sRequestQueue;

    // Synchronized so two threads calling at once cannot each build their own queue; the
    // application context is used so the queue does not hold on to whatever Activity happened to
    // make the first call.
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    // Entry point for every API call: responseTimeOut is the per-attempt timeout in milliseconds,
    // endPoint is appended to the chosen base path, and apiResponseCallback receives exactly one
    // onSuccess or onError unless a 3DS page is opened instead.
    public static <RESPONSE extends ApiBaseResponse, REQUEST extends ApiBaseRequest> void doRequest(final Context context,
                                                                                                    final int responseTimeOut,
                                                                                                    final EnvironmentUtils.Environment selectedEnvironment,
                                                                                                    final String endPoint,
                                                                                                    final REQUEST request,
                                                                                                    final ApiResponseCallback<RESPONSE> apiResponseCallback,
                                                                                                    final Class<RESPONSE> responseClazz) {


        // For example, an endPoint of "/x" resolves to BASE_DOMAIN + "/ecomm/api/x" for ordinary
        // requests.
        final String baseUrl = APIUrls.BASE_DOMAIN + "/ecomm/api";

        // 3DS2 requests are served under a different base path
        final String finalBaseUrl;
        // The four 3DS2 request types are matched by exact instanceof checks; any other
        // ApiBaseRequest falls back to the standard path.
        if(request instanceof Api3DS2InitRequest || request instanceof Api3DS2AuthRequest || request instanceof Api3DS2PayRequest || request instanceof Api3DS2VerifyRequest)
            finalBaseUrl = APIUrls.BASE_DOMAIN + "/ecomm/ecomm";
        else
            finalBaseUrl = baseUrl;

        // The Runnable is invoked directly with run(), so signing, serializing and queueing all
        // happen synchronously on the caller's thread; only the network exchange runs on Volley's
        // threads.
        new Runnable() {
            @Override
            public void run() {


                try {
                    // Must come before getJsonRequest so the MAC set on the request is present
                    // when it is serialized; a MacException here skips straight to the outer catch
                    // and nothing is sent.
                    addMACToRequest(request);

                    XPayLogger.logInfo("Request MAC String: " + request.getMac());

                    String jsonRequest = getJsonRequest(request);

                    // The anonymous subclass of BaseRequest overrides only the headers; the
                    // response listener, error listener and responseClazz are handed to its
                    // constructor.
                    BaseRequest<RESPONSE> baseRequest = new BaseRequest<>(Request.Method.POST, finalBaseUrl + endPoint, jsonRequest, new Response.Listener<RESPONSE>() {
                        @Override
                        public void onResponse(RESPONSE response) {

                            try {
                                // The MAC is verified before the result flag is read, so a forged
                                // or corrupted reply is reported as MAC_ERROR even if it claims
                                // success.
                                if (isMacValid(response)) {
                                    if(response.isSuccess()) {
                                        // For the nonce response types, a non-empty HTML body
                                        // means the card needs a 3D Secure step, so the page is
                                        // opened and the callback is not invoked here; null or
                                        // empty HTML is treated as a plain success.
                                        if (response instanceof ApiCreaNonceResponse) {
                                            if ((((ApiCreaNonceResponse) response).getHtmlFromApi() != null) && (!((ApiCreaNonceResponse) response).getHtmlFromApi().equals(""))) {
                                                XPayLogger.logInfo("Start loading 3D secure page");
                                                startActivity3DSHP(context, ((ApiCreaNonceResponse) response).getHtmlFromApi(), selectedEnvironment, ParcelUtils.HPCaller.API_CREA_NONCE);
                                            } else {
                                                apiResponseCallback.onSuccess(response);
                                            }
                                        }
                                        // verifica carta primi pagamenti
                                        else if (response instanceof ApiCreaNonceVerificaCartaResponse) {
                                            if ((((ApiCreaNonceVerificaCartaResponse) response).getHtmlFromApi() != null) && (!((ApiCreaNonceVerificaCartaResponse) response).getHtmlFromApi().equals(""))) {
                                                XPayLogger.logInfo("Start loading 3D secure page");
                                                startActivity3DSPrimiPagementi(context, ((ApiCreaNonceVerificaCartaResponse) response).getHtmlFromApi(), selectedEnvironment, ParcelUtils.PrimiPagamentiCaller.API_CREA_NONCE_VERIFICA_CARTA);
                                            } else {
                                                apiResponseCallback.onSuccess(response);
                                            }
                                        } else if (response instanceof ApiCreaNoncePagamentoRicorrente3DSResponse) {
                                            if ((((ApiCreaNoncePagamentoRicorrente3DSResponse) response).getHtmlFromApi() != null) && (!((ApiCreaNoncePagamentoRicorrente3DSResponse) response).getHtmlFromApi().equals(""))) {
                                                XPayLogger.logInfo("Start loading 3D secure page");
                                                startActivity3DSRicorrenze(context, ((ApiCreaNoncePagamentoRicorrente3DSResponse) response).getHtmlFromApi(), selectedEnvironment, ParcelUtils.RicorrenzeCaller.API_CREA_NONCE_PAGA_RICO_3DS);
                                            } else {
                                                apiResponseCallback.onSuccess(response);
                                            }
                                        } else if (response instanceof ApiCreaNoncePrimoPagamento3DSResponse) {
                                            if ((((ApiCreaNoncePrimoPagamento3DSResponse) response).getHtmlFromApi() != null) && (!((ApiCreaNoncePrimoPagamento3DSResponse) response).getHtmlFromApi().equals(""))) {
                                                XPayLogger.logInfo("Start loading 3D secure page");
                                                startActivity3DSPrimiPagementi(context, ((ApiCreaNoncePrimoPagamento3DSResponse) response).getHtmlFromApi(), selectedEnvironment, ParcelUtils.PrimiPagamentiCaller.API_CREA_NONCE_PRIMO_PAGAMENTO_3DS);
                                            } else {
                                                apiResponseCallback.onSuccess(response);
                                            }
                                        } else {
                                            apiResponseCallback.onSuccess(response);

                                        }
                                    } else {
                                        // A server-side failure is passed on with the server's own
                                        // error, challenge and tds fields, not a locally built
                                        // error.
                                        apiResponseCallback.onError(new ApiErrorResponse(response.getResult(), response.getOperationId(), response.getTimeStamp(), response.getMac(), response.getError(), response.getChallenge(), response.getTds()));
                                    }
                                } else {
                                    // Reached when isMacValid returns false: a mismatch, or a
                                    // missing MAC whose error code is neither "50" nor "99".
                                    apiResponseCallback.onError(new ApiErrorResponse(response.getResult(), response.getOperationId(), response.getTimeStamp(), response.getMac(), new Error("MAC_ERROR", "Mac non valido!"), response.getChallenge(), response.getTds()));
                                }
                            } catch (MacException e) {
                                XPayLogger.logError("Error on MAC: " + e.getMessage());

                                apiResponseCallback.onError(new ApiErrorResponse(response.getResult(), response.getOperationId(), response.getTimeStamp(), response.getMac(), new Error("MAC_ERROR", e.getMessage()), response.getChallenge(), response.getTds()));
                            } catch (ResponseException e) {
                                XPayLogger.logError("Error on response: " + e.getMessage());

                                // ResponseException carries the server's error code and message
                                // (only "50" or "99" from isMacValid), so the caller still sees
                                // the original code.
                                apiResponseCallback.onError(new ApiErrorResponse(response.getResult(), response.getOperationId(), response.getTimeStamp(), response.getMac(), new Error(e.getCode(), e.getMessage()), response.getChallenge(), response.getTds()));

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Defaults used when nothing more specific matches: a reply with
                            // status 403 keeps "Generic error!" with code "403", and a failure
                            // with no network response that is not a timeout reports code "0".
                            String message = "Generic error!";
                            int statusCode = 0;

                            if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode == 500) {
                                    message = "Server error!";
                                } else if (error.networkResponse.statusCode == 400) {
                                    message = "Bad request";
                                } else if (error.networkResponse.statusCode == 401) {
                                    message = "Unauthorized";
                                } else if (error.networkResponse.statusCode == 404) {
                                    message = "Not found";
                                }

                                statusCode = error.networkResponse.statusCode;
                            } else if(error.getClass().equals(TimeoutError.class)) {
                                message = "Gateway timeout!";
                                statusCode = 504;
                            }

                            XPayLogger.logError("Error on response from: " + error.getMessage());

                            // HTTP-level failures carry only the error; no result, operation id or
                            // MAC is available since the body was not parsed.
                            apiResponseCallback.onError(new ApiErrorResponse(new Error(String.valueOf(statusCode), message)));

                        }
                    }, responseClazz) {
                        @Override
                        // do Headers
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            // The Android http.agent system property supplies the platform's
                            // default user agent string.
                            headers.put("User-agent", System.getProperty("http.agent"));
                            return headers;
                        }
                    };

                    // With a responseTimeOut of 30000, the request gets one 30-second attempt; the
                    // backoff multiplier has no effect because no retry is made.
                    baseRequest.setRetryPolicy(new DefaultRetryPolicy(responseTimeOut,
                            XPAY_MAX_RETRY,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    logRequest(baseRequest, finalBaseUrl + endPoint);

                    RequestQueue requestQueue = getRequestQueue(context);

                    requestQueue.add(baseRequest);
                } catch (MacException | AuthFailureError e) {
                    XPayLogger.logError("Error on MAC: " + e.getMessage());

                    apiResponseCallback.onError(new ApiErrorResponse(new Error("MAC_ERROR", e.getMessage())));
                }
            }
        }.run();
    }

    // Builds the headers by calling getHeaders on the request itself, so the log shows exactly the
    // overridden header map, each entry prefixed by a tab.
    private static void logRequest(BaseRequest baseRequest, String endPoint) throws AuthFailureError {
        StringBuilder headers = new StringBuilder();
        for(Object head : baseRequest.getHeaders().entrySet()) {
            headers.append("\t");
            headers.append(head);
        }
        XPayLogger.logInfo("Start sending request to " + endPoint + "\nHEADERS: " + headers + "\nREQUEST: " + baseRequest.getRequestBody());
    }

    // Returns true only after a non-empty MAC has been stored on the request; an encoding failure
    // is logged and yields false without throwing.
    private static <REQUEST extends ApiBaseRequest> boolean addMACToRequest(REQUEST request) throws MacException {
        try {
            String mac = XPay.macConfig.getParametricMAC(request);
            if(TextUtils.isEmpty(mac)) {
                // An empty MAC means macConfig produced none, which this message links to
                // initializing the SDK without a secret key.
                throw new MacException("XPaySDK is initialized without SECRET_KEY, please provide MAC via MacProvider interface");
            }
            request.setMac(mac);

            return true;
        } catch (UnsupportedEncodingException e) {
            XPayLogger.logError(e.getMessage());
        } catch (NullPointerException e) {
            if(XPay.macConfig == null) {
                throw new MacException("You need to initialize XPay with XPay(Context, SecretKey)");
            } else if(XPay.macConfig.getSecretKey() == null || XPay.macConfig.getSecretKey().equals("")) {
                throw new MacException("You need to set up the secret key");
            }
        }

        return false;
    }

    // Unlike isMacValid, this variant never skips the check: a missing configuration or secret key
    // always throws, and a null MAC in the response yields false rather than an exception.
    public static <RESPONSE extends ApiFrontOfficeBaseResponse> boolean isMacValidFrontOffice(RESPONSE response) throws MacException {
        try {

            if(XPay.macConfig == null) {
                throw new MacException("You need to initialize XPay with XPay(Context, SecretKey)");
            } else if(XPay.macConfig.getSecretKey() == null || XPay.macConfig.getSecretKey().equals("")) {
                throw new MacException("You need to set up the secret key");
            }



            String mac = XPay.macConfig.getParametricMAC(response);

            if(response.getMac() != null) {
                if (response.getMac().equals(mac)) {
                    return true;
                } else {
                    XPayLogger.logError("Invalid MAC.\nReceived MAC:" + response.getMac() + "\nCalculated MAC: " + mac);
                }
            }
        } catch (UnsupportedEncodingException e) {
            XPayLogger.logError(e.getMessage());
        }

        return false;
    }

    // Returns true without comparing anything when XPay was initialized without a secret key,
    // since no local MAC can be computed then.
    public static <RESPONSE extends ApiBaseResponse> boolean isMacValid(RESPONSE response) throws MacException, ResponseException {
        if(!XPay.isXPayInitializedWithSecretKey()) {
            XPayLogger.logInfo("XPay is initialized without SECRET_KEY, skip MAC response verify");
            return true;
        }

        try {

            if(XPay.macConfig == null) {
                throw new MacException("You need to initialize XPay with XPay(Context, SecretKey)");
            } else if(XPay.macConfig.getSecretKey() == null || XPay.macConfig.getSecretKey().equals("")) {
                throw new MacException("You need to set up the secret key");
            }

            // The expected MAC is recomputed locally from the response fields and compared with
            // the one the server sent as an exact string match.
            String mac = XPay.macConfig.getParametricMAC(response);

            // A null MAC or one made of a single space is treated as absent rather than compared.
            if(response.getMac() != null && !response.getMac().equals(" ")) {
                if (response.getMac().equals(mac)) {
                    return true;
                } else {
                    XPayLogger.logError("Invalid MAC.\nReceived MAC:" + response.getMac() + "\nCalculated MAC: " + mac);
                }
            } else {
                // With no MAC, error codes "50" and "99" are raised as a ResponseException so
                // doRequest reports the server's code; any other code falls through to false and
                // is reported as an invalid MAC.
                if (response.getError().getCode().equals("50") || response.getError().getCode().equals("99")) {
                    throw new ResponseException(response.getError().getCode(), response.getError().getMessage());
                }
            }
        } catch (UnsupportedEncodingException e) {
            XPayLogger.logError(e.getMessage());
        }

        return false;
    }


    // Uses a default Gson instance, so fields holding null are left out of the JSON body.
    private static <REQUEST extends ApiBaseRequest> String getJsonRequest(REQUEST request) {
        Gson gson = new GsonBuilder().create();

        return gson.toJson(request);
    }

    // FLAG_ACTIVITY_NEW_TASK lets this start the activity from a non-Activity context such as the
    // application context; the extra under "ActivityHP" tells Activity3DSecure which
    // hosted-payments flow to resume.
    private static void startActivity3DSHP(Context context, String htmlFromApi, EnvironmentUtils.Environment selectedEnvironment, ParcelUtils.HPCaller hpCaller) {

        Intent intent = new Intent(context, Activity3DSecure.class);
        intent.putExtra("html", htmlFromApi);
        intent.putExtra("SELECTED_ENVIRONMENT", selectedEnvironment);
        intent.putExtra("HP_CALLER", hpCaller);
        intent.putExtra("ActivityHP", HostedPayments.hostedPayments);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    // Same launch as startActivity3DSHP, but the caller enum still goes under the "HP_CALLER" key
    // and the flow object goes under "ActivityPrimiPagamenti", shared by the card-check and
    // first-payment 3DS responses.
    private static void startActivity3DSPrimiPagementi(Context context, String htmlFromApi, EnvironmentUtils.Environment selectedEnvironment, ParcelUtils.PrimiPagamentiCaller primiPagamentiCaller) {


        Intent intent = new Intent(context, Activity3DSecure.class);
        intent.putExtra("html", htmlFromApi);
        intent.putExtra("SELECTED_ENVIRONMENT", selectedEnvironment);
        intent.putExtra("HP_CALLER", primiPagamentiCaller);
        intent.putExtra("ActivityPrimiPagamenti", PrimiPagamentiRecurring.primiPagamentiRecurring);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    // Launch used only for the recurring-payment 3DS nonce; the flow object travels under
    // "ActivityRicorrenze" while the caller enum again uses the "HP_CALLER" key.
    private static void startActivity3DSRicorrenze(Context context, String htmlFromApi, EnvironmentUtils.Environment selectedEnvironment, ParcelUtils.RicorrenzeCaller ricorrenzeCaller) {

        Intent intent = new Intent(context, Activity3DSecure.class);
        intent.putExtra("html", htmlFromApi);
        intent.putExtra("SELECTED_ENVIRONMENT", selectedEnvironment);
        intent.putExtra("HP_CALLER", ricorrenzeCaller);
        intent.putExtra("ActivityRicorrenze", Ricorrenze.ricorrenze);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }
}
