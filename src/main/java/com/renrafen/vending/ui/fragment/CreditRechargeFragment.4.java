package com.renrafen.vending.ui.fragment;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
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
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentResponseData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentStatus;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiSituazioneOrdineRequest;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiPaymentResultRequest;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiSituazioneOrdineResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiPaymentResultResponse;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.MacException;
import it.evroza.xpay.XPay;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Class that represents a fragment to be used to recharge the credit of the user.
 */
public class CreditRechargeFragment extends TrackedFragment implements XPayErrorDialog.XPayErrorDialogListener, XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener, DropInListener {

    private TextView mUserCredit;
    private TextView mCurrencySymbol;
    private TextView mCurrentCreditTitle;

    private Map<String, BigDecimal> mLookUpCreditPackage;
    private List<String> mCodCreditPackage;

    /**
     * Position in mCodCreditPackage of the selected credit package. It starts at the first
     * package.
     */
    private int mIndexCreditPackage = 0;

    private TextView mSelectCreditText;
    private TextView mCreditPackage;
    private View mNextArrow;
    private View mBackArrow;
    private View mChoosePaymentMethod;

    private FrameLayout spinner;
    private boolean showSpinner;

    private XPay xPay;

    /**
     * True once a valid XPay response has been passed on to XPayManager for finalizing. It is
     * reset on every error or cancel.
     */
    private boolean checkXpayFinalize;
    private boolean mXpayDeviceRooted;

    /**
     * Timeout in seconds as a decimal string, kept between payment requests.
     */
    private String timeoutConverted;

    /**
     * Enables or disables the controls used to browse and pick a credit package.
     */
    public void handleEnableHeader(boolean isEnabled) {
        mSelectCreditText.setEnabled(isEnabled);
        mCreditPackage.setEnabled(isEnabled);
        mNextArrow.setEnabled(isEnabled);
        mBackArrow.setEnabled(isEnabled);
    }

