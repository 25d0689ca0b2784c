package com.renrafen.vending.ui.fragment;

import android.content.Intent;
import android.util.Log;

import com.braintreepayments.api.DropInListener;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.payments.BraintreeManager;
import com.renrafen.vending.manager.payments.CloudpaymentsManager;
import com.renrafen.vending.manager.payments.EasyTransacManager;
import com.renrafen.vending.manager.payments.FondyManager;
import com.renrafen.vending.manager.payments.WordlineManager;
import com.renrafen.vending.manager.payments.XPayManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.activity.CreditRechargeActivity;
import com.renrafen.vending.ui.activity.PrivacyAndTermsActivity;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.NoticeNotificationCreditDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.MaxVmCreditExeeded;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentBeginData;
import com.renrafen.vending.util.logger.logdatamodel.RBKMoneyBeginData;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.math.BigDecimal;

import kotlin.Unit;

/**
 * This fragment picks the recharge route for the current wallet: terms, wallet confirmation, the
 * max-credit check, then the provider flow. It also listens for XPay error dialogs and the
 * Braintree drop-in.
 */
public class CreditRechargeFragment extends TrackedFragment implements XPayErrorDialog.XPayErrorDialogListener,
        XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener, DropInListener {

    public static final String TAG = CreditRechargeFragment.class.getSimpleName();
    
    /**
     * -1 is the value that sends a multi-wallet user to the confirmation dialog.
     */
    private int mCreditPackPreset;

    /**
     * These flags are reset together with refreshUiMutex whenever a payment flow starts.
     */
    private boolean checkXpayInit, checkXpayFinalize;
    private boolean refreshUiMutex = false;

    public void chooseMultiOrSingleWallet(final BigDecimal amount) {
        // The wallet is a Realm object and is only read while this Realm is open. That is why
        // initServicePaymentMethod runs inside the try block. The dialog callbacks below capture
        // only amount, not the wallet, so they still work after the Realm closes.
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            if (UserWalletDAO.walletsSize() == 1) {
                if (wallet == null || wallet.getWalletOnlineRechargeService() == null) {
                    // The tag check stops a second copy of the same dialog while one is already
                    // shown.
                    if (requireActivity().getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
                        ErrorDialog.newInstance(getString(R.string.braintree_payment_not_enabled), getString(R.string.notice_dialog_title))
                                .show(requireActivity().getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
                    }
                    return;
                }
                PrivacyAndTermsRealmEntity privacyAndTerms =
                        PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(wallet.getWalletBrand(), realm);
                //dobbiamo mostrare l'informativa se privacyAndTermsDAO non torna null && se legal content accepted è falsa!
                if (privacyAndTerms != null && !privacyAndTerms.getLegalContentAccepted() && !privacyAndTerms.getWalletBrand().equals("99")) {
                    Intent intent = new Intent(requireActivity(), PrivacyAndTermsActivity.class);
                    intent.putExtra("WALLET_BRAND", wallet.getWalletBrand());
                    startActivity(intent);
                } else {
                    initServicePaymentMethod(amount, wallet);
                }
            } else {
                // Any preset other than -1 skips the confirmation dialog and goes straight to the
                // payment flow for the current wallet.
                if (mCreditPackPreset != -1) {
                    initServicePaymentMethod(amount, wallet);
                } else {
                    // requireActivity() throws when the fragment is detached, so this check keeps
                    // the dialog code from running in that state.
                    if (getActivity() != null && getContext() != null) {
                        if (requireActivity().getSupportFragmentManager().findFragmentByTag("CONFIRM_RECHARGE_ON_CURRENT_WALLET_DIALOG") == null) {
                            // The current wallet name is upper-cased with the default locale.
                            // Confirming hands the amount to the host activity, which continues
                            // the recharge.
                            AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.SimpleWithMessage(R.string.notice_dialog_title, String.format(getString(R.string.confirm_recharge_on_current_wallet_message), UserWalletDAO.getWalletNameOfCurrentWallet().toUpperCase()), R.string.ok, () -> {
                                // Both buttons act only when the host is a CreditRechargeActivity;
                                // otherwise they just return.
                                if (requireActivity() instanceof CreditRechargeActivity) {
                                    ((CreditRechargeActivity) requireActivity()).confirm(amount);
                                }
                                return Unit.INSTANCE;
                            }, Integer.valueOf(R.string.cancel_cart_change_btn), () -> {
                                if (requireActivity() instanceof CreditRechargeActivity) {
                                    ((CreditRechargeActivity) requireActivity()).changeWalletOnRecharge(UserWalletDAO.activatedWalletsSize() == 1);
                                }
                                return Unit.INSTANCE;
                            }, null), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Precondition: wallet is not null, because its limits and credit are read straight away. The
     * method either shows the max-credit dialog or starts the provider flow named by the wallet,
     * never both.
     */
    private void initServicePaymentMethod(BigDecimal creditSolicited, WalletRealmEntity wallet) {
        // A value of -1 means "no limit". The PagoPa limit wins unless it is -1, and then the
        // general wallet limit applies. compareTo is used rather than equals, so -1 and -1.00
        // count as the same value. Example: PagoPa limit -1, wallet limit 10.00, credit 7.50 and a
        // request of 5.00 give 12.50, so the recharge is refused.
        BigDecimal maxVmCredit = wallet.getWalletMaxVmCreditPagoPa().compareTo(new BigDecimal(-1)) != 0 ?
                wallet.getWalletMaxVmCreditPagoPa() : wallet.getWalletMaxVmCredit();
        // The limit is only enforced when it is not -1. The test is strictly greater than, so a
        // recharge that lands exactly on the limit is allowed. If both limits are -1, any amount
        // goes through to the payment switch.
        if ((maxVmCredit.compareTo(new BigDecimal(-1)) != 0)
                && (creditSolicited.add(wallet.getWalletCredit()).compareTo(maxVmCredit) > 0)) {
            // The tag check keeps repeated taps from stacking several max-credit dialogs. A null
            // manager, as when detached, skips the dialog and the logging.
            if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("MAX_CREDIT_ACCEPTED") == null) {
                // Rounding to two places affects only the logged figure; the limit check above
                // uses the unrounded credit.
                BigDecimal currentCredit = wallet.getWalletCredit().setScale(2, BigDecimal.ROUND_HALF_UP);
                EventsLog.INSTANCE.
                        getSessionEvents().add(EventsLog.INSTANCE.eventModelSessionAdapter(
                        LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED.toString(),
                        new MaxVmCreditExeeded(currentCredit.floatValue(), creditSolicited.floatValue(), maxVmCredit.floatValue())));
                CompositeDisposable mCompositeDisposable = new CompositeDisposable();
                if (NetworkConnectionMonitor.Network.isConnected()){
                    // The MAX_VM_CREDIT_EXEEDED event was already added to the session list above,
                    // so it goes out with this batch. On success the whole session list is
                    // cleared. On failure the event is logged again locally.
                    mCompositeDisposable.add(SmartVendingClient.INSTANCE.sendLogEvents(
                            SmartVendingApplication.appContext, EventsLog.INSTANCE.getSessionEvents(), false)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe(disposable -> {})
                            .subscribe(() -> EventsLog.INSTANCE.getSessionEvents().clear(),
                                    throwable -> EventsLog.INSTANCE.logEvent(LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED,
                                            new MaxVmCreditExeeded(currentCredit.floatValue(), creditSolicited.floatValue(), maxVmCredit.floatValue()))));
                } else {
                    // When offline the session list is not cleared, so the event stays queued
                    // there as well as being logged.
                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED,
                            new MaxVmCreditExeeded(currentCredit.floatValue(), creditSolicited.floatValue(), maxVmCredit.floatValue()));
                }
                ErrorDialog.newInstance(String.format(getString(R.string.max_credit_accepted_message),
                        WidgetUtil.formatCurrency(maxVmCredit, wallet.getWalletCurrencyCode(), wallet.getWalletDecimalPlaces(), false)),
                        getString(R.string.notice_dialog_title))
                        .show(getFragmentManager(), "MAX_CREDIT_ACCEPTED");
            }
        } else {
            // A null or unrecognised service name matches no case. Nothing starts and no dialog is
            // shown. Names are matched exactly, including case.
            if (wallet.getWalletOnlineRechargeService() != null) {
                switch (wallet.getWalletOnlineRechargeService()) {
                    case "XPAY":
                        // XPAY, CLOUD_PAYMENTS, EASYTRANSAC and WORDLINE first ask for stored
                        // payment methods. FONDY, BRAINTREE and RBK_MONEY start a client directly.
                        getXPayPaymentMethods(creditSolicited);
                        break;
                    case "FONDY":
                        initFondyClient(creditSolicited, wallet.getWalletCurrencyCode(), wallet.getWalletRechargeServiceWorksWithNotification());
                        break;
                    case "BRAINTREE":
                        // A begin event is logged before the provider starts. XPAY, FONDY and
                        // CLOUD_PAYMENTS log none at this point.
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_BEGIN,
                                new OnlinePaymentBeginData(wallet.getWalletBrand(), wallet.getWalletCredit().floatValue(), creditSolicited.floatValue(), "", "BRAINTREE"));
                        initBraintreeClient(creditSolicited);
                        break;
                    case "CLOUD_PAYMENTS":
                        getCloudpaymentsPaymentMethods(creditSolicited);
                        break;
                    case "EASYTRANSAC":
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_BEGIN,
                                new OnlinePaymentBeginData(wallet.getWalletBrand(), wallet.getWalletCredit().floatValue(), creditSolicited.floatValue(), "", "EASYTRANSAC"));
                        getEasytransacPaymentMethods(creditSolicited);
                        break;
                    case "WORDLINE":
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_BEGIN,
                                new OnlinePaymentBeginData(wallet.getWalletBrand(), wallet.getWalletCredit().floatValue(), creditSolicited.floatValue(), "", "WORDLINE"));
                        getWordlinePaymentMethods(creditSolicited);
                        break;
                    case "RBK_MONEY":
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RBK_MONEY_BEGIN,
                                new RBKMoneyBeginData(wallet.getWalletBrand(), wallet.getWalletCredit().floatValue(), creditSolicited.floatValue()));
                        initRBKMoneyClient(creditSolicited, wallet.getWalletCurrencyCode(), wallet.getWalletRechargeServiceWorksWithNotification());
                }
            }
        }
    }

    private void initFondyClient(final BigDecimal creditSelected, final String walletCurrencyCode, final Boolean showNotice) {
        // The preference holds the state of the "don't show again" switch. When true, the notice
        // is skipped and the flow goes on at once. showNotice is unboxed, so it must not be null.
        boolean hideNoticeDialog = SharedPreferenceManager.get().getBoolean("NOTIFICATION_CREDIT_DIALOG_SHOWN", false);
        if (showNotice && !hideNoticeDialog) {
            // While a notice is already shown, this call does nothing. The flow then goes on only
            // through that dialog's OK button.
            if (getFragmentManager().findFragmentByTag(NoticeNotificationCreditDialog.TAG) == null) {
                NoticeNotificationCreditDialog noticeNotificationCreditDialog =
                        new NoticeNotificationCreditDialog.Builder()
                                .titleRes(R.string.notice_dialog_title)
                                .messageRes(R.string.notice_notification_credit_message)
                                .listener(new NoticeNotificationCreditDialog.NoticeNotificationCreditListener() {
                                    @Override
                                    public void onNotShowAgainSwitchChange(boolean isChecked) {
                                        // The choice is saved on every toggle, whether or not OK
                                        // is pressed afterwards.
                                        SharedPreferenceManager.get().save("NOTIFICATION_CREDIT_DIALOG_SHOWN", isChecked);
                                    }
                                    @Override
                                    public void onOkFromNotificationCredit() {
                                        proceedWithFondyInitialization(creditSelected, walletCurrencyCode);
                                    }
                                }).build();
                noticeNotificationCreditDialog.show(getFragmentManager(), NoticeNotificationCreditDialog.TAG);
            }
        } else {
            proceedWithFondyInitialization(creditSelected, walletCurrencyCode);
        }
    }

    private void proceedWithFondyInitialization(final BigDecimal creditSelected, final String walletCurrencyCode) {
        // The three flags are cleared at the start of each payment flow, as in every other init
        // method.
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handlePaymentWizardTextVisibility(true);
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        handleLoadingAnimation(true);
        FondyManager.getInstance(getContext()).initClientToken(creditSelected, walletCurrencyCode, requireActivity());
    }

    private void initEasyTransacClient(final BigDecimal creditSelected, final String walletCurrencyCode, final Boolean showNotice ){
        boolean hideNoticeDialog = SharedPreferenceManager.get().getBoolean("NOTIFICATION_CREDIT_DIALOG_SHOWN", false);
        if (showNotice && !hideNoticeDialog) {
            if(getFragmentManager().findFragmentByTag(NoticeNotificationCreditDialog.TAG) == null){
                NoticeNotificationCreditDialog noticeNotificationCreditDialog =
                        new NoticeNotificationCreditDialog.Builder()
                                .titleRes(R.string.notice_dialog_title)
                                .messageRes(R.string.notice_notification_credit_message)
                                .listener(new NoticeNotificationCreditDialog.NoticeNotificationCreditListener() {
                                    @Override
                                    public void onNotShowAgainSwitchChange(boolean isChecked) {
                                        SharedPreferenceManager.get().save("NOTIFICATION_CREDIT_DIALOG_SHOWN", isChecked);
                                    }

                                    @Override
                                    public void onOkFromNotificationCredit() {
                                        onInitEasyTransacPaymentClient(creditSelected, walletCurrencyCode);
                                    }
                                }).build();
                noticeNotificationCreditDialog.show(getFragmentManager(), NoticeNotificationCreditDialog.TAG);
            }
        }
        else {
            onInitEasyTransacPaymentClient(creditSelected, walletCurrencyCode);
        }
    }

    private void initWordlineClient(final BigDecimal creditSelected, final String walletCurrencyCode, final Boolean showNotice ){
        boolean hideNoticeDialog = SharedPreferenceManager.get().getBoolean("NOTIFICATION_CREDIT_DIALOG_SHOWN", false);
        if (showNotice && !hideNoticeDialog) {
            if(getFragmentManager().findFragmentByTag(NoticeNotificationCreditDialog.TAG) == null){
                NoticeNotificationCreditDialog noticeNotificationCreditDialog =
                        new NoticeNotificationCreditDialog.Builder()
                                .titleRes(R.string.notice_dialog_title)
                                .messageRes(R.string.notice_notification_credit_message)
                                .listener(new NoticeNotificationCreditDialog.NoticeNotificationCreditListener() {
                                    @Override
                                    public void onNotShowAgainSwitchChange(boolean isChecked) {
                                        SharedPreferenceManager.get().save("NOTIFICATION_CREDIT_DIALOG_SHOWN", isChecked);
                                    }

                                    @Override
                                    public void onOkFromNotificationCredit() {
                                        onInitWordlinePaymentClient(creditSelected, walletCurrencyCode);
                                    }
                                }).build();
                noticeNotificationCreditDialog.show(getFragmentManager(), NoticeNotificationCreditDialog.TAG);
            }
        }
        else {
            onInitWordlinePaymentClient(creditSelected, walletCurrencyCode);
        }
    }

    private void initCloudpaymentsClient(BigDecimal creditSelected, String walletCurrencyCode, String cardToken){
        Log.v("CLOUDPAYMENTS", "from " + TAG + "- called initClientToken");

        refreshUICreditPackage();
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handlePaymentWizardTextVisibility(true);
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        handleLoadingAnimation(true);

        CloudpaymentsManager.INSTANCE.initClientToken(requireActivity(), creditSelected, walletCurrencyCode, getContext(), cardToken);
    }

    public void onInitEasyTransacPaymentClient(BigDecimal creditSelected, String walletCurrencyCode){
        refreshUICreditPackage();
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handlePaymentWizardTextVisibility(true);
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        handleLoadingAnimation(true);

        EasyTransacManager.INSTANCE.initClientToken(requireActivity(), creditSelected, walletCurrencyCode, getContext());
    }

    public void onInitWordlinePaymentClient(final BigDecimal creditSelected, final String walletCurrencyCode){
        refreshUICreditPackage();
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handlePaymentWizardTextVisibility(true);
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        handleLoadingAnimation(true);

        // The application context is passed here, not the fragment's context.
        WordlineManager.INSTANCE.initClientToken(requireActivity(), creditSelected, walletCurrencyCode, SmartVendingApplication.appContext,  null);
    }

    private void initRBKMoneyClient(final BigDecimal creditSelected, final String walletCurrencyCode, final Boolean showNotice){
        boolean hideNoticeDialog = SharedPreferenceManager.get().getBoolean("NOTIFICATION_CREDIT_DIALOG_SHOWN", false);
        if (showNotice && !hideNoticeDialog) {
            if(getFragmentManager().findFragmentByTag(NoticeNotificationCreditDialog.TAG) == null){
                NoticeNotificationCreditDialog noticeNotificationCreditDialog =
                        new NoticeNotificationCreditDialog.Builder()
                                .titleRes(R.string.notice_dialog_title)
                                .messageRes(R.string.notice_notification_credit_message)
                                .listener(new NoticeNotificationCreditDialog.NoticeNotificationCreditListener() {
                                    @Override
                                    public void onNotShowAgainSwitchChange(boolean isChecked) {
                                        SharedPreferenceManager.get().save("NOTIFICATION_CREDIT_DIALOG_SHOWN", isChecked);
                                    }

                                    @Override
                                    public void onOkFromNotificationCredit() {
                                        onInitRbkPaymentClient(creditSelected, walletCurrencyCode);
                                    }
                                }).build();
                noticeNotificationCreditDialog.show(getFragmentManager(), NoticeNotificationCreditDialog.TAG);
            }
        }
        else {
            onInitRbkPaymentClient(creditSelected, walletCurrencyCode);
        }
    }

    public void initBraintreeClient(BigDecimal credit) {
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        // Unlike the other flows, Braintree does not turn on the wizard text or the loading
        // animation here.
        BraintreeManager.getInstance(getContext()).initClientToken(credit, requireActivity());
    }

    public void getXPayPaymentMethods(BigDecimal credit) {
        XPayManager.getInstance(getContext()).getPaymentsMethod(credit, requireActivity());
    }

    public void getEasytransacPaymentMethods(BigDecimal credit) {
        EasyTransacManager.INSTANCE.getOneClickPayments(credit, getContext());
    }

    public void getWordlinePaymentMethods(BigDecimal credit) {
        WordlineManager.INSTANCE.getOneClickPayments(credit, SmartVendingApplication.appContext);
    }

    public void getCloudpaymentsPaymentMethods(BigDecimal credit) {
        CloudpaymentsManager.INSTANCE.getOneClickPayments(requireActivity(),credit, getContext());
    }

    public void initXPayClient(BigDecimal credit, String tokenPayment) {
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handlePaymentWizardTextVisibility(true);
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        handleLoadingAnimation(true);
        // PAGOPA_ID is read only when arguments exist. Otherwise null is passed and XPay runs
        // without it.
        if (getArguments() != null) {
            XPayManager.getInstance(getContext()).initClientToken(credit, tokenPayment, requireActivity(), getArguments().getString("PAGOPA_ID"));
        } else {
            XPayManager.getInstance(getContext()).initClientToken(credit, tokenPayment, requireActivity(), null);
        }
    }

}
