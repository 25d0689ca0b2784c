package com.renrafen.vending.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import com.braintreepayments.api.DropInListener;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.UserCanceledException;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.HandleProgressBarInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.OpenRBKClientEvent;
import com.renrafen.vending.manager.network.http.errors.ErrorCodes;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestFailed;
import com.renrafen.vending.manager.payments.BraintreeManager;
import com.renrafen.vending.manager.payments.ChromeTabResultHelper;
import com.renrafen.vending.manager.payments.FondyManager;
import com.renrafen.vending.manager.payments.XPayManager;
import com.renrafen.vending.model.CreditProblemInfo;
import com.renrafen.vending.persistence.dao.LogDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.LogRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.activity.CreditRechargeActivity;
import com.renrafen.vending.ui.activity.MainPageActivity;
import com.renrafen.vending.ui.main_page.HomePageUtil;
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.ProgressDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketResponseDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.EventModel;
import com.renrafen.vending.util.logger.logdatamodel.RBKMoneyEndData;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import retrofit2.HttpException;

/**
 * Credit recharge screen: credit package display, wallet logo and name rendering,
 * results of the payment flows, support tickets and payment-provider callbacks.
 */
public class CreditRechargeFragment extends TrackedFragment implements XPayErrorDialog.XPayErrorDialogListener, XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener, DropInListener {
    /**
     * Maps each package code to its amount. mCodCreditPackage holds the codes in display order,
     * and mIndexCreditPackage points into that list.
     */
    private Map<String, BigDecimal> mLookUpCreditPackage;
    private List<String> mCodCreditPackage;
    private int mIndexCreditPackage = 0;
    private TextView mCurrencySymbol, mCreditPackage, mUserCredit;
    private View mChoosePaymentMethod;
    private int mAmount;
    private boolean isFromGpay;

    private TextView walletName;
    private ImageView logoImg;

    /**
     * Only stored and exposed here. The host decides whether the back button is honoured.
     */
    private boolean mDisableBackpress;

    public boolean ismDisableBackpress() {
        return mDisableBackpress;
    }

    public void setmDisableBackpress(boolean mDisableBackpress) {
        this.mDisableBackpress = mDisableBackpress;
    }

    private final CompositeDisposable disposables;
    private  ProgressDialog mProgressDialog ;
    private CreditProblemInfo creditProblemInfo;

    private ChromeTabResultHelper helper;

    /**
     * Redraws the selected package and the credit from the current wallet, using the Realm only
     * inside this call.
     */
    private void refreshUICreditPackage(){
        Realm realm = Realm.getDefaultInstance();
        try{
        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
        // If the package list has shrunk below the saved index, selection restarts at the first
        // package.
        if (mCodCreditPackage.size() <= mIndexCreditPackage)
            mIndexCreditPackage = 0;
            if(currentWallet!=null){
                BigDecimal creditPack = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
                WidgetUtil.setTextViewCurrencyCreditPackageNoDecimals(mCreditPackage, creditPack);
                WidgetUtil.setTextViewCurrencyNoSymbol(mUserCredit,  UserDAO.getCurrentLocalCredit(),currentWallet.getWalletCurrencyCode(),currentWallet.getWalletDecimalPlaces());
                WidgetUtil.setCurrencySymbol(mCurrencySymbol, currentWallet.getWalletCurrencyCode());
            }else{
                // Without a current wallet the screen cannot show a currency, so the host activity
                // is closed.
                requireActivity().finish();
            }
        }finally {
            realm.close();
        }
    }

    /**
     * Redraws only the credit and currency symbol, not the selected package.
     */
    private void refreshCreditAfterRecovery(){
        try {
            Realm realm = Realm.getDefaultInstance();
            try {
                WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                WidgetUtil.setTextViewCurrencyNoSymbol(mUserCredit, UserDAO.getCurrentLocalCredit(),currentWallet.getWalletCurrencyCode(),currentWallet.getWalletDecimalPlaces());
                WidgetUtil.setCurrencySymbol(mCurrencySymbol, currentWallet.getWalletCurrencyCode());
            } finally {
                realm.close();
            }
        }catch (Exception e){
            CrashlyticsManager.INSTANCE.reportException(e);
        }
    }

