package com.renrafen.vending.ui.fragment;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import com.braintreepayments.api.DropInListener;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.event.CreateCloudpaymentsOneClickPaymentsEvent;
import com.renrafen.vending.manager.eventbus.event.GenericSuccessWithoutFinalize;
import com.renrafen.vending.manager.eventbus.event.HandleProgressBarInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation;
import com.renrafen.vending.manager.eventbus.event.OpenBrainTreePaymentEvent;
import com.renrafen.vending.manager.eventbus.event.ShowAnimationRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowBraintreeErrorInClientTokenRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowBraintreeErrorInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowXPayErrorInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.WordlineSuccessWithoutFinalizeEvent;
import com.renrafen.vending.manager.payments.CloudpaymentsManager;
import com.renrafen.vending.manager.payments.EasyTransacManager;
import com.renrafen.vending.manager.payments.WordlineManager;
import com.renrafen.vending.manager.payments.XPayManager;
import com.renrafen.vending.model.dto.PaymentMethod;
import com.renrafen.vending.model.dto.PaymentMethodCloudpayments;
import com.renrafen.vending.model.dto.PaymentMethodEasytransac;
import com.renrafen.vending.model.dto.PaymentMethodWordline;
import com.renrafen.vending.model.dto.PaymentMethodXpay;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.activity.CreditRechargeActivity;
import com.renrafen.vending.ui.activity.MainPageActivity;
import com.renrafen.vending.ui.widget.bottomsheet.OneClickPaymentMethodBottomSheet;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentEndData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeData;
import com.squareup.otto.Subscribe;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Recharge screen that drives the payment providers. It reacts to Otto bus events and moves the UI
 * between idle, loading and success states.
 */
