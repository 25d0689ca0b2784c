package com.renrafen.vending.ui.fragment;

import android.widget.Toast;

import com.braintreepayments.api.DropInListener;
import com.google.gson.Gson;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.XpayDeviceRooted;
import com.renrafen.vending.manager.payments.XPayManager;
import com.renrafen.vending.ui.activity.CreditRechargeActivity;
import com.renrafen.vending.ui.activity.MainPageActivity;
import com.renrafen.vending.ui.widget.dialogs.ConfirmOneClickDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentResponseData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentStatus;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiSituazioneOrdineRequest;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiSituazioneOrdineResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.MacException;
import it.evroza.xpay.XPay;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class CreditRechargeFragment extends TrackedFragment
        implements XPayErrorDialog.XPayErrorDialogListener,
        XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener,
         DropInListener {

    public static final String TAG;

    private XPay xPay;
    private boolean checkXpayFinalize, mXpayDeviceRooted, mFirstPayment;
    private String mNamePaymentMethod;

    private String timeoutConverted;

    private void paymentRequest(BigDecimal amount, String merchantCode, String orderNumber, String contractNum, String description, boolean recurringPayment, String codiceRicorrente, Integer timeout) {

                if (!mXpayDeviceRooted) {
                    try {
                        // All three XPay sections are switched to the production environment
                        // before any request is built, so the front-office payment and the
                        // order-status queries go to the same environment.
                        xPay.FrontOffice.setEnvironment(EnvironmentUtils.Environment.PROD);
                        xPay.Ricorrenze.setEnvironment(EnvironmentUtils.Environment.PROD);
                        xPay.BackOffice.setEnvironment(EnvironmentUtils.Environment.PROD);

                        // A PayPal payment that is not the first one skips the XPay front office
                        // and goes through the one-click confirmation dialog instead. The method
                        // returns here, so no timeout conversion, request or callbacks happen on
                        // this path.
                        if (!mFirstPayment && mNamePaymentMethod.equals(XPayManager.getInstance(getContext()).PAYPAL)) {
                            // The dialog receives the amount as an int in hundredths, computed
                            // from the whole-unit part of the BigDecimal.
                            ConfirmOneClickDialog dialog = ConfirmOneClickDialog.newInstance(merchantCode, contractNum, orderNumber, (int) amount.intValue() * 100, description, recurringPayment, codiceRicorrente);
                            dialog.show(getFragmentManager(), ConfirmOneClickDialog.TAG);
                            return;
                        }


                        // timeout is given in minutes, the request expects seconds
                        if(timeout != null){
                            // For example, a timeout of 5 minutes becomes the string "300".
                            timeoutConverted = Integer.valueOf(timeout*60).toString();
                        }

                        ApiFrontOfficeQPRequest params = XPayManager.getInstance(getContext()).createApiFrontOfficeQPRequest(merchantCode, orderNumber, contractNum, amount, mFirstPayment, description, recurringPayment, codiceRicorrente, timeoutConverted);

                        // One order-status request, keyed by merchant code and order number, is
                        // shared by the confirm, error and cancel callbacks.
                        ApiSituazioneOrdineRequest apiBackOfficeQPRequest = new ApiSituazioneOrdineRequest(merchantCode, orderNumber);
                        xPay.FrontOffice.paga(params, false, new FrontOfficeCallbackQP() {
                            @Override
                            public void onConfirm(ApiFrontOfficeQPResponse apiFrontOfficeQPResponse) {
                                // The order status is queried on every outcome: confirm, error and
                                // cancel. Its result is only logged and never changes the UI or
                                // the finalize flag.
                                xPay.BackOffice.situazioneOrdine(apiBackOfficeQPRequest, new ApiResponseCallback<ApiSituazioneOrdineResponse>() {
                                    @Override
                                    public void onSuccess(ApiSituazioneOrdineResponse situazioneResponse) {
                                        Gson gson = new Gson();
                                        OnlinePaymentStatus onlinePaymentStatus = new OnlinePaymentStatus(orderNumber, "XPAY", gson.toJson(situazioneResponse));
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, onlinePaymentStatus);
                                    }

                                    @Override
                                    public void onError(ApiErrorResponse situazioneError) {
                                        Gson gson = new Gson();
                                        // A null error message is logged as an empty string, so
                                        // the status event always carries a non-null text.
                                        OnlinePaymentStatus onlinePaymentStatus = new OnlinePaymentStatus(orderNumber, "XPAY", (situazioneError.getError().getMessage() != null ? situazioneError.getError().getMessage() : ""));
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, onlinePaymentStatus);
                                    }
                                });

                                Gson xPayGson = new Gson();
                                // Confirm and cancel responses are converted through FormatUtil
                                // before serialization. The error callback serializes its response
                                // as is.
                                OnlinePaymentResponseData onlinePaymentResponseData = new OnlinePaymentResponseData(orderNumber, xPayGson.toJson(FormatUtil.convertIntoXPayFrontOfficeResponse(apiFrontOfficeQPResponse)), "XPAY");
                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, onlinePaymentResponseData);

                                // The callback can arrive after the fragment has been detached.
                                // Without this guard, requireActivity() and the fragment manager
                                // calls below would fail.
                                if (isAdded()) {
                                    if (apiFrontOfficeQPResponse.isValid()) {
                                        long importo = apiFrontOfficeQPResponse.getAmount();
                                        // The finalize flag is true only after a valid confirm.
                                        // The invalid, error and cancel paths all reset it to
                                        // false.
                                        checkXpayFinalize=true;
                                        String transactionCode = apiFrontOfficeQPResponse.getCodTrans();
                                        String brand = apiFrontOfficeQPResponse.getBrand();

                                        // Brand is passed twice. The singleton is taken with the
                                        // application context, while the activity is still
                                        // required for finalization.
                                        XPayManager.getInstance(SmartVendingApplication.appContext).finalizePayment(importo, transactionCode, brand, contractNum, brand, XPayManager.getInstance(SmartVendingApplication.appContext).getPaymentMethodsIdentifierFromXpay(apiFrontOfficeQPResponse), requireActivity());

                                    } else {
                                        checkXpayFinalize=false;
                                        String timeoutString = timeout != null ?  timeout.toString() : null;
                                        // The tag lookup keeps repeated or overlapping callbacks
                                        // from stacking more than one error dialog.
                                        if(getFragmentManager() != null && getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                            // The dialog receives the result code from the
                                            // response's extra parameters and the original timeout
                                            // in minutes, not the converted seconds.
                                            XPayErrorDialog xPayErrorDialog = XPayErrorDialog.getInstance(CreditRechargeFragment.this, (String) apiFrontOfficeQPResponse.getExtraParameters().get("codiceEsito"), timeoutString);
                                            xPayErrorDialog.show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                                        }
                                      }

                                }
                            }

                            @Override
                            public void onError(ApiErrorResponse apiFrontOfficeQPResponse) {

                                xPay.BackOffice.situazioneOrdine(apiBackOfficeQPRequest, new ApiResponseCallback<ApiSituazioneOrdineResponse>() {
                                    @Override
                                    public void onSuccess(ApiSituazioneOrdineResponse situazioneResponse) {
                                        Gson gson = new Gson();
                                        OnlinePaymentStatus onlinePaymentStatus = new OnlinePaymentStatus(orderNumber, "XPAY", gson.toJson(situazioneResponse));
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, onlinePaymentStatus);
                                    }

                                    @Override
                                    public void onError(ApiErrorResponse situazioneError) {
                                        Gson gson = new Gson();
                                        OnlinePaymentStatus onlinePaymentStatus = new OnlinePaymentStatus(orderNumber, "XPAY", (situazioneError.getError().getMessage() != null ? situazioneError.getError().getMessage() : ""));
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, onlinePaymentStatus);
                                    }
                                });

                                // Serializing the raw error response is wrapped in a try block. If
                                // it fails, the exception is only reported and the error dialog is
                                // still shown.
                                try {
                                    Gson xPayGson = new Gson();
                                    OnlinePaymentResponseData onlinePaymentResponseData = new OnlinePaymentResponseData(orderNumber, xPayGson.toJson(apiFrontOfficeQPResponse), "XPAY");
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, onlinePaymentResponseData);
                                } catch (Exception e) {
                                    CrashlyticsManager.INSTANCE.reportException(e);
                                }

                                checkXpayFinalize=false;
                                if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                    // On a transport or API error the dialog gets neither a result
                                    // code nor a timeout.
                                    XPayErrorDialog xPayErrorDialog = XPayErrorDialog.getInstance(CreditRechargeFragment.this, null, null);
                                    xPayErrorDialog.show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                                }

                            }

                            @Override
                            public void onCancel(ApiFrontOfficeQPResponse response) {
                                xPay.BackOffice.situazioneOrdine(apiBackOfficeQPRequest, new ApiResponseCallback<ApiSituazioneOrdineResponse>() {
                                    @Override
                                    public void onSuccess(ApiSituazioneOrdineResponse situazioneResponse) {
                                        Gson gson = new Gson();
                                        OnlinePaymentStatus onlinePaymentStatus = new OnlinePaymentStatus(orderNumber, "XPAY", gson.toJson(situazioneResponse));
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, onlinePaymentStatus);
                                    }

                                    @Override
                                    public void onError(ApiErrorResponse situazioneError) {
                                        Gson gson = new Gson();
                                        OnlinePaymentStatus onlinePaymentStatus = new OnlinePaymentStatus(orderNumber, "XPAY", (situazioneError.getError().getMessage() != null ? situazioneError.getError().getMessage() : ""));
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, onlinePaymentStatus);
                                    }
                                });

                                Gson xPayGson = new Gson();
                                OnlinePaymentResponseData onlinePaymentResponseData = new OnlinePaymentResponseData(orderNumber, xPayGson.toJson(FormatUtil.convertIntoXPayFrontOfficeResponse(response)), "XPAY");
                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, onlinePaymentResponseData);


                                // Cancel shows no dialog. It only logs and clears the finalize
                                // flag.
                                checkXpayFinalize=false;
                            }
                        });

                    } catch (UnsupportedEncodingException e) {
                        // Encoding and MAC failures are only printed. No dialog is shown and the
                        // finalize flag keeps its previous value.
                        e.printStackTrace();
                    } catch (final MacException e) {
                        e.printStackTrace();
                    }

                } else {

            // On a rooted device no payment is attempted. A MainPageActivity host receives a bus
            // event, and a CreditRechargeActivity host is finished together with its task. Any
            // other host only shows the toast.
            Toast.makeText(requireActivity(), getString(R.string.validity_xpay_message), Toast.LENGTH_LONG).show();
            if(requireActivity() instanceof MainPageActivity)
                BusManager.getInstance().post(new XpayDeviceRooted());
            else if(requireActivity() instanceof CreditRechargeActivity)
                requireActivity().finishAndRemoveTask();

        }
    }
}