    private void refreshLogo(){
      handleLogo();
    }

    /**
     * Shows the brand logo when there is a connection and the wallet has a logo URL. Otherwise it
     * shows the wallet name, falling back to the app name.
     */
    private void handleLogo(){
        Realm realm = Realm.getDefaultInstance();
        try {
        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
        // Offline, the logo URL cannot be loaded, so the wallet name is shown in its place, or the
        // app name when there is no name.
        if (NetworkConnectionMonitor.Network.isConnected()) {
            // Online with no current wallet, both views keep their current state.
            if(currentWallet !=null) {
                String logoUrl = currentWallet.getWalletBrandLogoUrl();
                if (logoUrl != null) {
                    logoImg.setVisibility(View.VISIBLE);
                    walletName.setVisibility(View.GONE);
/*
* If the image is PNG it will be fit, if is SVG to the center
* */
                    if (HomePageUtil.INSTANCE.checkImageExtension(logoUrl).equalsIgnoreCase("PNG"))
                        logoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    else if (HomePageUtil.INSTANCE.checkImageExtension(logoUrl).equalsIgnoreCase("SVG"))
                        logoImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    HomePageUtil.INSTANCE.checkImageExtensionThenLoadImage(logoUrl, logoImg, SmartVendingApplication.appContext);
                } else {
                    logoImg.setVisibility(View.GONE);
                    walletName.setVisibility(View.VISIBLE);
                    if (currentWallet.getWalletName() != null)
                        walletName.setText(currentWallet.getWalletName());
                    else
                       walletName.setText(R.string.app_name);
                }
            }
        } else {
            logoImg.setVisibility(View.GONE);
            walletName.setVisibility(View.VISIBLE);
            if (currentWallet != null && currentWallet.getWalletName() != null)
                walletName.setText(currentWallet.getWalletName());
            else
               walletName.setText(R.string.app_name);
        }
      }finally {
          realm.close();
        }
    }
    /**
     * Rebuilds the package list and selects the wallet's default step, then redraws the package
     * amount, the local credit and the currency symbol.
     */
    private void resetCreditPackage() {
        /**
         * Reset the package list
         */
        initPackage();
        BigDecimal creditPack = new BigDecimal("0");
        Realm realm= Realm.getDefaultInstance();
        try{
            WalletRealmEntity walletRealmEntity = UserWalletDAO.getCurrentWallet(realm);
            if(walletRealmEntity.getWalletDefaultOnlineRechargeStep()!=null){
            // The default step divided by the step size, minus one, gives the package index, and
            // the division result is cut to an int. For example, a default of 10 and a step of 5
            // give 10 / 5 - 1 = 1, the second package. A default below the step gives -1, which
            // falls back to the first package.
            int rechargeIndex = (int) ((int) (walletRealmEntity.getWalletDefaultOnlineRechargeStep() / walletRealmEntity.getWalletOnlineRechargeStep()) - 1);
            if(rechargeIndex>=0){
               creditPack = mLookUpCreditPackage.get(mCodCreditPackage.get(rechargeIndex));
                mIndexCreditPackage=rechargeIndex;
            }else {
                creditPack = mLookUpCreditPackage.get(mCodCreditPackage.get(0));
                mIndexCreditPackage=0;
            }
            }else {
                creditPack = mLookUpCreditPackage.get(mCodCreditPackage.get(0));
                mIndexCreditPackage=0;
            }
        }
        finally {
            realm.close();
        }
        WidgetUtil.setTextViewCurrencyCreditPackage(mCreditPackage, creditPack);
        // The wallet is read again from a fresh Realm because the first one is already closed
        // here.
        Realm realmTwo= Realm.getDefaultInstance();
        try{
        WalletRealmEntity walletRealmEntityTwo = UserWalletDAO.getCurrentWallet(realmTwo);
        WidgetUtil.setTextViewCurrencyNoSymbol(mUserCredit, UserDAO.getCurrentLocalCredit(),walletRealmEntityTwo.getWalletCurrencyCode(),walletRealmEntityTwo.getWalletDecimalPlaces());
        WidgetUtil.setCurrencySymbol(mCurrencySymbol, walletRealmEntityTwo.getWalletCurrencyCode());
        }
        finally {
            realmTwo.close();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request 0 leaves the recharge flow. A standalone activity is closed, and the main
            // page switches back to its home tab.
            case 0:
                if (requireActivity() instanceof CreditRechargeActivity) {
                    requireActivity().finish();
                } else if (requireActivity() instanceof MainPageActivity) {
                    ((MainPageActivity) requireActivity()).moveToHomeTab();
                }
                break;
            case 16:
                // The package is read before the result check, so the logged RBK end event carries
                // the amount the user had chosen.
                BigDecimal creditPack = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
                if (resultCode != Activity.RESULT_OK) {

                    // Any result other than OK restores the screen to its pre-payment state and
                    // reselects the default package.
                    handlePaymentWizardTextVisibility(false);
                    handleCurrentCreditVisibility(true);
                    handleEnableHeader(true);
                    handleLoadingAnimation(false);
                    resetCreditPackage();
                } else {
                    //RBK Money payment completed
                    WalletRealmEntity currentWallet;
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        currentWallet = UserWalletDAO.getCurrentWallet(realm);
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RBK_MONEY_END, new RBKMoneyEndData(
                                currentWallet.getWalletBrand(),
                                currentWallet.getWalletCredit().floatValue(),
                                creditPack.floatValue(),
                                -1));

                            if (requireActivity() instanceof CreditRechargeActivity) {
                                requireActivity().finish();
                            } else if (requireActivity() instanceof MainPageActivity) {
                               ((MainPageActivity) requireActivity()).moveToHomeTab();
                            }


                    } finally {
                        realm.close();
                    }
                }
                break;
            // Fondy result. On success the payment is either finalized or the success animation is
            // shown directly.
            case 807:
                String androidPayMethod = "ANDROID_PAY";
                // Fondy payment result
                if (resultCode == Activity.RESULT_OK) {
                    if (FondyManager.getInstance(getContext()).isToFinalizePayment()){
                        String paymentType = data.getStringExtra("payment_system");
                        // When the flow started from Google Pay, "ANDROID_PAY" is sent instead of
                        // the payment_system extra. Finalizing reads data, so it must not be null
                        // on RESULT_OK.
                        proceedFinalizingPayment(isFromGpay
                                ? androidPayMethod
                                : paymentType);
                    }else {
                        handlePaymentSuccessAnimation(true);
                        handlePaymentWizardTextVisibility(false);
                        mChoosePaymentMethod.setVisibility(View.GONE);
                    }
                } else {
                    handlePaymentWizardTextVisibility(false);
                    handleCurrentCreditVisibility(true);
                    handleEnableHeader(true);
                    handleLoadingAnimation(false);
                    resetCreditPackage();

                    // Result code 1 is the only failure that shows the XPay error dialog. The tag
                    // lookup keeps a second copy from opening.
                    if ((resultCode == 1) && (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null)) {
                        DialogFragment newFragment = XPayErrorDialog.getInstance(this, null, null);
                        newFragment.show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                    }
                }
                break;