    /**
     * Creates a Xpay payment request.
     * @param total total amount to be paid
     * @param orderNumber order number, also used when logging the payment status
     * @param currency currency of the payment
     * @param isRecurrent flag which is active for recurrent payment
     * @param brand indicates the payment method; SATISPAY brands are paid through the browser
     * @param timeOut payment timeout in minutes
     */
    private void paymentFirstPaymentRequest(BigDecimal total, String codeTrans, String orderNumber, String currency,
                                            boolean isRecurrent, String brand, Integer timeOut) {

        // On a rooted device no payment is started. MainPageActivity is told through the bus, and
        // CreditRechargeActivity closes its whole task.
        if(mXpayDeviceRooted) {
            Toast.makeText(requireActivity(), getString(R.string.validity_xpay_message), Toast.LENGTH_LONG).show();
            if(requireActivity() instanceof MainPageActivity) {
                BusManager.getInstance().post(new XpayDeviceRooted());
            }
            else if(requireActivity() instanceof CreditRechargeActivity) {
                requireActivity().finishAndRemoveTask();
            }
        } else {
            try {
                // Both the front-office and back-office clients are pointed at production before
                // every request.
                xPay.FrontOffice.setEnvironment(EnvironmentUtils.Environment.PROD);
                xPay.BackOffice.setEnvironment(EnvironmentUtils.Environment.PROD);
                if (timeOut != null) {
                    // The timeout arrives in minutes and XPay receives seconds as a string, so 5
                    // becomes "300". When timeOut is null the field is left unchanged, so the
                    // value from an earlier request (or null) is sent.
                    int minuteToS = timeOut * 60;
                    timeoutConverted = Integer.valueOf(minuteToS).toString();
                }
                // The request is built before any spinner or visibility change, so if building it
                // throws, the exception is caught at the end and the UI is left as it was.
                ApiFrontOfficeQPRequest apiFrontOfficeQPRequest = XPayManager.getInstance(getContext()).createApiFrontOfficeQPRequest(
                        codeTrans,
                        orderNumber,
                        null,
                        total,
                        true,
                        currency,
                        isRecurrent,
                        brand,
                        timeoutConverted);

                // Built once per payment. It drives the back-office order-status queries, and its
                // timestamp is reused in every paymentResult request.
                ApiSituazioneOrdineRequest apiSituazioneOrdineRequest = new ApiSituazioneOrdineRequest(codeTrans, orderNumber);

                // Calling contains requires a non-null brand. SATISPAY runs in the browser, so the
                // spinner stays up and the payment choice stays hidden until a callback puts them
                // back.
                if (brand.contains("SATISPAY")) {
                    handleLoadingAnimation(true);
                    showSpinner = true;
                    mChoosePaymentMethod.setVisibility(View.INVISIBLE);
                    // The paymentResult call below runs asynchronously and only logs or reports
                    // errors. Finalizing depends only on isValid() of this front-office response.
                    xPay.FrontOffice.pagaChrome(apiFrontOfficeQPRequest, new FrontOfficeCallbackQP() {
                        @Override
                        public void onConfirm(ApiFrontOfficeQPResponse apiFrontOfficeQPResponse) {
                            // Initialize a new instance of the request model class
                            ApiPaymentResultRequest request = new ApiPaymentResultRequest(
                                    apiFrontOfficeQPResponse.getAlias(),
                                    apiFrontOfficeQPResponse.getCodTrans(),
                                    apiSituazioneOrdineRequest.getTimeStamp(),
                                    apiFrontOfficeQPResponse.getMac());

                            // Ask for the payment result
                            xPay.HostedPayments.paymentResult(request, new ApiResponseCallback<ApiPaymentResultResponse>() {
                                @Override
                                public void onSuccess(final ApiPaymentResultResponse apiPaymentResultResponse) {


                                    Gson gson2 = new Gson();
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY_SATISPAY",
                                            gson2.toJson(apiPaymentResultResponse)));
                                }

                                @Override
                                public void onError(final ApiErrorResponse apiErrorResponse) {

                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY_SATISPAY",
                                            apiErrorResponse.getError().getMessage() != null ? apiErrorResponse.getError().getMessage() : ""));

                                    handleLoadingAnimation(false);
                                    showSpinner = false;
                                    mChoosePaymentMethod.setVisibility(View.VISIBLE);
                                    if (getFragmentManager() != null) {
                                        // The tag lookup keeps a single error dialog on screen.
                                        // That matters because both the paymentResult error and an
                                        // invalid response can each try to show one for the same
                                        // payment.
                                        if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                            String timeoutString = null;
                                            if (timeOut != null) {
                                                timeoutString = timeOut.toString();
                                            }
                                            it.evroza.xpay.Models.Error error = apiErrorResponse.getError();
                                            // The dialog gets the timeout in the minutes that were
                                            // passed in, not the seconds string sent to XPay.
                                            XPayErrorDialog.getInstance(CreditRechargeFragment.this, error != null ? error.getCode() : "", timeoutString).show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                                        }
                                    }
                                    else {
                                        // There is no fragment manager to host the XPay dialog, so
                                        // a generic full-screen alert is shown from the activity.
                                        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.Fullscreen(R.string.generic_something_went_wrong_error,
                                                R.string.generic_temporary_error_retry,
                                                R.string.generic_close,
                                                null, null, null), "");
                                    }
                                }
                            });

                            // Both XPay callbacks can arrive after the fragment is detached, so
                            // the views and the finalize call are touched only while it is still
                            // added.
                            if (isAdded()) {
                                // The payment is considered valid only if all the parameters are correct
                                if (apiFrontOfficeQPResponse.isValid()) {
                                    long innerCreditPackage = apiFrontOfficeQPResponse.getAmount();

                                    // Update the UI
                                    checkXpayFinalize = true;
                                    showSpinner = false;
                                    handleLoadingAnimation(false);
                                    mChoosePaymentMethod.setVisibility(View.VISIBLE);
                                    // The SATISPAY flow finalizes through its own method. The card
                                    // flow below uses finalizePayment with the same amount,
                                    // codTrans and brand.
                                    XPayManager.getInstance(SmartVendingApplication.appContext).finalizePaymentForSatispay(innerCreditPackage, apiFrontOfficeQPResponse.getCodTrans(), apiFrontOfficeQPResponse.getBrand());

                                } else {
                                    showSpinner = false;
                                    handleLoadingAnimation(false);
                                    mChoosePaymentMethod.setVisibility(View.VISIBLE);
                                    checkXpayFinalize = false;
                                    String minuteToSecondString = null;
                                    if (timeOut != null) {
                                        minuteToSecondString = timeOut.toString();
                                    }
                                    if (getFragmentManager() != null) {
                                        if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                            it.evroza.xpay.Models.Error error = apiFrontOfficeQPResponse.getError();
                                            XPayErrorDialog.getInstance(CreditRechargeFragment.this, error != null ? error.getCode() : "", minuteToSecondString).show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                                        }
                                    }
                                    else {
                                        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.Fullscreen(R.string.generic_something_went_wrong_error,
                                                R.string.generic_temporary_error_retry,
                                                R.string.generic_close,
                                                null, null, null), "");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(ApiErrorResponse apiErrorResponse) {
                            // No front-office response exists on this path, so alias, codTrans and
                            // MAC are taken from the order-status request.
                            ApiPaymentResultRequest requestError = new ApiPaymentResultRequest(
                                    apiSituazioneOrdineRequest.getAlias(),
                                    apiSituazioneOrdineRequest.getCodTrans(),
                                    apiSituazioneOrdineRequest.getTimeStamp(),
                                    apiSituazioneOrdineRequest.getMac());


                            // Ask for the payment result
                            xPay.HostedPayments.paymentResult(requestError, new ApiResponseCallback<ApiPaymentResultResponse>() {
                                @Override
                                public void onSuccess(final ApiPaymentResultResponse apiPaymentResultResponse) {
                                    Gson gson2 = new Gson();
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY_SATISPAY",
                                            gson2.toJson(apiPaymentResultResponse)));

                                    // When the result query succeeds after a front-office error,
                                    // the UI is only reset and no error dialog is shown.
                                    checkXpayFinalize = false;
                                    showSpinner = false;
                                    handleLoadingAnimation(false);
                                    mChoosePaymentMethod.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(final ApiErrorResponse apiErrorResponse) {

                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY_SATISPAY",
                                            apiErrorResponse.getError().getMessage() != null ? apiErrorResponse.getError().getMessage() : ""));

                                    checkXpayFinalize = false;
                                    showSpinner = false;
                                    handleLoadingAnimation(false);
                                    if (getFragmentManager() != null) {
                                        if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                            String timeoutString = null;
                                            if (timeOut != null) {
                                                timeoutString = timeOut.toString();
                                            }
                                            it.evroza.xpay.Models.Error error = apiErrorResponse.getError();
                                            XPayErrorDialog.getInstance(CreditRechargeFragment.this, error != null ? error.getCode() : "", timeoutString).show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                                        }
                                    }
                                    else {
                                        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.Fullscreen(R.string.generic_something_went_wrong_error,
                                                R.string.generic_temporary_error_retry,
                                                R.string.generic_close,
                                                null, null, null), "");
                                    }
                                }
                            });

                        }

                        @Override
                        public void onCancel(ApiFrontOfficeQPResponse apiFrontOfficeQPResponse) {
                            ApiPaymentResultRequest requestCancel = new ApiPaymentResultRequest(
                                    apiFrontOfficeQPResponse.getAlias(),
                                    apiFrontOfficeQPResponse.getCodTrans(),
                                    apiSituazioneOrdineRequest.getTimeStamp(),
                                    apiFrontOfficeQPResponse.getMac());

                            xPay.HostedPayments.paymentResult(requestCancel, new ApiResponseCallback<ApiPaymentResultResponse>() {
                                @Override
                                public void onSuccess(final ApiPaymentResultResponse apiPaymentResultResponse) {

                                    Gson gson2 = new Gson();
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY_SATISPAY",
                                            gson2.toJson(apiPaymentResultResponse)));

                                    checkXpayFinalize = false;
                                    showSpinner = false;
                                    handleLoadingAnimation(false);
                                    mChoosePaymentMethod.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(final ApiErrorResponse apiErrorResponse) {
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY_SATISPAY",
                                            apiErrorResponse.getError().getMessage() != null ? apiErrorResponse.getError().getMessage() : ""));

                                    checkXpayFinalize = false;
                                    showSpinner = false;
                                    handleLoadingAnimation(false);
                                    mChoosePaymentMethod.setVisibility(View.VISIBLE);

                                }
                            });
                        }
                    });
                }
                else {
                    xPay.FrontOffice.paga(apiFrontOfficeQPRequest, false, new FrontOfficeCallbackQP() {
                        @Override
                        public void onError(ApiErrorResponse apiErrorResponse) {

                            // The order-status query here is used only to log the order state. It
                            // has no effect on the dialog shown below.
                            xPay.BackOffice.situazioneOrdine(apiSituazioneOrdineRequest, new ApiResponseCallback<ApiSituazioneOrdineResponse>() {
                                @Override
                                public void onSuccess(final ApiSituazioneOrdineResponse apiSituazioneOrdineResponse) {

                                    Gson gson2 = new Gson();
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY",
                                            gson2.toJson(apiSituazioneOrdineResponse)));
                                }

                                @Override
                                public void onError(final ApiErrorResponse orderErrorResponse) {
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY",
                                            orderErrorResponse.getError().getMessage() != null ? orderErrorResponse.getError().getMessage() : ""));
                                }
                            });
                            // Logging is guarded so that a failure to serialize the error response
                            // cannot stop the error dialog from being shown.
                            try {
                                Gson gson = new Gson();
                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, new OnlinePaymentResponseData(orderNumber, gson.toJson(apiErrorResponse), "XPAY"));
                            } catch (Exception e) {
                                CrashlyticsManager.INSTANCE.reportException(e);
                            }

                            checkXpayFinalize = false;

                            if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                String minuteToSecondStr = null;
                                if (timeOut != null) {
                                    minuteToSecondStr = timeOut.toString();
                                }
                                it.evroza.xpay.Models.Error error = apiErrorResponse.getError();
                                XPayErrorDialog.getInstance(CreditRechargeFragment.this, error != null ? error.getCode() : "", minuteToSecondStr).show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                            }
                        }

                        @Override
                        public void onConfirm(ApiFrontOfficeQPResponse apiFrontOfficeQPResponse) {

                            // This order-status query only logs. Whether the top-up is finalized
                            // is decided by the front-office response alone.
                            xPay.BackOffice.situazioneOrdine(apiSituazioneOrdineRequest, new ApiResponseCallback<ApiSituazioneOrdineResponse>() {
                                @Override
                                public void onSuccess(final ApiSituazioneOrdineResponse apiSituazioneOrdineResponse) {

                                    Gson gson2 = new Gson();
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY",
                                            gson2.toJson(apiSituazioneOrdineResponse)));

                                }

                                @Override
                                public void onError(final ApiErrorResponse apiErrorResponse) {
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY",
                                            apiErrorResponse.getError().getMessage() != null ? apiErrorResponse.getError().getMessage() : ""));

                                }
                            });

                            if (isAdded()) {
                                // The payment is considered valid only if all the parameters are correct
                                if (apiFrontOfficeQPResponse.isValid()) {
                                    long innerCreditPackage = apiFrontOfficeQPResponse.getAmount();
                                    checkXpayFinalize = true;
                                    XPayManager.getInstance(SmartVendingApplication.appContext).finalizePayment(innerCreditPackage, apiFrontOfficeQPResponse.getCodTrans(), apiFrontOfficeQPResponse.getBrand());
                                } else {
                                    checkXpayFinalize = false;
                                    if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                        String minuteToSecondString = null;
                                        if (timeOut != null) {
                                            minuteToSecondString = timeOut.toString();
                                        }
                                        apiFrontOfficeQPResponse.getError();
                                        // This error code comes from the "codiceEsito" extra
                                        // parameter, not from getError(), and it is null when that
                                        // key is absent.
                                        XPayErrorDialog.getInstance(CreditRechargeFragment.this, (String) apiFrontOfficeQPResponse.getExtraParameters().get("codiceEsito"), minuteToSecondString).show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                                    }
                                }
                            }
                        }


                        @Override
                        public void onCancel(ApiFrontOfficeQPResponse apiFrontOfficeQPResponse) {

                            xPay.BackOffice.situazioneOrdine(apiSituazioneOrdineRequest, new ApiResponseCallback<ApiSituazioneOrdineResponse>() {
                                @Override
                                public void onSuccess(final ApiSituazioneOrdineResponse apiSituazioneOrdineResponse) {

                                    Gson gson2 = new Gson();
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY",
                                            gson2.toJson(apiSituazioneOrdineResponse)));

                                }

                                @Override
                                public void onError(final ApiErrorResponse apiErrorResponse) {
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY",
                                            apiErrorResponse.getError().getMessage() != null ? apiErrorResponse.getError().getMessage() : ""));

                                }
                            });

                            // A cancel in the card flow only clears the finalize flag and logs the
                            // order status. No dialog or message is shown.
                            checkXpayFinalize = false;
                        }
                    });
                }
            } catch (UnsupportedEncodingException | MacException e) {
                // Show the exception cause
                e.printStackTrace();
            }
        }
    }


    /**
     * Passing true hides the payment-method view (GONE) and passing false shows it, the opposite
     * of what the parameter name suggests.
     */
    public void handlePaymentWizardTextVisibility(boolean visibility) {
        if (visibility) {
            mChoosePaymentMethod.setVisibility(View.GONE);
        }
        else {
            mChoosePaymentMethod.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the current credit amount, its currency symbol and its title together.
     */
    private void handleCurrentCreditVisibility(boolean visibility) {
        if (visibility) {
            mUserCredit.setVisibility(View.VISIBLE);
            mCurrencySymbol.setVisibility(View.VISIBLE);
            mCurrentCreditTitle.setVisibility(View.VISIBLE);
        } else {
            mUserCredit.setVisibility(View.GONE);
            mCurrencySymbol.setVisibility(View.GONE);
            mCurrentCreditTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden uses GONE, so the spinner also gives up its layout space.
     */
    private void handleLoadingAnimation(boolean visibility) {
        if (visibility) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the payment-method choice and the loading spinner.
     */
    public void hideAllViews() {
        mChoosePaymentMethod.setVisibility(View.GONE);
        handleLoadingAnimation(false);
    }

    /**
     * Looks up the amount for the package at the current index. It throws when the code list is
     * empty, and it returns null when the code has no entry in the lookup map.
     */
    public BigDecimal getCreditSelected() {
        String codPackage = mCodCreditPackage.get(mIndexCreditPackage);
        return mLookUpCreditPackage.get(codPackage);
    }

    public void handlePaymentSuccessAnimation(boolean visibility) {
        ((CreditRechargeActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Shown after a successful top-up, with the action bar's up navigation switched off
        // beforehand.
        AlertDialogManager.INSTANCE.showFullScreenCheckDialog(requireActivity(),
                R.string.ok_recharge,
                getString(R.string.wallet_credit_updated),
                R.string.generic_close,
                () -> {
                    // Touch input is turned back on before the screen is left. A standalone
                    // recharge activity returns RESULT_OK and finishes, while the main page
                    // switches to its home tab.
                    ViewUtil.enableDisableTouchInView(getActivity(), true);
                    if (getActivity() instanceof CreditRechargeActivity) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else if(getActivity() instanceof MainPageActivity) {
                        ((MainPageActivity) getActivity()).moveToHomeTab();
                    }
                    // The callback is a Kotlin function type, so it must return Unit.
                    return Unit.INSTANCE;
                }, null, null);
    }

    public void setCreditPreset(int value) {
        Collection<BigDecimal> collection= mLookUpCreditPackage.values();
        ArrayList<BigDecimal> listCredits = new ArrayList<>(collection);
        Collections.sort(listCredits);
        // The index is found among the package amounts sorted ascending but is then used on
        // mCodCreditPackage, so the codes are expected in that same order. indexOf relies on
        // BigDecimal.equals, which compares scale, so a stored 10.00 does not match new
        // BigDecimal(10). With amounts {5, 10, 20} a value of 10 selects index 1, and 15 falls
        // back to 0.
        mIndexCreditPackage = listCredits.indexOf(new BigDecimal(value)) == -1 ? 0 : listCredits.indexOf(new BigDecimal(value));
        // The displayed package is redrawn to match the new index.
        refreshUICreditPackage();
    }

}
