package com.renrafen.vending.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInListener;
import com.braintreepayments.api.DropInRequest;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.payments.BrainTreeClientTokenProvider;
import com.renrafen.vending.manager.payments.BraintreeManager;
import com.renrafen.vending.manager.payments.ChromeTabResultHelper;
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager;
import com.renrafen.vending.model.CreditProblemInfo;
import com.renrafen.vending.model.dto.PaymentMethodCloudpayments;
import com.renrafen.vending.model.dto.PaymentMethodEasytransac;
import com.renrafen.vending.model.dto.PaymentMethodWordline;
import com.renrafen.vending.model.dto.PaymentMethodXpay;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.activity.CreditRechargeActivity;
import com.renrafen.vending.ui.activity.MainPageActivity;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.ProgressDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.RechargeViewOpenedData;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;
import it.evroza.xpay.XPay;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recharge screen: the user steps through credit packages built from the current wallet's recharge
 * step and ceiling, then starts a payment after a recovery check. Listens for XPay error dialogs
 * and Braintree drop-in results.
 */
public class CreditRechargeFragment extends TrackedFragment implements XPayErrorDialog.XPayErrorDialogListener, XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener, DropInListener {

    public static final String TAG = "CreditRechargeFragment";
    public static final String XPAY_PAYMENT_REJECTED = "XPAY_PAYMENT_REJECTED";
    public static final String CHARGE_AMOUNT_ERROR_TAG = "CHARGE_AMOUNT_ERROR_TAG";
    public static final String BRAINTREE_PAYMENT_REJECTED = "BRAINTREE_PAYMENT_REJECTED";
    public static final String NO_PAYMENT_GATEWAY_COMPATIBLE = "NO_PAYMENT_GATEWAY_COMPATIBLE";
    public static final String NO_RECHARGE_WALLET_NOT_SET_TAG = "NO_RECHARGE_WALLET_NOT_SET_TAG";
    public static final String PAYMENT_NOT_ENABLE = "PAYMENT_NOT_ENABLE";
    public static final String CLIENT_TOKEN_EMPTY = "CLIENT_TOKEN_EMPTY";
    public static final String RBKMONEY_DIALOG_TAG = "RBKMONEY_DIALOG_TAG";
    private static final String MAX_CREDIT_ACCEPTED = "MAX_CREDIT_ACCEPTED";
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final int FROM_XPAY_ERROR_REPORT = 0;
    public static final int FROM_REQUEST_CODE_CHECKOUT = 1;
    public static final int FROM_CLOUD_PAYMENTS_PAY = 3;
    public static final int DROP_IN_REQUEST = 4;
    public static final int NEXI_GPAY = 5;
    private static final String XPAY_ERROR_DIALOG = "XPAY_ERROR_DIALOG";
    private static final String CONFIRM_RECHARGE_ON_CURRENT_WALLET_DIALOG = "CONFIRM_RECHARGE_ON_CURRENT_WALLET_DIALOG";

    private XPay xPay;
    private boolean mXpayDeviceRooted;
    private boolean checkXpayInit;
    private boolean checkXpayFinalize;
    private boolean isFromGpay;
    private boolean showSpinner;
    private String timeoutConverted;
    private boolean mFirstPayment;
    private int mOpenTicketId;
    private int mIndexCreditPackage = 0;
    private int mCreditPackPreset;
    private int mAmount;
    private Activity currentActivity;
    private List<String> mCodCreditPackage;
    private Map<String, BigDecimal> mLookUpCreditPackage;
    private TextView mCreditPackage;
    private TextView mCreditCurrency;
    private TextView mCurrencySymbol;
    private TextView mUserCredit;
    private View mNextArrow;
    private View mBackArrow;
    private View mChoosePaymentMethod;
    private LottieAnimationView mPaymentSuccessAnim;
    private LottieAnimationView mLoadingAnim;
    private boolean refreshUiMutex = false;
    private boolean mDisableBackpress;
    /**
     * Created when the fragment is constructed, so it exists before any view does.
     */
    private ProgressDialog mProgressDialog = ProgressDialog.newInstance(R.string.please_wait);
    private TextView mBraintreeText, mCurrentCreditTitle, mSelectCreditText;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final RecoveryTransactionManager recoveryTransactionManager = new RecoveryTransactionManager();
    private final boolean mButtonMutex = false;
    private long mLastClickTime = 0;
    private Float satispayAmountForLog = null;
    private CreditProblemInfo creditProblemInfo;
    private ChromeTabResultHelper helper;
    public DropInRequest dropInRequest;
    private DropInClient dropInClient;
    private FrameLayout spinner;
    private List<PaymentMethodXpay> paymentMethodsXpay;
    private List<PaymentMethodCloudpayments> paymentMethodsCloudpayments;
    private List<PaymentMethodWordline> paymentMethodsWordline;
    private List<PaymentMethodEasytransac> paymentMethodsEasytransac;
    private String mNamePaymentMethod;
    private ImageView logoImg;
    private TextView walletName;
    private TextView satispayWarnTitle;
    private TextView satispayWarnSubtitle;