            // XPay Google Pay result. A plain cancel is ignored, and any other non-OK result shows
            // the generic error.
            case 5: {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing amount extra becomes 0.
                    long amount = data.getLongExtra("amount", 0L);
                    String orderNumber = data.getStringExtra("orderNumber");
                    handleLoadingAnimation(true);
                    XPayManager.getInstance(requireContext()).finalizePayment(amount, orderNumber, "ANDROID_PAY");
                    handleLoadingAnimation(false);

                } else if (resultCode != Activity.RESULT_CANCELED) {
                    AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.Fullscreen(R.string.generic_something_went_wrong_error, R.string.generic_temporary_error_retry, R.string.generic_close, null, null, null),"");
                }
                break;
            }
            // Request 1024 only ends the screen for result 1025.
            case 1024:
                // Only result 1025 ends the screen, with result 2 handed back to the caller.
                if (resultCode == 1025) {
                    requireActivity().setResult(2);
                    requireActivity().finish();
                }
                break;
        }
    }

    private void proceedFinalizingPayment(String paymentSystem) {
        FondyManager.getInstance(getContext()).finalizePayment(paymentSystem);
    }

    private void updateCurrencyTextColor() {
        if (UserDAO.getCurrentLocalCredit().doubleValue()< 0.0){
            mUserCredit.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        else{
            mUserCredit.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Cancelling the XPay error report returns the screen to its starting state, the same as a
     * failed payment.
     */
    @Override
    public void onReportCancel() {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        resetCreditPackage();
    }

    /**
     * Opens a credit-problem ticket with the stored event log attached and shows a progress dialog
     * until the server answers.
     */
    private void callToOpenTicket(CreditProblemInfo problemInfo,Boolean force){
        Realm realm = Realm.getDefaultInstance();
        try {
            List<LogRealmEntity> logEntryList = LogDAO.getLogEntries(realm);
            // eventModelAdapter runs as an argument, before the finally block closes the Realm, so
            // the log entries are converted while their Realm is still open.
            openTicket("CREDIT", null, problemInfo, EventsLog.INSTANCE.eventModelAdapter(logEntryList), force);
            // The tag lookup as well as isShowing keeps the progress dialog from being added twice
            // while a ticket call is running.
            if (!(mProgressDialog.isShowing()) && requireActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG)==null) {
                mProgressDialog.show(requireActivity().getSupportFragmentManager(), ProgressDialog.TAG);
            }
        } finally {
            realm.close();
        }
    }

    private void openTicket(final String type, final String subject, CreditProblemInfo problemInfo, final List<EventModel> log, Boolean force) {

        disposables.add(SmartVendingClient.INSTANCE.openTicketForCreditProblem(
                        requireContext(),
                        subject,
                        type,
                        problemInfo,
                        force,
                        log
                )

                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                        })
                        .doOnTerminate(() -> {

                        })
                        .doOnError(error -> {

                        })
                        .subscribe(
                                () -> {
                                    SupportHistoryManager.INSTANCE.updateWalletHasTicketHistory();
                                    // The local log is cleared only after the server accepted the
                                    // ticket, so a failed send keeps the entries for the next
                                    // attempt.
                                    LogDAO.clearTable();
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                },
                                error -> {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    if (error instanceof HttpException) {
                                        HttpException ex = (HttpException) error;
                                        // A ticket is taken as already open only on HTTP 400 when
                                        // the whole error body equals TICKET_ALREADY_OPENED. Any
                                        // other HTTP error goes to the generic send-error dialog
                                        // instead. Errors that are not HTTP errors only close the
                                        // progress dialog.
                                        if (ex.code() == 400 && ErrorCodes.TICKET_ALREADY_OPENED.toString().equals(ex.response().errorBody().string())) { // 400-->BAD REQUEST
                                            if (requireActivity().getSupportFragmentManager().findFragmentByTag(TicketAlredyOpenedDialog.TAG) == null) {
                                                AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.SimpleWithMessage(
                                                        R.string.notice_dialog_title,
                                                                getResources().getString(R.string.ticket_already_opened),
                                                                R.string.generic_confirm_button,
                                                                () -> {
                                                                    // The retry sends the creditProblemInfo field, not
                                                                    // the problemInfo argument of the failed call. It
                                                                    // passes force = true to open the ticket even though
                                                                    // one is already open.
                                                                    callToOpenTicket(creditProblemInfo,true);
                                                                    return Unit.INSTANCE;}, R.string.generic_cancel,
                                                                null,
                                                        null), null);
                                            }


                                        } else {
                                            if (requireActivity().getSupportFragmentManager().findFragmentByTag(TicketResponseDialog.TAG) == null) {
                                                // Confirming this dialog closes the host activity.
                                                AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.SimpleWithMessage(R.string.notice_dialog_title, getResources().getString(R.string.error_ticket_send), R.string.generic_got_it_button, () -> {requireActivity().finish();
                                                    return Unit.INSTANCE;}, null, null,null), null);

                                            }
                                        }
                                    }
                                }
                        )
        );


    }

    @Subscribe
    public void onHttpErrorResponseReceived(VolleyRequestFailed Request) {
        int requestId = Request.requestId;
    }

    @Override
    public void onDropInSuccess(@NonNull DropInResult result) {
        if(OSUtils.hasInternetConnection(requireActivity())){
            // The nonce is only sent while online. Offline, one no-connection dialog is shown,
            // guarded by its tag, and the nonce is dropped.
            String nonce = result.getPaymentMethodNonce().getString();
            String paymentIdentifier = getString(result.getPaymentMethodType().getLocalizedName());
            BraintreeManager.getInstance(getContext()).sendNonceToServer(mAmount, nonce, paymentIdentifier, requireActivity());
        }else {
            if(requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG")==null)
            ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title))
                        .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
        }

    }

    @Override
    public void onDropInFailure(@NonNull Exception error) {
        // A user cancel and any other failure are handled the same way: hide the progress bar when
        // online, or show the no-connection dialog when offline.
        if (error instanceof UserCanceledException){
            if(OSUtils.hasInternetConnection(requireActivity())) {
                // Posting through the main looper makes the bus event reach subscribers on the
                // main thread, whichever thread called this.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Things to be done on the main thread
                        BusManager.getInstance().post(new HandleProgressBarInCreditRechargeFragment(false));
                    }
                });
            }else{
                if(requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG")==null)
                    ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title))
                            .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }}
        else{
            if(OSUtils.hasInternetConnection(requireActivity())) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(()->{
                        // Things to be done on the main thread

                        BusManager.getInstance().post(new HandleProgressBarInCreditRechargeFragment(false));
                });
            }
            else{
                if(requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG")==null)
                    ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title))
                            .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }
        }
    }

    /**
     * Opens the RBK Money invoice in a browser tab, then leaves the recharge flow based on how the
     * tab opened.
     */
    @Subscribe
    public void onOpenRBKClientEvent(OpenRBKClientEvent openRBKClientEvent) {
        {
            BigDecimal creditPack = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));

            //Open the invoice in a Chrome tab
            openChromeTab(openRBKClientEvent.rBkMoneyInitResponse.getInvoiceUrl());
            // helper is read right after the tab is opened. OK leaves with result 900, KO shows an
            // error whose close button does the same exit, and any other value does nothing.
            if(helper instanceof ChromeTabResultHelper.OK){
                if (requireActivity() instanceof CreditRechargeActivity) {
                    requireActivity().setResult(900);
                    requireActivity().finish();
                } else if (requireActivity() instanceof MainPageActivity) {
                    ((MainPageActivity) requireActivity()).moveToHomeTab();
                }
            }
            else if(helper instanceof ChromeTabResultHelper.KO){
                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(requireActivity(),R.string.generic_something_went_wrong_error, getText(R.string.no_browser_found), R.string.generic_close, ()->{
                    if (requireActivity() instanceof CreditRechargeActivity) {
                        requireActivity().setResult(900);
                        requireActivity().finish();
                    } else if (requireActivity() instanceof MainPageActivity) {
                        ((MainPageActivity) requireActivity()).moveToHomeTab();
                    } return Unit.INSTANCE;
                },null,null,null,null).show();
            }
        }
    }

}
