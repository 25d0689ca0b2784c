package com.renrafen.vending.ui.fragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import com.braintreepayments.api.DropInListener;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.event.CreateEasytransacOneClickPaymentsEvent;
import com.renrafen.vending.manager.eventbus.event.CreateWordlineOneClickPaymentsEvent;
import com.renrafen.vending.manager.eventbus.event.CreateXpayOneClickPaymentsEvent;
import com.renrafen.vending.manager.eventbus.event.OpenFondyBottomSheetPaymentMethods;
import com.renrafen.vending.manager.eventbus.event.OpenFondyPaymentEvent;
import com.renrafen.vending.manager.payments.XPayManager;
import com.renrafen.vending.model.dto.PaymentMethod;
import com.renrafen.vending.model.dto.PaymentMethodEasytransac;
import com.renrafen.vending.model.dto.PaymentMethodWordline;
import com.renrafen.vending.model.dto.PaymentMethodXpay;
import com.renrafen.vending.model.dto.SupportedPaymentMethods;
import com.renrafen.vending.model.type.ServiceListType;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.activity.FondyPaymentActivity;
import com.renrafen.vending.ui.widget.bottomsheet.OneClickPaymentMethodBottomSheet;
import com.renrafen.vending.ui.widget.bottomsheet.SupportedPaymentMethodsBottomSheet;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.util.OSUtils;
import com.squareup.otto.Subscribe;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Recharge screen. It listens for Otto events from each payment provider and either offers a sheet
 * of saved one-click methods and wallets or goes directly to entering a new payment method.
 */
public class CreditRechargeFragment extends TrackedFragment implements XPayErrorDialog.XPayErrorDialogListener, XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener, DropInListener {

    /**
     * Position in mCodCreditPackage of the package the user picked. It starts at the first
     * package.
     */
    private int mIndexCreditPackage = 0;

    private List<String> mCodCreditPackage;
    private Map<String, BigDecimal> mLookUpCreditPackage;
    private View mChoosePaymentMethod;

    private long mLastClickTime;
    private List<PaymentMethodXpay> paymentMethodsXpay;
    private List<PaymentMethodEasytransac> paymentMethodsEasytransac;
    private List<PaymentMethodWordline> paymentMethodsWordline;
    private boolean mFirstPayment;
    private boolean isFromGpay;
    private Float satispayAmountForLog;