    /**
     * sectionNumber is stored as CREDIT_PACK_PRESET, where -1 means no preset. Every call logs a
     * recharge-view-opened event.
     */
    public static CreditRechargeFragment newInstance(int sectionNumber, String pagoPaId) {
        CreditRechargeFragment creditRechargeFragment = new CreditRechargeFragment();
        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECHARGE_VIEW_OPENED, new RechargeViewOpenedData());
        Bundle args = new Bundle();
        args.putInt("CREDIT_PACK_PRESET", sectionNumber);
        args.putString("PAGOPA_ID", pagoPaId);
        creditRechargeFragment.setArguments(args);
        return creditRechargeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = requireActivity();
        initPackage();

        dropInRequest = new DropInRequest();
        // The listener is attached right after construction, so results of the drop-in flow arrive
        // through this fragment's DropInListener callbacks.
        dropInClient = new DropInClient(this, dropInRequest, new BrainTreeClientTokenProvider(requireActivity()));
        dropInClient.setListener(this);
    }

    private void initPackage() {
        // Both collections are rebuilt on every call, because this runs from onCreate and again
        // after each recovery in onResume. Appending to the old lists would duplicate the
        // "ARG-000" codes.
        mCodCreditPackage = new ArrayList<>();
        mLookUpCreditPackage = new HashMap<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            /*
                Set package onto credit view
             */
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            int maxStepNum;
            if (wallet != null && wallet.getWalletOnlineRechargeMaxStepNum() != 0) {
                maxStepNum = wallet.getWalletOnlineRechargeMaxStepNum();
            } else {
                // A missing wallet or a maximum step count of 0 falls back to ten steps.
                maxStepNum = 10;
            }
            for (int i = 1; i <= maxStepNum; i++) {
                BigDecimal bigD = new BigDecimal(i * wallet.getWalletOnlineRechargeStep());
                BigDecimal maxCredit;
                // A PagoPa ceiling of -1 means it is unset, so the general wallet ceiling applies
                // instead.
                if (wallet.getWalletMaxVmCreditPagoPa().compareTo(new BigDecimal(-1)) != 0) {
                    maxCredit = wallet.getWalletMaxVmCreditPagoPa();
                } else {
                    maxCredit = wallet.getWalletMaxVmCredit();
                }
                // A package is kept when its amount is at most the ceiling minus one step, or when
                // the ceiling is -1, which means no limit. Example: step 5, ceiling 20, ten steps
                // gives 5, 10 and 15 as "ARG-0001" to "ARG-0003", and drops 20 and above.
                if (bigD.compareTo(maxCredit.subtract(new BigDecimal(wallet.getWalletOnlineRechargeStep()))) <= 0 || maxCredit.compareTo(new BigDecimal(-1)) == 0) {
                    mCodCreditPackage.add("ARG-000" + i);
                    mLookUpCreditPackage.put("ARG-000" + i, bigD);
                }
            }
            if (wallet.getWalletDefaultOnlineRechargeStep() != null) {
                // Turns the default amount into a zero-based package index, with the result
                // truncated. Example: default 15 with step 5 gives index 2, the third package. A
                // default below one step gives a negative index, which falls back to 0.
                int index = (int) (wallet.getWalletDefaultOnlineRechargeStep() / wallet.getWalletOnlineRechargeStep()) - 1;
                if (index >= 0) {
                    mIndexCreditPackage = index;
                } else {
                    mIndexCreditPackage = 0;
                }
            }
            // A preset of -1 means none. Otherwise it is applied after the wallet default, so it
            // overrides that default.
            mCreditPackPreset = getArguments().getInt("CREDIT_PACK_PRESET");
            if (mCreditPackPreset != -1) {
                setCreditPreset(mCreditPackPreset);
            }
            if (wallet.getWalletOnlineRechargeService() != null) {
                if (wallet.getWalletOnlineRechargeService().equals("BRAINTREE")) {
                    // requireActivity throws when the fragment is not attached, so the Braintree
                    // drop-in is started only while attached.
                    if (isAdded()) {
                        BraintreeManager.getInstance(SmartVendingApplication.appContext).startDropInRequest(requireActivity());

                    }
                }
            }

        } catch (NullPointerException nullPointerException) {
            CrashlyticsManager.INSTANCE.reportException(nullPointerException);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus and HTTP registration is paired with the unregistration in onPause, so events reach
        // this fragment only while it is resumed.
        BusManager.getInstance().register(this);
        HttpManager.getInstance().registerHttpManager(requireActivity());

        // The UI is built only after the recovery call answers, so the packages and screen state
        // reflect any recovered transaction. The loading animation covers the wait.
        if (OSUtils.hasInternetConnection(requireActivity())) {
            handleLoadingAnimation(true);
            recoveryTransactionManager.makeRecoveryCall(false, requireActivity(), new RecoveryTransactionManager.RecoveryTransactionCallback() {
                @Override
                public void onRecoverySuccess(Activity activity) {
                    initPackage();
                    initialize();
                    handleLoadingAnimation(false);
                }

                @Override
                public void successWithNoNfcOrTransaction(Activity activity) {
                    initPackage();
                    initialize();
                    handleLoadingAnimation(false);
                }

                @Override
                public void onMoveToHome() {
                    // When recovery sends the user home, a standalone recharge activity is closed,
                    // while inside the main page only the tab switches.
                    handleLoadingAnimation(false);
                    if (requireActivity() instanceof CreditRechargeActivity) {
                        requireActivity().finish();
                    } else {
                        if (requireActivity() instanceof MainPageActivity) {
                            ((MainPageActivity) requireActivity()).moveToHomeTab();
                        }
                    }
                }
            });
        } else {
            handleLoadingAnimation(false);
            // The tag lookup keeps repeated resumes from stacking a second no-connection dialog.
            if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title));
                dialog.show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }
        }
    }

    @Override
    public void onPause() {
        BusManager.getInstance().unregister(this);
        HttpManager.getInstance().unregisterHttpManager(requireActivity());
        refreshUiMutex = false;
        super.onPause();
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_CreditRecharge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_credit_recharge, container, false);
        mNextArrow = rootView.findViewById(R.id.nextArrow);
        mBackArrow = rootView.findViewById(R.id.backArrow);
        mCreditPackage = rootView.findViewById(R.id.creditPackage);
        mCreditCurrency = rootView.findViewById(R.id.credit_currency);
        mUserCredit = rootView.findViewById(R.id.userCredit);
        mChoosePaymentMethod = rootView.findViewById(R.id.choose_payment_method);
        mBraintreeText = rootView.findViewById(R.id.braintreeText);
        mPaymentSuccessAnim = rootView.findViewById(R.id.animation_view);
        mCurrentCreditTitle = rootView.findViewById(R.id.currentCreditTitle);
        mLoadingAnim = rootView.findViewById(R.id.loading);
        mSelectCreditText = rootView.findViewById(R.id.selectCreditText);
        mCurrencySymbol = rootView.findViewById(R.id.currencySymbol);
        logoImg = rootView.findViewById(R.id.logo_img);
        walletName = rootView.findViewById(R.id.wallet_name);
        spinner = rootView.findViewById(R.id.spinnerContainer);
        satispayWarnTitle = rootView.findViewById(R.id.satispayTitleWarning);
        satispayWarnSubtitle = rootView.findViewById(R.id.satispaySubtitleWarning);
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            if (wallet != null) {
                // CURRENCY-----------------------------------------------
                String currency = wallet.getWalletCurrencyCode();
                WidgetUtil.setCurrencySymbol(mCurrencySymbol, currency);
            }
        }

        //CREATE AN UP AND DOWN BUTTONS BY TOUCH
        mNextArrow.setOnClickListener(v -> {
            // The index stays within 0 to size - 1. The display refreshes even when an arrow is
            // pressed at either end.
            if (mIndexCreditPackage < mCodCreditPackage.size() - 1) {
                mIndexCreditPackage++;
            }
            refreshUICreditPackage();
        });

        mBackArrow.setOnClickListener(v -> {
            if (mIndexCreditPackage > 0) {
                mIndexCreditPackage--;
            }
            refreshUICreditPackage();
        });

        mChoosePaymentMethod.setOnClickListener(v -> {
            // Taps within 1000 ms of the previous one are ignored. elapsedRealtime is used because
            // it is not affected by changes to the wall clock.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            setmDisableBackpress(true);
            // The button stays disabled until one of the recovery callbacks turns it back on,
            // which blocks a second payment start.
            mChoosePaymentMethod.setEnabled(false);
            if (OSUtils.hasInternetConnection(requireActivity())) {
                handleLoadingAnimation(true);
                recoveryTransactionManager.makeRecoveryCall(false, requireActivity(), new RecoveryTransactionManager.RecoveryTransactionCallback() {
                    @Override
                    public void onRecoverySuccess(Activity activity) {
                        // Credit is refreshed before the payment starts, so the payment runs on
                        // the state left after recovery.
                        refreshCreditAfterRecovery();
                        startPaymentProcess();
                        handleLoadingAnimation(false);
                        mChoosePaymentMethod.setEnabled(true);
                    }

                    @Override
                    public void successWithNoNfcOrTransaction(Activity activity) {
                        refreshCreditAfterRecovery();
                        startPaymentProcess();
                        handleLoadingAnimation(false);
                        mChoosePaymentMethod.setEnabled(true);
                    }

                    @Override
                    public void onMoveToHome() {
                        handleLoadingAnimation(false);
                        if (requireActivity() instanceof CreditRechargeActivity) {
                            requireActivity().finish();
                        } else {
                            if (requireActivity() instanceof MainPageActivity)
                                ((MainPageActivity) requireActivity()).moveToHomeTab();
                        }
                        mChoosePaymentMethod.setEnabled(true);
                    }
                });
            } else {
                if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                    ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title));
                    dialog.show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
                }
            }
            setmDisableBackpress(false);
        });

        // The preset is applied again here, in the same way as in initPackage, so the view starts
        // on the preset package.
        mCreditPackPreset = getArguments().getInt("CREDIT_PACK_PRESET");
        if (mCreditPackPreset != -1) {
            setCreditPreset(mCreditPackPreset);
        }

        return rootView;
    }

    private void initialize() {
        refreshUICreditPackage();
        refreshLogo();
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            // XPay initialised but not finalised means a payment is pending. When showSpinner is
            // set, the pay button is hidden and the Satispay warning is shown until the payment
            // completes.
            if (checkXpayInit && !checkXpayFinalize) {
                handlePaymentWizardTextVisibility(false);
                handleCurrentCreditVisibility(true);
                handleEnableHeader(true);
                if (showSpinner) {
                    handleLoadingAnimation(true);
                    mChoosePaymentMethod.setVisibility(View.INVISIBLE);
                    satispayWarnTitle.setVisibility(View.VISIBLE);
                    satispayWarnSubtitle.setVisibility(View.VISIBLE);
                } else {
                    handleLoadingAnimation(false);
                    mChoosePaymentMethod.setVisibility(View.VISIBLE);
                    satispayWarnTitle.setVisibility(View.INVISIBLE);
                    satispayWarnSubtitle.setVisibility(View.INVISIBLE);
                }
                mBraintreeText.setText(getString(R.string.init_payment));
                // The package selection is reset only while refreshUiMutex is set. onPause clears
                // it, so this reset does not repeat after the fragment resumes.
                if (refreshUiMutex) {
                    // refresh Ui in Credit Recharge Fragment
                    resetCreditPackage();
                }
            } else if (checkXpayFinalize && wallet != null && wallet.getWalletRechargeServiceWorksWithNotification()) {
                handlePaymentSuccessAnimation(true);
                handlePaymentWizardTextVisibility(false);
                mChoosePaymentMethod.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void startPaymentProcess() {
        // Needs at least one package, with mIndexCreditPackage inside mCodCreditPackage. A package
        // worth zero is refused with a dialog, and no payment starts.
        BigDecimal amountBD = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        if (amountBD.doubleValue() == 0) {
            ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.recharge_amount_error), getString(R.string.notice_dialog_title));
            dialog.show(requireActivity().getSupportFragmentManager(), CHARGE_AMOUNT_ERROR_TAG);
            return;
        }
        chooseMultiOrSingleWallet(amountBD);
    }


}