public class CreditRechargeFragment extends TrackedFragment
        implements XPayErrorDialog.XPayErrorDialogListener, XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener, DropInListener {

    private TextView mBraintreeText;
    private Map<String, BigDecimal> mLookUpCreditPackage;
    private List<String> mCodCreditPackage;
    private int mAmount;
    /**
     * Index into mCodCreditPackage. The chosen package amount is always resolved as
     * mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), so the index must be
     * in range of the list and that code must be a key of the map, or the lookup throws or yields
     * null.
     */
    private int mIndexCreditPackage = 0;
    private View mChoosePaymentMethod;
    /**
     * True when the user is adding a new payment method, false when paying with a saved one-click
     * method.
     */
    private boolean mFirstPayment;
    private List<PaymentMethodCloudpayments> paymentMethodsCloudpayments;

    private String mNamePaymentMethod;
    public static final String TAG;
    /**
     * Debounce stamp taken from SystemClock.elapsedRealtime, which is monotonic and unaffected by
     * wall-clock changes. A bottom-sheet tap within 1000 ms of the last accepted tap is ignored.
     * Starting at 0 lets the first tap through unless it happens in the first second after boot.
     */
    private long mLastClickTime = 0;

    /**
     * Runs when the saved Cloudpayments methods arrive. The bottom sheet appears if there are
     * saved methods or Edenred is enabled; otherwise the new-card flow starts directly.
     */
    @Subscribe
    public void onCreateCloudpaymentsOneClickPaymentsEvent(CreateCloudpaymentsOneClickPaymentsEvent event) {
        paymentMethodsCloudpayments = event.cloudpaymentsOneClickPaymentsResponse.getOneClickPayments();

        boolean hasEdenred = hasWalletEdenredEnabled();

        // A null or empty list without Edenred skips the sheet and goes to the else branch.
        if ((paymentMethodsCloudpayments != null && !paymentMethodsCloudpayments.isEmpty()) || hasEdenred) {
            new OneClickPaymentMethodBottomSheet(getContext(), paymentMethodsCloudpayments,
                    new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
                        @Override
                        public void onAddNewMethod() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            if (OSUtils.hasInternetConnection(requireActivity())) {
                                mFirstPayment = true;
                                // The Realm instance is closed when the block exits, so the wallet
                                // entity is read only inside it.
                                try(Realm realm = Realm.getDefaultInstance()) {
                                    WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                                    String userId = UserDAO.getUserId();
                                    initCloudpaymentsClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)),
                                            wallet.getWalletCurrencyCode(), userId);
                                }
                            } else {
                                if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                                    ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title))
                                            .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
                                }
                            }
                        }

                        @Override
                        public void onItemClick(PaymentMethod item) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            // Only Cloudpayments items are finalized here; a tap on any other
                            // method type does nothing.
                            if(item instanceof PaymentMethodCloudpayments) {
                                try (Realm realm = Realm.getDefaultInstance()) {
                                    // The UI is put into its busy state before finalizing: wizard
                                    // text shown, current credit hidden, header disabled, loading
                                    // animation on.
                                    refreshUICreditPackage();
                                    handlePaymentWizardTextVisibility(true);
                                    handleCurrentCreditVisibility(false);
                                    handleEnableHeader(false);
                                    handleLoadingAnimation(true);
                                    Log.v("CLOUDPAYMENTS", "from " + TAG + "- called finalize");
                                    WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                                    CloudpaymentsManager.INSTANCE.finalizeCloudpaymentsPayment(requireActivity(), ((PaymentMethodCloudpayments) item).getToken(),
                                            null, wallet.getWalletCurrencyCode(),
                                            wallet.getWalletCredit(), wallet.getWalletBrand(),
                                            event.cloudpaymentsOneClickPaymentsResponse.getInvoiceId());
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, new OnlinePaymentFinalizeData(null, "CLOUDPAYMENTS"));
                                }
                            }
                        }

                        @Override
                        public void onItemSwipeToDelete(PaymentMethod item) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            deleteOneClickPayment(item);
                        }

                        @Override
                        public void onSatispayClicked() {
                        }

                        @Override
                        public void onGpayClicked() {
                        }

                        @Override
                        public void onEdenredClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            startEdenredFlow();
                        }
                    }).show();
        } else {
            // There are no saved methods and no Edenred, so a new Cloudpayments method is added
            // straight away.
            mFirstPayment = true;
            try(Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                String userId = UserDAO.getUserId();
                initCloudpaymentsClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)),
                        wallet.getWalletCurrencyCode(), userId);
            }
        }
    }

    /**
     * One-click EasyTransac payment with a saved method. A null alias means there is no saved
     * reference to charge, so a generic error is shown instead of calling the manager.
     */
    private void makeEasyTransacOneClickPayment(PaymentMethodEasytransac item) {
        if (OSUtils.hasInternetConnection(requireActivity())){
            mFirstPayment = false;
            mNamePaymentMethod = item.getName();
            if (item.getAlias() == null) {
                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                        requireActivity(),
                        R.string.generic_something_went_wrong_error,
                        getResources().getString(R.string.generic_temporary_error_retry),
                        R.string.generic_close,
                        () -> Unit.INSTANCE,
                        null,
                        null,
                        null,
                        null
                );
            } else {
                EasyTransacManager.INSTANCE.oneClickPayment(requireActivity(), item, getContext(), mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)));
            }
        }else {
            // The tag lookup keeps repeated offline taps from stacking several identical dialogs.
            if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title))
                        .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }
        }
    }

    /**
     * One-click Wordline payment. It starts a client-token request for the selected package using
     * the saved method id.
     */
    private void makeWordlineOneClickPayment(PaymentMethodWordline item) {
        if (OSUtils.hasInternetConnection(requireActivity())){
            mFirstPayment = false;
            try {
                try(Realm realm = Realm.getDefaultInstance()) {
                    WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                    String currencyCode = wallet.getWalletCurrencyCode();
                    WordlineManager.INSTANCE.initClientToken(requireActivity(),
                            mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)),
                            currencyCode, SmartVendingApplication.appContext, item.getId());
                }
            } catch (Exception e) {
                CrashlyticsManager.INSTANCE.sendLogForGenericError(e, "WORDLINE", "WORDLINE ONE CLICK ERROR");
                CrashlyticsManager.INSTANCE.reportException(e);
            }
        }else {
            if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title))
                        .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }
        }
    }

    /**
     * Deletes a saved method according to its runtime type. Types not listed are ignored, even
     * when online.
     */
    private void deleteOneClickPayment(PaymentMethod item) {
        if (OSUtils.hasInternetConnection(getContext())){
            if(item instanceof PaymentMethodEasytransac){
                PaymentMethodEasytransac et = (PaymentMethodEasytransac) item;
                EasyTransacManager.INSTANCE.deleteEasytransacOneClick(getContext(), et);
            }else if(item instanceof PaymentMethodXpay){
                PaymentMethodXpay tmp = (PaymentMethodXpay) item;
                XPayManager.getInstance(getContext()).deleteOneClickPayment(tmp);
            }else if(item instanceof PaymentMethodCloudpayments){
                PaymentMethodCloudpayments oc = (PaymentMethodCloudpayments) item;
                CloudpaymentsManager.INSTANCE.deleteCloudpaymentsOneClick(getContext(), oc);
            }else if(item instanceof PaymentMethodWordline){
                PaymentMethodWordline wl = (PaymentMethodWordline) item;
                WordlineManager.INSTANCE.deleteWordlineOneClick(SmartVendingApplication.appContext, wl);
            }
        } else {
            if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title))
                        .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }
        }
    }

    /**
     * EasyTransac success without a finalize step. It logs the end event and a credit_card
     * analytics event, then shows the success state.
     */
    @Subscribe
    public void onGenericSuccessWithoutFinalizeEvent(GenericSuccessWithoutFinalize genericSuccessWithoutFinalize){
        BigDecimal creditPackage = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            EventsLog.INSTANCE.logEvent(
                    LoggableEvents.Events.ONLINE_PAYMENT_END,
                    new OnlinePaymentEndData(
                            wallet.getWalletBrand(),
                            wallet.getWalletCredit().floatValue(),
                            creditPackage.floatValue(),
                            genericSuccessWithoutFinalize.paymentId,
                            -1,
                            "",
                            "EASYTRANSAC"
                    )
            );

            AnalyticsManager.getInstance(requireContext()).logOnlineRechargeEvent(
                    creditPackage.floatValue(),
                    wallet.getWalletCurrencyCode(),
                    wallet.getWalletBrand(),
                    "credit_card"
            );
        }
        handlePaymentSuccessAnimation(true);
        handlePaymentWizardTextVisibility(false);
        // INVISIBLE keeps the view's layout space, so the surrounding views do not shift.
        mChoosePaymentMethod.setVisibility(View.INVISIBLE);
    }

    /**
     * Same flow as EasyTransac success, logged as "WORDLINE" and without an analytics event.
     */
    @Subscribe
    public void onWordlineSuccessWithoutFinalizeEvent(WordlineSuccessWithoutFinalizeEvent wordlineSuccessWithoutFinalizeEvent){
        BigDecimal creditPackage = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            EventsLog.INSTANCE.logEvent(
                    LoggableEvents.Events.ONLINE_PAYMENT_END,
                    new OnlinePaymentEndData(
                            wallet.getWalletBrand(),
                            wallet.getWalletCredit().floatValue(),
                            creditPackage.floatValue(),
                            wordlineSuccessWithoutFinalizeEvent.paymentId,
                            -1,
                            "",
                            "WORDLINE"
                    )
            );
        }
        handlePaymentSuccessAnimation(true);
        handlePaymentWizardTextVisibility(false);
        mChoosePaymentMethod.setVisibility(View.INVISIBLE);
    }

    @Subscribe
    public void onHandleProgressBarInCreditRechargeFragment(HandleProgressBarInCreditRechargeFragment event) {
        handleProgressBar(event.show);
        // The loading animation is always stopped, whether the progress state is being shown or
        // hidden.
        handleLoadingAnimation(false);
    }

    /**
     * show = true shows the wizard text, hides the current credit and disables the header; show =
     * false reverses all three.
     */
    private void handleProgressBar(boolean show) {
        handlePaymentWizardTextVisibility(show);
        handleCurrentCreditVisibility(!show);
        handleEnableHeader(!show);

    }

    @Subscribe
    public void onLoadingAnimation(LoadingAnimation animation) {
        handleLoadingAnimation(animation.startAnimation);
    }

    @Subscribe
    public void onShowAnimationRechargeFragment(ShowAnimationRechargeFragment showAnimationRechargeFragment) {
        ((CreditRechargeActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Posting to the main looper runs the success UI on the main thread after the current
        // message has finished, whatever thread delivered the event.
        new Handler(Looper.getMainLooper()).post(() -> {
            handlePaymentSuccessAnimation(true);
            handlePaymentWizardTextVisibility(true);
            try (Realm realm = Realm.getDefaultInstance()) {
                UserWalletDAO.getCurrentWallet(realm);
            }
            AlertDialogManager.INSTANCE.showFullScreenCheckDialog(
                    requireActivity(),
                    R.string.ok_recharge,
                    getString(R.string.wallet_credit_updated),
                    R.string.generic_close,
                    () -> {
                        // Touch is re-enabled before leaving. A CreditRechargeActivity host is
                        // closed with RESULT_OK so its caller can react; a MainPageActivity host
                        // switches to the home tab; any other host only gets touch back.
                        ViewUtil.enableDisableTouchInView(getActivity(), true);
                        if (getActivity() instanceof CreditRechargeActivity) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else if (getActivity() instanceof MainPageActivity) {
                            ((MainPageActivity) getActivity()).moveToHomeTab();
                        }
                        // The dialog callback is a Kotlin function type, so the lambda must return
                        // Unit.
                        return Unit.INSTANCE;
                    },
                    null,
                    null
            );
        });
    }
    //region BRAIN TREE
    @Subscribe
    public void onOpenBrainTreePaymentEvent(OpenBrainTreePaymentEvent creditPackage) {
        if (hasWalletEdenredEnabled()) {
            new OneClickPaymentMethodBottomSheet(getContext(), null,
                    new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
                        @Override
                        public void onAddNewMethod() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // intValue drops the fraction, so a package of 12.50 stores mAmount =
                            // 12, while onBraintreeSubmit still gets the full string "12.50".
                            // Anything reading mAmount sees whole units only.
                            mAmount = creditPackage.creditPackage.intValue();
                            onBraintreeSubmit(creditPackage.creditPackage.toString());
                        }

                        @Override
                        public void onItemClick(PaymentMethod item) {
                        }

                        @Override
                        public void onItemSwipeToDelete(PaymentMethod item) {

                        }

                        @Override
                        public void onSatispayClicked() {

                        }

                        @Override
                        public void onGpayClicked() {

                        }

                        @Override
                        public void onEdenredClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            startEdenredFlow();
                        }
                    }).show();
        } else {
            mAmount = creditPackage.creditPackage.intValue();
            onBraintreeSubmit(creditPackage.creditPackage.toString());
        }
    }

    /**
     * A Braintree rejection returns the UI to idle and restores the button text. The dialog tag
     * prevents duplicates.
     */
    @Subscribe
    public void onShowBraintreeErrorInCreditRechargeFragment(ShowBraintreeErrorInCreditRechargeFragment showPaymentErrorDialog) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        mBraintreeText.setText(getString(R.string.init_payment));
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("BRAINTREE_PAYMENT_REJECTED") == null) {
            ErrorDialog.newInstance(getString(R.string.braintree_payment_rejected), getString(R.string.notice_dialog_title))
                    .show(requireActivity().getSupportFragmentManager(), "BRAINTREE_PAYMENT_REJECTED");
        }
    }

    /**
     * A client-token failure resets the UI the same way but shows the "not enabled" dialog.
     */
    @Subscribe
    public void onShowBraintreeErrorInClientTokenRechargeFragment(ShowBraintreeErrorInClientTokenRechargeFragment showBraintreeErrorInClientTokenRechargeFragment) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        mBraintreeText.setText(getString(R.string.init_payment));
        // This tag is shared with the XPay error handler below, so only one "payment not enabled"
        // dialog can be open at a time, whichever handler fires first.
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
            ErrorDialog.newInstance(getString(R.string.braintree_payment_not_enabled), getString(R.string.notice_dialog_title))
                    .show(requireActivity().getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
        }
    }
    //endregion

    @Subscribe
    public void onShowXPayErrorInCreditRechargeFragment(ShowXPayErrorInCreditRechargeFragment showXPayErrorInCreditRechargeFragment) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        mBraintreeText.setText(getString(R.string.init_payment));
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
            ErrorDialog.newInstance(getString(R.string.braintree_payment_not_enabled), getString(R.string.notice_dialog_title))
                    .show(requireActivity().getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
        }
    }

}
