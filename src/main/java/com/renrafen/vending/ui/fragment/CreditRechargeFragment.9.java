package com.renrafen.vending.ui.fragment;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;
import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInListener;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.ThreeDSecureRequest;
import com.google.gson.Gson;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.event.CloudpaymentsUIReset;
import com.renrafen.vending.manager.eventbus.event.GenericRechargeErrorEvent;
import com.renrafen.vending.manager.eventbus.event.GetXPayMethod;
import com.renrafen.vending.manager.eventbus.event.InitPaymentClient;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalCancelEvent;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalConfirmEvent;
import com.renrafen.vending.manager.eventbus.event.PenPaymentErrorAlert;
import com.renrafen.vending.manager.eventbus.event.ResetCreditPackageChoosen;
import com.renrafen.vending.manager.eventbus.event.SetTextMessageInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowCloudpaymentsErrorRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowPaymentErrorRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowXPayHTTPErrorInCreditRechargeFragment;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestSuccess;
import com.renrafen.vending.manager.payments.BraintreeManager;
import com.renrafen.vending.manager.payments.RBKMoneyManager;
import com.renrafen.vending.manager.payments.XPayManager;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.automatic_reports.AutomaticReportsActivity;
import com.renrafen.vending.ui.eden_red.EdenRedUtil;
import com.renrafen.vending.ui.eden_red.EdenredActivity;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.MaxVmCreditExeeded;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentBeginData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentResponseData;
import com.renrafen.vending.util.logger.logdatamodel.RBKMoneyBeginData;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.Ricorrenze.ApiPagamentoRicorrenteRequest;
import it.evroza.xpay.Models.WebApi.Responses.Ricorrenze.ApiPagamentoRicorrenteResponse;
import it.evroza.xpay.XPay;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Credit recharge screen. It reacts to Otto bus events from several payment providers, checks the
 * wallet's max credit before any payment starts, and restores the idle UI after errors and
 * cancels.
 */
public class CreditRechargeFragment extends TrackedFragment implements XPayErrorDialog.XPayErrorDialogListener, XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener, DropInListener {

    public static final String TAG = CreditRechargeFragment.class.getSimpleName();

    private int mAmount;
    private Map<String, BigDecimal> mLookUpCreditPackage;
    private List<String> mCodCreditPackage;
    private TextView mBraintreeText;
    private int mIndexCreditPackage = 0;
    /**
     * checkXpayInit and checkXpayFinalize track XPay progress. Both are cleared when an RBK Money
     * flow starts.
     */
    private boolean checkXpayInit, checkXpayFinalize;
    private boolean refreshUiMutex = false;
    private DropInClient dropInClient;
    public DropInRequest dropInRequest;
    private XPay xPay;