    /**
     * Otto delivers this only while the fragment is registered on the bus. The Xpay sheet is the
     * only one that also offers Satispay and Google Pay.
     */
    @Subscribe
    public void onCreateXpayOneClickPaymentsEvent(CreateXpayOneClickPaymentsEvent event) {
        paymentMethodsXpay = event.xpayPaymentsMethodResponse.getOneClickPayments();

        // Wallet Edenred
        boolean walletEdenredEnabled = hasWalletEdenredEnabled();
        // The sheet opens if there is at least one saved Xpay card or Satispay, Google Pay or
        // Edenred is available. Otherwise the flow goes straight to adding a new card. The list
        // handed to the sheet may be null when only those other options apply.
        if ((paymentMethodsXpay != null && !paymentMethodsXpay.isEmpty()) || XPayManager.hasSatispay || XPayManager.hasGooglePay || walletEdenredEnabled) {
            OneClickPaymentMethodBottomSheet oneClickPaymentMethodBottomSheet =
                    new OneClickPaymentMethodBottomSheet(getContext(), paymentMethodsXpay, new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
                        @Override
                        public void onItemSwipeToDelete(PaymentMethod paymentMethod) {
                            // A single mLastClickTime is shared by every callback of the sheet.
                            // Any accepted tap blocks all the other actions, not just the same
                            // one, for 1000 ms of elapsedRealtime.
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            deleteOneClickPayment(paymentMethod);
                        }

                        @Override
                        public void onItemClick(PaymentMethod paymentMethod) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // Only Xpay methods are acted on. A tap on any other PaymentMethod
                            // type is ignored.
                            if(paymentMethod instanceof PaymentMethodXpay) {
                                PaymentMethodXpay paymentMethodXpays = (PaymentMethodXpay) paymentMethod;
                                makeXpayOneClick(paymentMethodXpays);
                            }
                        }

                        @Override
                        public void onAddNewMethod() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }

                            mLastClickTime = SystemClock.elapsedRealtime();

                            // Check internet connection
                            if (OSUtils.hasInternetConnection(requireActivity())) {
                                // mFirstPayment is set before the client starts, so the flow that
                                // follows treats this as a new method rather than a saved
                                // one-click card.
                                mFirstPayment = true;
                                // The amount is found in two steps: the selected index picks a
                                // package code, and the code picks the BigDecimal amount. A code
                                // missing from mLookUpCreditPackage passes null on.
                                initXPayClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), null);
                            } else {
                                // The tag lookup keeps repeated taps while offline from stacking
                                // several identical error dialogs.
                                if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                                    ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
                                }
                            }
                        }

                        @Override
                        public void onEdenredClicked() {
                            // This callback only checks the shared 1000 ms window. It leaves
                            // mLastClickTime unchanged, so repeated Edenred taps are not spaced
                            // from one another.
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }

                            startEdenredFlow();
                        }

                        @Override
                        public void onSatispayClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }

                            mLastClickTime = SystemClock.elapsedRealtime();

                            // The package amount is turned into minor units for Satispay, so 5
                            // becomes 500. intValueExact throws ArithmeticException when the
                            // amount has a non-zero fraction such as 2.50, and the int product
                            // wraps for amounts above 21474836.
                            Integer amount = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)).intValueExact() * 100;
                            // Float copy of the same amount in major units, kept for logging.
                            satispayAmountForLog = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)).floatValue();
                            XPayManager.getInstance(SmartVendingApplication.appContext).callSatispayInit(amount, requireActivity());
                        }

                        @Override
                        public void onGpayClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // The PAGOPA_ID argument is forwarded only when the fragment has
                            // arguments. A missing key also gives null.
                            if (getArguments() != null)
                                XPayManager.getInstance(SmartVendingApplication.appContext).callXpayInitForGpay(null, requireActivity(), getArguments().getString("PAGOPA_ID"));
                            else
                                XPayManager.getInstance(SmartVendingApplication.appContext).callXpayInitForGpay(null, requireActivity(), null);
                        }
                    });
            oneClickPaymentMethodBottomSheet.show();
        } else {
            mFirstPayment = true;
            initXPayClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), null);
        }
    }

    /**
     * Returns true only when the current wallet lists a priority item whose service type equals
     * the EDENRED enum name. It returns false when there is no wallet or the list is null or
     * empty. Any exception, including a null service type, is reported and also yields false.
     * try-with-resources closes the Realm instance on every path.
     */
    private static boolean hasWalletEdenredEnabled() {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
            if (currentWallet != null
                    && currentWallet.getWalletServicePriorityItems() != null
                    && !currentWallet.getWalletServicePriorityItems().isEmpty()) {
                return currentWallet.getWalletServicePriorityItems()
                        .stream()
                        .anyMatch(walletServicePriorityItemEntity -> walletServicePriorityItemEntity.getServiceType().equals(ServiceListType.EDENRED.name()));
            }

            return false;
        } catch (Exception e) {
            CrashlyticsManager.INSTANCE.reportException(e);

            return false;
        }
    }

    /**
     * In the Fondy flow the sheet opens only for Edenred and gets no saved methods. Only "add
     * new", which leads to the Fondy method chooser, and Edenred do anything; the other callbacks
     * are empty.
     */
    @Subscribe
    public void onOpenFondyBottomSheetPaymentMethods(OpenFondyBottomSheetPaymentMethods event) {
        boolean walletEdenredEnabled = hasWalletEdenredEnabled();

        if (walletEdenredEnabled) {
            OneClickPaymentMethodBottomSheet oneClickPaymentMethodBottomSheet =
                    new OneClickPaymentMethodBottomSheet(getContext(), null, new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
                        @Override
                        public void onItemSwipeToDelete(PaymentMethod paymentMethod) {

                        }

                        @Override
                        public void onItemClick(PaymentMethod paymentMethod) {

                        }

                        @Override
                        public void onAddNewMethod() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();

                            showFondyBottomSheet(event);
                        }

                        @Override
                        public void onEdenredClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }

                            startEdenredFlow();
                        }

                        @Override
                        public void onSatispayClicked() {

                        }

                        @Override
                        public void onGpayClicked() {

                        }
                    });
            oneClickPaymentMethodBottomSheet.show();
        } else {
            showFondyBottomSheet(event);
        }
    }

    /**
     * Shows the Fondy method chooser. A card choice opens the card activity, and Google Pay builds
     * the activity intent from the init response and the wallet currency.
     */
    private void showFondyBottomSheet(OpenFondyBottomSheetPaymentMethods event) {
        event.getSupportedPaymentMethodTypes();

        SupportedPaymentMethodsBottomSheet supportedPaymentMethodsBottomSheet = new SupportedPaymentMethodsBottomSheet(requireContext(), selected -> {

            if (selected.equalsIgnoreCase(SupportedPaymentMethods.CREDIT_CARD.name())) {

                // Posting to the main looper starts the card activity on the main thread after the
                // selection callback has returned.
                new Handler(Looper.getMainLooper()).post(() -> startFondyPaymentActivity(new OpenFondyPaymentEvent(event.getFondyInitResponse())));
            } else if (selected.equalsIgnoreCase(SupportedPaymentMethods.GPAY.name())) {
                isFromGpay = true;


                Intent paymentActivity = new Intent(requireActivity(), FondyPaymentActivity.class);
                // The currency is read while this Realm instance is open, because the entity
                // cannot be used after close. A missing current wallet makes getWalletCurrencyCode
                // throw.
                try (Realm realm = Realm.getDefaultInstance()) {
                    WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                    paymentActivity.putExtra("currency", currentWallet.getWalletCurrencyCode());
                }
                paymentActivity.putExtra("merchant_id", event.getFondyInitResponse().getMerchantId());
                paymentActivity.putExtra("amount_multiplier", event.getFondyInitResponse().getAmountMultiplicativeFactor());
                // toBigInteger drops the fraction, so a selected credit of 12.50 is sent as 12.
                // Any scaling by the amount_multiplier extra happens in the receiving activity.
                paymentActivity.putExtra("amount", getCreditSelected().toBigInteger().intValue());
                paymentActivity.putExtra("order_number", event.getFondyInitResponse().getOrderNumber());
                paymentActivity.putExtra("order_number", event.getFondyInitResponse().getOrderNumber());
                paymentActivity.putExtra("from_gpay", true);
                // The result comes back to this fragment's onActivityResult under request code
                // 807. isFromGpay, set above, records that Google Pay was chosen.
                startActivityForResult(paymentActivity, 807);
            }
        }, di -> {
            handleLoadingAnimation(false);
            mChoosePaymentMethod.setVisibility(View.VISIBLE);
        });
        supportedPaymentMethodsBottomSheet.show();
    }

    @Subscribe
    public void onCreateEasytransacOneClickPaymentsEvent(CreateEasytransacOneClickPaymentsEvent event) {
        // Easytransac offers saved cards and Edenred only. Satispay and Google Pay callbacks below
        // are only debounced and start nothing.
        paymentMethodsEasytransac = event.easytransacPaymentsMethodResponse.getOneClickPayments();
        boolean walletEdenredEnabled = hasWalletEdenredEnabled();

        // With no saved Easytransac card and no Edenred, the sheet is skipped and a new-card
        // payment starts at once.
        if ((paymentMethodsEasytransac != null && !paymentMethodsEasytransac.isEmpty()) || walletEdenredEnabled) {
            OneClickPaymentMethodBottomSheet oneClickPaymentMethodBottomSheet =
                    new OneClickPaymentMethodBottomSheet(getContext(), paymentMethodsEasytransac, new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
                        @Override
                        public void onItemSwipeToDelete(PaymentMethod paymentMethod) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            deleteOneClickPayment(paymentMethod);
                        }

                        @Override
                        public void onItemClick(PaymentMethod paymentMethod) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            if(paymentMethod instanceof PaymentMethodEasytransac) {
                                PaymentMethodEasytransac paymentMethodXpays = (PaymentMethodEasytransac) paymentMethod;
                                makeEasyTransacOneClickPayment(paymentMethodXpays);
                            }

                        }

                        @Override
                        public void onAddNewMethod() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }

                            mLastClickTime = SystemClock.elapsedRealtime();

                            // Check internet connection
                            if (OSUtils.hasInternetConnection(requireActivity())) {
                                mFirstPayment = true;

                                try (Realm realm = Realm.getDefaultInstance()) {
                                    WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                                    // Easytransac is started with the wallet country code.
                                    // Wordline below uses the currency code instead. A null
                                    // current wallet throws here.
                                    initEasyTransacClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), currentWallet.getWalletCountryCode(), currentWallet.getWalletRechargeServiceWorksWithNotification());
                                }

                            } else {
                                if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                                    ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
                                }
                            }

                        }

                        @Override
                        public void onEdenredClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }

                            startEdenredFlow();
                        }

                        @Override
                        public void onSatispayClicked() {

                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                        }

                        @Override
                        public void onGpayClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                        }
                    });
            oneClickPaymentMethodBottomSheet.show();
        } else {
            mFirstPayment = true;
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                initEasyTransacClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), currentWallet.getWalletCountryCode(), currentWallet.getWalletRechargeServiceWorksWithNotification());
            }
        }
    }

    @Subscribe
    public void onCreateWordlineOneClickPaymentsEvent(CreateWordlineOneClickPaymentsEvent event) {
        // Wordline follows the same rules as Easytransac: saved cards or Edenred open the sheet,
        // otherwise a new-card payment starts directly.
        paymentMethodsWordline = event.wordlinePaymentsMethodResponse.getOneClickPayments();
        boolean walletEdenredEnabled = hasWalletEdenredEnabled();

        if ((paymentMethodsWordline != null && !paymentMethodsWordline.isEmpty()) || walletEdenredEnabled) {
            OneClickPaymentMethodBottomSheet oneClickPaymentMethodBottomSheet =
                    new OneClickPaymentMethodBottomSheet(getContext(), paymentMethodsWordline, new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
                        @Override
                        public void onItemSwipeToDelete(PaymentMethod paymentMethod) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            deleteOneClickPayment(paymentMethod);
                        }

                        @Override
                        public void onItemClick(PaymentMethod paymentMethod) {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            if(paymentMethod instanceof PaymentMethodWordline) {
                                PaymentMethodWordline paymentMethodXpays = (PaymentMethodWordline) paymentMethod;
                                makeWordlineOneClickPayment(paymentMethodXpays);
                            }
                        }

                        @Override
                        public void onAddNewMethod() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }

                            mLastClickTime = SystemClock.elapsedRealtime();

                            // Check internet connection
                            if (OSUtils.hasInternetConnection(requireActivity())) {
                                mFirstPayment = true;
                                try (Realm realm = Realm.getDefaultInstance()) {
                                    WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                                    // Wordline takes the wallet currency code and the notification
                                    // flag, read while the Realm instance is still open.
                                    initWordlineClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), currentWallet.getWalletCurrencyCode(), currentWallet.getWalletRechargeServiceWorksWithNotification());
                                }

                            } else {
                                if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                                    ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
                                }
                            }

                        }

                        @Override
                        public void onEdenredClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }

                            startEdenredFlow();
                        }

                        @Override
                        public void onSatispayClicked() {

                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                        }

                        @Override
                        public void onGpayClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                        }
                    });
            oneClickPaymentMethodBottomSheet.show();
        } else {
            mFirstPayment = true;
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                initWordlineClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), currentWallet.getWalletCurrencyCode(), currentWallet.getWalletRechargeServiceWorksWithNotification());
            }
        }
    }

}