    @Subscribe
    public void onPenPaymentErrorAlert(PenPaymentErrorAlert e) {
        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.AnimatedWithMessage(R.string.notice_dialog_title, e.getMessage(), R.raw.alert_dark, R.string.generic_got_it_button, () -> {
            return Unit.INSTANCE;
        }, null, null,null, null), null);
    }

    private Float satispayAmountForLog;

    @Subscribe
    public void onShowXPayHTTPErrorInCreditRechargeFragment(ShowXPayHTTPErrorInCreditRechargeFragment error) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        mBraintreeText.setText(getString(R.string.init_payment));
        // The report screen opens only while the XPay rejection dialog is not showing, so the user
        // never gets both at once.
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("XPAY_PAYMENT_REJECTED") == null) {
            Intent intent = new Intent(requireActivity(), AutomaticReportsActivity.class);
            intent.putExtra("REPORT_TYPE", getString(R.string.online_recharge_issue_title));
            intent.putExtra("FINALIZE_FAILED", true);
            startActivity(intent);
        }
    }

    @Subscribe
    public void onShowPaymentErrorRechargeFragment(ShowPaymentErrorRechargeFragment event) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        // enable user interaction again
        ViewUtil.enableDisableTouchInView(requireActivity(), true);
        mBraintreeText.setText(getString(R.string.init_payment));
        // This handler and the Cloudpayments error handler share the "PAYMENT_NOT_ENABLE" tag, so
        // only one of their dialogs can be shown at a time.
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
            ErrorDialog.newInstance(getString(R.string.braintree_payment_not_enabled), getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
        }
    }

    @Subscribe
    public void onShowCloudpaymentsErrorRechargeFragment(ShowCloudpaymentsErrorRechargeFragment event) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        // Touch is re-enabled here too. Without it the screen would stay locked after a
        // Cloudpayments error.
        ViewUtil.enableDisableTouchInView(requireActivity(), true);
        mBraintreeText.setText(getString(R.string.init_payment));
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
            ErrorDialog.newInstance(event.message, getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
        }
    }

    /**
     * Resets the screen and the package without showing any dialog.
     */
    @Subscribe
    public void onCloudpaymentsUIReset(CloudpaymentsUIReset event) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        resetCreditPackage();
    }

    @Subscribe
    public void onInitPaymentClient(InitPaymentClient event) {
        // The package UI is refreshed before the limit check, whatever the outcome.
        refreshUICreditPackage();
        // An empty service name only refreshes the package UI and never opens Realm.
        if (!event.paymentService.isEmpty()) {
            // Realm is closed when this block ends, so every wallet value must be read inside it.
            try (Realm realm = Realm.getDefaultInstance()) {
                // step 1: get current wallet and its max credit
                BigDecimal walletMaxVmCreditPagoPa = null;
                WalletRealmEntity realmWallet = UserWalletDAO.getCurrentWallet(realm);
                // A max of -1 on the PagoPa limit means it is not set, so the wallet's general max
                // credit is used instead. With no current wallet the limit stays null, and the
                // checks below skip every payment and every dialog.
                if ((realmWallet != null) && (realmWallet.getWalletMaxVmCreditPagoPa().compareTo(new BigDecimal(-1)) != 0)) {
                    walletMaxVmCreditPagoPa = realmWallet.getWalletMaxVmCreditPagoPa();
                } else if (realmWallet != null) {
                    walletMaxVmCreditPagoPa = realmWallet.getWalletMaxVmCredit();
                }

                // step 2: check the max credit limit (-1 means no limit)
                if ((realmWallet != null) && ((walletMaxVmCreditPagoPa.compareTo(new BigDecimal(-1)) == 0) ||
                        ((event.creditSelected.add(realmWallet.getWalletCredit()).compareTo(walletMaxVmCreditPagoPa) <= 0))
                )) {
                    // continue with payment service
                    switch (event.paymentService) {
                        // The payment may start only if the limit is -1 (no limit) or current
                        // credit plus the selected package stays within it. For example, 3.50
                        // credit plus a 5.00 package gives 8.50, which passes a limit of 10 but
                        // fails a limit of 8. There is no default case, so an unknown service name
                        // does nothing beyond the UI refresh above.
                        case "XPAY":
                            getXPayPaymentMethods(event.creditSelected);
                            break;

                        case "FONDY":
                            initFondyClient(event.creditSelected, realmWallet.getWalletCurrencyCode(), realmWallet.getWalletRechargeServiceWorksWithNotification());
                            break;

                        case "CLOUD_PAYMENTS":
                            getCloudpaymentsPaymentMethods(event.creditSelected);
                            break;

                        case "WORDLINE":
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_BEGIN,  new OnlinePaymentBeginData(realmWallet.getWalletBrand(), realmWallet.getWalletCredit().floatValue(), event.creditSelected.floatValue(), "", "WORDLINE"));
                            getWordlinePaymentMethods(event.creditSelected);
                            break;

                        case "EASYTRANSAC":
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_BEGIN,  new OnlinePaymentBeginData(realmWallet.getWalletBrand(), realmWallet.getWalletCredit().floatValue(), event.creditSelected.floatValue(), "", "EASYTRANSAC"));
                            getEasytransacPaymentMethods(event.creditSelected);
                            break;

                        case "RBK_MONEY":
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RBK_MONEY_BEGIN, new RBKMoneyBeginData(realmWallet.getWalletBrand(), realmWallet.getWalletCredit().floatValue(), event.creditSelected.floatValue()));
                            initRBKMoneyClient(event.creditSelected, realmWallet.getWalletCurrencyCode(), realmWallet.getWalletRechargeServiceWorksWithNotification());
                            break;

                        case "BRAINTREE":
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_BEGIN, new OnlinePaymentBeginData(realmWallet.getWalletBrand(), realmWallet.getWalletCredit().floatValue(), event.creditSelected.floatValue(), "", "BRAINTREE"));
                            initBraintreeClient(event.creditSelected);
                            break;
                    }
                } else {
                    // The tag check keeps repeated selections from stacking several max-credit
                    // dialogs.
                    if ((realmWallet != null) && (getFragmentManager() != null) && (getFragmentManager().findFragmentByTag("MAX_CREDIT_ACCEPTED") == null)) {
                        // Current credit is rounded half-up to two decimals only for the log
                        // record, e.g. 3.456 becomes 3.46.
                        BigDecimal currentCredit = realmWallet.getWalletCredit().setScale(2, RoundingMode.HALF_UP);
                        // add event to log
                        EventsLog.INSTANCE.getSessionEvents().add(EventsLog.INSTANCE.eventModelSessionAdapter(LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED.toString(), new MaxVmCreditExeeded(currentCredit.floatValue(), event.creditSelected.floatValue(), walletMaxVmCreditPagoPa.floatValue())));
                        CompositeDisposable subscriptions = new CompositeDisposable();
                        if (NetworkConnectionMonitor.Network.isConnected()) {
                            // Copied into an effectively final local so the error lambda below can
                            // capture it.
                            BigDecimal finalWalletMaxVmCreditPagoPa = walletMaxVmCreditPagoPa;
                            // The whole session event list is sent, including the record just
                            // added. It is cleared only on success. On failure the same record is
                            // also written to the local log.
                            subscriptions.add(SmartVendingClient.INSTANCE.sendLogEvents(SmartVendingApplication.appContext, EventsLog.INSTANCE.getSessionEvents(), false)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .doOnSubscribe(disposable -> {
                                    })
                                    .subscribe(() -> {
                                                // remove all events in session
                                                EventsLog.INSTANCE.getSessionEvents().clear();
                                            },
                                            throwable -> {
                                                // sending failed: log the event locally
                                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED, new MaxVmCreditExeeded(currentCredit.floatValue(), event.creditSelected.floatValue(), finalWalletMaxVmCreditPagoPa.floatValue()));
                                            }));
                        } else {
                            // When offline, the record goes to the local log and also stays in the
                            // session list.
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED, new MaxVmCreditExeeded(currentCredit.floatValue(), event.creditSelected.floatValue(), walletMaxVmCreditPagoPa.floatValue()));
                        }

                        // show error message
                        ErrorDialog.newInstance(String.format(getString(R.string.max_credit_accepted_message), WidgetUtil.formatCurrency(walletMaxVmCreditPagoPa, realmWallet.getWalletCurrencyCode(), realmWallet.getWalletDecimalPlaces(), false)) , getString(R.string.notice_dialog_title)).show(getFragmentManager(), "MAX_CREDIT_ACCEPTED");
                    }
                }
            }
        }
    }

    @Subscribe
    public void onInitPaymentClient(GetXPayMethod event) {
        XPayManager.getInstance(getContext()).getPaymentsMethod(event.creditSelected, requireActivity());
    }

    @Subscribe
    public void onResetCreditPackageChoosen(ResetCreditPackageChoosen event) {
        resetCreditPackage();
        refreshUICreditPackage();
        refreshLogo();
    }


    @Subscribe
    public void onSetTextMessageInCreditRechargeFragment(SetTextMessageInCreditRechargeFragment event) {
    }

    @Subscribe
    public void onHttpSuccessResponseReceived(VolleyRequestSuccess<?> response) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onReportOk(Long reportId, String message) {
    }

    @Subscribe
    public void onOneClickPayPalConfirmEvent(OneClickPayPalConfirmEvent event) {
        if (OSUtils.hasInternetConnection(requireActivity())) {
            ApiPagamentoRicorrenteRequest request = new ApiPagamentoRicorrenteRequest(event.alias, event.contractNum, event.orderNumber, event.amount, 978, -1, -1, null);

            // The URL is built even when event.url is null, which yields a trailing "null". It is
            // only sent as urlpost when url is set, but it is always appended to the logged
            // responses.
            String urlPost = "https://vending.example:443/" + event.url;
            String enabledMop = event.enabledMop;
            request.addExtraKey("TCONTAB", "C");

            if (event.url != null) {
                request.addExtraKey("urlpost", urlPost);
            }

            if (enabledMop != null) {
                request.addExtraKey("selectedcard", enabledMop);
            }

            xPay.Ricorrenze.pagamentoRicorrente(request, new ApiResponseCallback<ApiPagamentoRicorrenteResponse>() {
                @Override
                public void onSuccess(ApiPagamentoRicorrenteResponse apiPagamentoRicorrenteResponse) {
                    if (apiPagamentoRicorrenteResponse.isSuccess()) {
                        Log.i(TAG, "La risposta è valida, operazione confermata dall'utente");

                        Gson gson = new Gson();
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, new OnlinePaymentResponseData(event.orderNumber, gson.toJson(FormatUtil.convertIntoXPayPagamentoRicorrenteResponse(apiPagamentoRicorrenteResponse)) + "-" + urlPost, "XPAY"));

                        long amount = event.amount;
                        // The flag is raised before finalizePayment, so it already reads true
                        // while finalization is running.
                        checkXpayFinalize = true;
                        Log.v("XPAY", "from " + TAG + "- called finalize");
                        XPayManager.getInstance(getContext()).finalizePayment(amount, event.orderNumber, apiPagamentoRicorrenteResponse.getBrand(), event.contractNum, apiPagamentoRicorrenteResponse.getBrand(), null, requireActivity());
                    } else {
                        Log.d(TAG, "La risposta non è valida");
                        //Operazione rifiutata
                        checkXpayFinalize = false;
                        if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                            XPayErrorDialog.getInstance(CreditRechargeFragment.this, apiPagamentoRicorrenteResponse.getError().getCode(), null)
                                    .show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                        }

                    }
                }

                @Override
                public void onError(ApiErrorResponse apiErrorResponse) {
                    Log.d(TAG, "Operazione annullata dall'utente - message");
                    // Logging is guarded so a serialization failure is reported and does not stop
                    // the UI reset below.
                    try {
                        Gson gson = new Gson();
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, new OnlinePaymentResponseData(event.orderNumber, gson.toJson(apiErrorResponse) + "-" + urlPost, "XPAY"));
                    } catch (Exception e) {
                        CrashlyticsManager.INSTANCE.reportException(e);
                    }

                    // Restores the idle layout and clears the chosen package, the same as the
                    // cancel handler.
                    handlePaymentWizardTextVisibility(false);
                    handleCurrentCreditVisibility(true);
                    handleEnableHeader(true);
                    handleLoadingAnimation(false);
                    mBraintreeText.setText(getString(R.string.init_payment));
                    resetCreditPackage();

                    if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                        XPayErrorDialog.getInstance(CreditRechargeFragment.this, null, null)
                                .show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                    }
                }
            });
        } else {
            if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }
        }
    }

    @Subscribe
    public void onOneClickPayPalCancelEvent(OneClickPayPalCancelEvent event) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        mBraintreeText.setText(getString(R.string.init_payment));
        resetCreditPackage();
    }

    @Subscribe
    public void onGenericErrorOnRecharge(GenericRechargeErrorEvent event) {
        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.Simple(R.string.notice_dialog_title, R.string.generic_temporary_error_retry, R.string.generic_got_it_button, () -> {
            // Confirming the dialog closes the whole activity, not only the fragment.
            requireActivity().finish();
            return Unit.INSTANCE;
        }, null, null), null);
    }

    /**
     * Clears the XPay flags and the refresh mutex before showing the loading state and asking RBK
     * Money for a client token.
     */
    public void onInitRbkPaymentClient(final BigDecimal creditSelected, final String walletCurrencyCode) {
        refreshUICreditPackage();
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;

        handlePaymentWizardTextVisibility(true);
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        handleLoadingAnimation(true);

        RBKMoneyManager.getInstance().initClientToken(creditSelected, walletCurrencyCode, requireActivity());

    }

    private void onBraintreeSubmit(String clientToken) {
        // Proceeds only when the manager already holds a non-null, non-empty token. Otherwise it
        // shows either the offline dialog or the empty-token dialog.
        if(BraintreeManager.getInstance(getContext()).getmBraintreeClientToken()!=null && !BraintreeManager.getInstance(getContext()).getmBraintreeClientToken().isEmpty()){

            hideAllViews();
            openBrainTreeDialog();

        } else {

            if (!OSUtils.hasInternetConnection(requireActivity()) ){
                if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                    ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
                }
            } else {
                if (requireActivity().getSupportFragmentManager().findFragmentByTag("CLIENT_TOKEN_EMPTY") == null) {
                    ErrorDialog.newInstance(getString(R.string.client_token_empty), getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "CLIENT_TOKEN_EMPTY");
                }
            }
        }
    }

    private void openBrainTreeDialog() {
        ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest();
        // mAmount is an int, so the 3-D Secure amount has no decimals, e.g. 5 becomes "5".
        threeDSecureRequest.setAmount(String.valueOf(mAmount));
        // The 3-D Secure request must be attached before launchDropIn is called.
        dropInRequest.setThreeDSecureRequest(threeDSecureRequest);
        dropInClient.launchDropIn();
    }

    private void startEdenredFlow() {
        // This throws if the code list is empty or the index is out of range. It gives null if the
        // code has no entry in the lookup map.
        BigDecimal amountSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        EdenRedUtil.INSTANCE.setAmountSelected(amountSelected);
        Intent intent = new Intent(requireActivity(), EdenredActivity.class);
        // Request code 1024 is the code the Edenred result must match.
        startActivityForResult(intent, 1024);
    }

    public void finalizeSatispay(String finalizeKeyUrl) {
        XPayManager.getInstance(SmartVendingApplication.appContext).callSatispayFinalize(requireActivity(), requireContext(), finalizeKeyUrl, satispayAmountForLog);
    }

    /**
     * Non-static inner class, so each instance holds a reference to the fragment.
     */
    public class OnBuyEvent {
        public BigDecimal creditPackage;

        public OnBuyEvent(BigDecimal creditPackage) {
            this.creditPackage = creditPackage;
        }
    }
}
