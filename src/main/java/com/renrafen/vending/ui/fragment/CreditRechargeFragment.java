/*
 * Runs the wallet top-up screen. The user steps through credit packages built from the current
 * wallet's recharge step and cap, then pays through the online recharge service named on that
 * wallet. Package state lives in mCodCreditPackage, mLookUpCreditPackage and mIndexCreditPackage:
 * initPackage rebuilds them and every payment path reads them. A tap on the choose button runs a
 * recovery call, checks the cap and hands off to a service manager or to XPay directly. Later
 * steps arrive as Otto bus events, which reach the fragment only between onResume and onPause.
 * Custom Tabs, the Braintree drop-in and started activities report back through helper, the
 * DropInListener methods and onActivityResult.
 */
package com.renrafen.vending.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import com.airbnb.lottie.LottieAnimationView;
import com.braintreepayments.api.DropInClient;
import com.braintreepayments.api.DropInListener;
import com.braintreepayments.api.DropInRequest;
import com.braintreepayments.api.DropInResult;
import com.braintreepayments.api.ThreeDSecureRequest;
import com.braintreepayments.api.UserCanceledException;
import com.google.gson.Gson;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.CloudpaymentsUIReset;
import com.renrafen.vending.manager.eventbus.event.CreateCloudpaymentsOneClickPaymentsEvent;
import com.renrafen.vending.manager.eventbus.event.CreateEasytransacOneClickPaymentsEvent;
import com.renrafen.vending.manager.eventbus.event.CreateWordlineOneClickPaymentsEvent;
import com.renrafen.vending.manager.eventbus.event.CreateXpayOneClickPaymentsEvent;
import com.renrafen.vending.manager.eventbus.event.GenericRechargeErrorEvent;
import com.renrafen.vending.manager.eventbus.event.GenericSuccessWithoutFinalize;
import com.renrafen.vending.manager.eventbus.event.GetXPayMethod;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayFirstPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayOneClickClientEvent;
import com.renrafen.vending.manager.eventbus.event.HandleProgressBarInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.InitPaymentClient;
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalCancelEvent;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalConfirmEvent;
import com.renrafen.vending.manager.eventbus.event.OpenBrainTreePaymentEvent;
import com.renrafen.vending.manager.eventbus.event.OpenCloudpaymentsClientEvent;
import com.renrafen.vending.manager.eventbus.event.OpenEasyTransacClientEvent;
import com.renrafen.vending.manager.eventbus.event.OpenFondyBottomSheetPaymentMethods;
import com.renrafen.vending.manager.eventbus.event.OpenFondyPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.OpenRBKClientEvent;
import com.renrafen.vending.manager.eventbus.event.OpenWordlineClientEvent;
import com.renrafen.vending.manager.eventbus.event.OpenXpayFirstPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.OpenXpayOneClickClientEvent;
import com.renrafen.vending.manager.eventbus.event.PenPaymentErrorAlert;
import com.renrafen.vending.manager.eventbus.event.ResetCreditPackageChoosen;
import com.renrafen.vending.manager.eventbus.event.SetTextMessageInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowAnimationRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowBraintreeErrorInClientTokenRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowBraintreeErrorInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowCloudpaymentsErrorRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowPaymentErrorRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowXPayErrorInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowXPayHTTPErrorInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.StartGpayPaymentProcessEvent;
import com.renrafen.vending.manager.eventbus.event.StartSatispayPaymentProcessEvent;
import com.renrafen.vending.manager.eventbus.event.WordlineSuccessWithoutFinalizeEvent;
import com.renrafen.vending.manager.eventbus.event.XpayDeviceRooted;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.errors.ErrorCodes;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestFailed;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestSuccess;
import com.renrafen.vending.manager.payments.BrainTreeClientTokenProvider;
import com.renrafen.vending.manager.payments.BraintreeManager;
import com.renrafen.vending.manager.payments.ChromeTabResultHelper;
import com.renrafen.vending.manager.payments.CloudpaymentsManager;
import com.renrafen.vending.manager.payments.EasyTransacManager;
import com.renrafen.vending.manager.payments.FondyManager;
import com.renrafen.vending.manager.payments.RBKMoneyManager;
import com.renrafen.vending.manager.payments.WordlineManager;
import com.renrafen.vending.manager.payments.XPayManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager;
import com.renrafen.vending.model.CreditProblemInfo;
import com.renrafen.vending.model.dto.PaymentMethod;
import com.renrafen.vending.model.dto.PaymentMethodCloudpayments;
import com.renrafen.vending.model.dto.PaymentMethodEasytransac;
import com.renrafen.vending.model.dto.PaymentMethodWordline;
import com.renrafen.vending.model.dto.PaymentMethodXpay;
import com.renrafen.vending.model.dto.SupportedPaymentMethods;
import com.renrafen.vending.model.type.ServiceListType;
import com.renrafen.vending.persistence.dao.LogDAO;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.LogRealmEntity;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.activity.CreditRechargeActivity;
import com.renrafen.vending.ui.activity.FondyPaymentActivity;
import com.renrafen.vending.ui.activity.MainPageActivity;
import com.renrafen.vending.ui.activity.PrivacyAndTermsActivity;
import com.renrafen.vending.ui.automatic_reports.AutomaticReportsActivity;
import com.renrafen.vending.ui.eden_red.EdenRedUtil;
import com.renrafen.vending.ui.eden_red.EdenredActivity;
import com.renrafen.vending.ui.main_page.HomePageUtil;
import com.renrafen.vending.ui.nexi_gpay.NexiGpayPaymentActivity;
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.bottomsheet.OneClickPaymentMethodBottomSheet;
import com.renrafen.vending.ui.widget.bottomsheet.SupportedPaymentMethodsBottomSheet;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ConfirmOneClickDialog;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.NoticeNotificationCreditDialog;
import com.renrafen.vending.ui.widget.dialogs.ProgressDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketResponseDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorInCreditRechargeDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.EventModel;
import com.renrafen.vending.util.logger.logdatamodel.MaxVmCreditExeeded;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentBeginData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentEndData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentResponseData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentStatus;
import com.renrafen.vending.util.logger.logdatamodel.RBKMoneyBeginData;
import com.renrafen.vending.util.logger.logdatamodel.RBKMoneyEndData;
import com.renrafen.vending.util.logger.logdatamodel.RechargeViewOpenedData;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Requests.BackOffice.ApiSituazioneOrdineRequest;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiPaymentResultRequest;
import it.evroza.xpay.Models.WebApi.Requests.Ricorrenze.ApiPagamentoRicorrenteRequest;
import it.evroza.xpay.Models.WebApi.Responses.BackOffice.ApiSituazioneOrdineResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiPaymentResultResponse;
import it.evroza.xpay.Models.WebApi.Responses.Ricorrenze.ApiPagamentoRicorrenteResponse;
import it.evroza.xpay.Utils.EnvironmentUtils;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.MacException;
import it.evroza.xpay.XPay;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import retrofit2.HttpException;

/**
 * Implements the two XPay error dialog listeners so those dialogs can call back into this
 * fragment. It also implements DropInListener, so the DropInClient built in onCreate delivers its
 * outcome to onDropInSuccess or onDropInFailure.
 */
public class CreditRechargeFragment extends TrackedFragment implements XPayErrorDialog.XPayErrorDialogListener, XPayErrorInCreditRechargeDialog.XPayErrorInCreditRechargeDialogListener, DropInListener {

    public static final String TAG = "CreditRechargeFragment";
    /**
     * Tags under which dialogs are added to a FragmentManager. Checking a tag with
     * findFragmentByTag before showing keeps a second copy of the same dialog from opening.
     * Several paths below use the literal strings rather than these constants, so a rename has to
     * cover both.
     */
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
    /**
     * Request codes for started activities. onActivityResult switches on the literal values 0 and
     * 5 rather than these names, and openPaymentUI is called with 3 directly, so the numbers must
     * stay in step.
     */
    private static final int FROM_XPAY_ERROR_REPORT = 0;
    public static final int FROM_REQUEST_CODE_CHECKOUT = 1;
    public static final int FROM_CLOUD_PAYMENTS_PAY = 3;
    public static final int DROP_IN_REQUEST = 4;
    public static final int NEXI_GPAY = 5;
    private static final String XPAY_ERROR_DIALOG = "XPAY_ERROR_DIALOG";
    private static final String CONFIRM_RECHARGE_ON_CURRENT_WALLET_DIALOG = "CONFIRM_RECHARGE_ON_CURRENT_WALLET_DIALOG";

    /**
     * Created for each XPay session by handleOpenXpayOneClickClientEvent or
     * handleOpenXpayFirstPaymentEvent from the init response's secret key. paymentRequest,
     * paymentFirstPaymentRequest and onOneClickPayPalConfirmEvent use whatever instance is
     * current. They therefore need one of those handlers to have run first, because the field
     * starts out null.
     */
    private XPay xPay;
    /**
     * Set when the XPay constructor throws DeviceRootedException. Both payment request methods
     * then skip the payment and show a toast and exit instead.
     */
    private boolean mXpayDeviceRooted;
    /**
     * checkXpayInit marks that an XPay session was opened. checkXpayFinalize marks that its
     * response passed validation and finalization was requested. initialize reads both after a
     * resume to choose between the in-progress layout and the success dialog. Every non-XPay
     * client init clears them.
     */
    private boolean checkXpayInit;
    private boolean checkXpayFinalize;
    /**
     * Set when the GPAY option of the Fondy method sheet is picked. A successful 807 result is
     * then finalized with the ANDROID_PAY method instead of the payment_system extra.
     */
    private boolean isFromGpay;
    /**
     * True while a SATISPAY payment opened in the browser is pending. initialize then keeps the
     * spinner and the two Satispay warning texts visible in place of the choose button.
     */
    private boolean showSpinner;
    /**
     * XPay timeout in seconds, as text: a 15 minute timeout becomes "900". The field keeps its
     * last value when a later request carries no timeout, and that value is sent with the request.
     */
    private String timeoutConverted;
    /**
     * True when paying with a new method, false for a saved one-click method. paymentRequest
     * passes it to the request builder, and a saved method named PAYPAL is routed to a
     * confirmation dialog only when it is false.
     */
    private boolean mFirstPayment;
    private int mOpenTicketId;
    /**
     * Index of the selected package in mCodCreditPackage. The arrow handlers keep it inside the
     * list, and refreshUICreditPackage resets it to 0 when it points past the end.
     */
    private int mIndexCreditPackage = 0;
    /**
     * Package amount passed as CREDIT_PACK_PRESET, or -1 for none. A preset also skips the
     * current-wallet confirmation in chooseMultiOrSingleWallet when the user has several wallets.
     */
    private int mCreditPackPreset;
    /**
     * Whole-unit Braintree amount, truncated from the package by intValue (7.50 becomes 7). It is
     * used for the 3-D Secure request and for sendNonceToServer.
     */
    private int mAmount;
    private Activity currentActivity;
    /**
     * Package codes in ascending amount order. initPackage rebuilds this list together with the
     * code-to-amount map below, and every reader fetches the amount as
     * mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)).
     */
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
    /**
     * Set by both XPay open handlers and cleared by onPause and by every client init. initialize
     * therefore resets the package list only when it follows one of those handlers with no pause
     * in between.
     */
    private boolean refreshUiMutex = false;
    /**
     * Exposed through ismDisableBackpress. The choose-button handler sets it only for the length
     * of its own body.
     */
    private boolean mDisableBackpress;
    /**
     * A single progress dialog instance. callToOpenTicket shows it, and both outcomes of
     * openTicket dismiss it.
     */
    private ProgressDialog mProgressDialog = ProgressDialog.newInstance(R.string.please_wait);
    private TextView mBraintreeText, mCurrentCreditTitle, mSelectCreditText;
    /**
     * Keeps the ticket request subscription made in openTicket.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Runs the pending-transaction recovery call made on every resume and before every payment
     * start.
     */
    private final RecoveryTransactionManager recoveryTransactionManager = new RecoveryTransactionManager();
    private final boolean mButtonMutex = false;
    /**
     * Time of the last accepted tap, in SystemClock.elapsedRealtime milliseconds. The choose
     * button and every bottom sheet listener share it. A tap less than 1000 ms after it is
     * dropped: taps at 5000 and 5600 ms keep only the first.
     */
    private long mLastClickTime = 0;
    /**
     * Package amount stored when Satispay is picked in the XPay sheet. finalizeSatispay passes it
     * on, and it stays null until that choice is made.
     */
    private Float satispayAmountForLog = null;
    private CreditProblemInfo creditProblemInfo;
    /**
     * Outcome of the last openChromeTab call: OK when the tab launched, KO when no activity could
     * open the URL. Callers read it right after the call returns.
     */
    private ChromeTabResultHelper helper;
    /**
     * Drop-in request shared with dropInClient. openBrainTreeDialog attaches a fresh 3-D Secure
     * request to it just before each launch.
     */
    public DropInRequest dropInRequest;
    private DropInClient dropInClient;
    private FrameLayout spinner;
    /**
     * Saved one-click methods from the latest methods event for each service. The lists are handed
     * to OneClickPaymentMethodBottomSheet and may be null.
     */
    private List<PaymentMethodXpay> paymentMethodsXpay;
    private List<PaymentMethodCloudpayments> paymentMethodsCloudpayments;
    private List<PaymentMethodWordline> paymentMethodsWordline;
    private List<PaymentMethodEasytransac> paymentMethodsEasytransac;
    /**
     * Name of the chosen saved XPay method, compared with XPayManager's PAYPAL constant in
     * paymentRequest. Only makeXpayOneClick sets it.
     */
    private String mNamePaymentMethod;
    private ImageView logoImg;
    private TextView walletName;
    private TextView satispayWarnTitle;
    private TextView satispayWarnSubtitle;

    /**
     * Logs RECHARGE_VIEW_OPENED every time a fragment is built, not when it is shown. Stores the
     * preset package amount (-1 for none) and the PAGOPA_ID, which is later forwarded to XPay init
     * and to the GPay init call.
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

    /**
     * Builds the package list before onCreateView runs. Creates the DropInClient with this
     * fragment as host and as listener; openBrainTreeDialog relies on both dropInRequest and
     * dropInClient set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = requireActivity();
        initPackage();

        dropInRequest = new DropInRequest();
        dropInClient = new DropInClient(this, dropInRequest, new BrainTreeClientTokenProvider(requireActivity()));
        dropInClient.setListener(this);
    }

    /**
     * Rebuilds the package list from the current wallet. Package i is i times the recharge step,
     * for i from 1 to the wallet's max step count, or 10 when that count is unset or zero. A
     * package is kept only if it leaves at least one step under the credit cap, or if the cap is
     * -1, meaning none. With step 2, 10 steps and cap 20, amounts 2 to 18 pass (18 <= 20 - 2) and
     * 20 fails, giving codes ARG-0001 to ARG-0009.
     */
    private void initPackage() {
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
                maxStepNum = 10;
            }
            // Codes are built by appending i to "ARG-000", so the tenth package is "ARG-00010".
            // Codes only serve as map keys, and order comes from the list, so the uneven width has
            // no effect on sorting.
            for (int i = 1; i <= maxStepNum; i++) {
                BigDecimal bigD = new BigDecimal(i * wallet.getWalletOnlineRechargeStep());
                BigDecimal maxCredit;
                // The PagoPa cap wins unless it equals -1; then the general VM cap applies. The
                // choice does not depend on i, so every package is tested against the same cap.
                if (wallet.getWalletMaxVmCreditPagoPa().compareTo(new BigDecimal(-1)) != 0) {
                    maxCredit = wallet.getWalletMaxVmCreditPagoPa();
                } else {
                    maxCredit = wallet.getWalletMaxVmCredit();
                }
                // Both tests use compareTo, so amounts equal in value but written with different
                // scales still compare as equal.
                if (bigD.compareTo(maxCredit.subtract(new BigDecimal(wallet.getWalletOnlineRechargeStep()))) <= 0 || maxCredit.compareTo(new BigDecimal(-1)) == 0) {
                    mCodCreditPackage.add("ARG-000" + i);
                    mLookUpCreditPackage.put("ARG-000" + i, bigD);
                }
            }
            // Starts on the wallet's default package: a default of 6 with step 2 gives index 6 / 2
            // - 1 = 2, the third package. The index is not checked against the list size here.
            // refreshUICreditPackage falls back to 0 when it is out of range, and
            // resetCreditPackage does its own bounds check.
            if (wallet.getWalletDefaultOnlineRechargeStep() != null) {
                int index = (int) (wallet.getWalletDefaultOnlineRechargeStep() / wallet.getWalletOnlineRechargeStep()) - 1;
                if (index >= 0) {
                    mIndexCreditPackage = index;
                } else {
                    mIndexCreditPackage = 0;
                }
            }
            // A preset from the arguments replaces the default index chosen above. -1 keeps the
            // default.
            mCreditPackPreset = getArguments().getInt("CREDIT_PACK_PRESET");
            if (mCreditPackPreset != -1) {
                setCreditPreset(mCreditPackPreset);
            }
            if (wallet.getWalletOnlineRechargeService() != null) {
                // For BRAINTREE wallets the drop-in request is started early through
                // BraintreeManager, and only while the fragment is attached to an activity.
                if (wallet.getWalletOnlineRechargeService().equals("BRAINTREE")) {
                    if (isAdded()) {
                        BraintreeManager.getInstance(SmartVendingApplication.appContext).startDropInRequest(requireActivity());

                    }
                }
            }

        } catch (NullPointerException nullPointerException) {
            // A null wallet or a missing argument bundle throws NullPointerException inside the
            // block. It is reported, and the lists keep whatever was added before the throw,
            // possibly nothing.
            CrashlyticsManager.INSTANCE.reportException(nullPointerException);
        }
    }

    /**
     * Registers for bus events and HTTP callbacks, then runs the recovery call before any package
     * is shown. Both recovery success variants rebuild the packages and reapply the saved XPay
     * state through initialize. onMoveToHome closes CreditRechargeActivity or switches
     * MainPageActivity to its home tab. Offline, the spinner is hidden, a single no-connection
     * dialog is shown and the packages are not rebuilt.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The @Subscribe methods below receive events only while the fragment is registered.
        // onPause undoes both registrations, so events posted while the fragment is paused never
        // reach it.
        BusManager.getInstance().register(this);
        HttpManager.getInstance().registerHttpManager(requireActivity());

        if (OSUtils.hasInternetConnection(requireActivity())) {
            handleLoadingAnimation(true);
            // The spinner stays up until one of the three callbacks hides it. initPackage runs
            // again here so caps or steps changed by the recovery call are picked up.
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

                // Recovery can send the user away from the recharge screen. The host type decides
                // whether that means finishing the activity or switching a tab.
                @Override
                public void onMoveToHome() {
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
            // The tag lookup keeps repeated resumes while offline from stacking several
            // no-connection dialogs.
            if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title));
                dialog.show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }
        }
    }

    /**
     * Clearing refreshUiMutex here means that a pause after an XPay handler set it stops the next
     * initialize from resetting the package list.
     */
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

    /**
     * Binds the views, sets the currency symbol from the current wallet, and wires the two arrows
     * and the choose button. The preset is applied again at the end because the views now exist
     * for refreshUICreditPackage to fill.
     */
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
            // Next moves one package up and stops at the last one. The display is refreshed even
            // when the index did not change.
            if (mIndexCreditPackage < mCodCreditPackage.size() - 1) {
                mIndexCreditPackage++;
            }
            refreshUICreditPackage();
        });

        mBackArrow.setOnClickListener(v -> {
            // Back moves one package down and stops at the first.
            if (mIndexCreditPackage > 0) {
                mIndexCreditPackage--;
            }
            refreshUICreditPackage();
        });

        // Starts a payment for the selected package. Recovery runs first, and startPaymentProcess
        // is called only from its two success callbacks.
        mChoosePaymentMethod.setOnClickListener(v -> {
            // Drops a second tap within 1000 ms of the last accepted one, before any state is
            // touched.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Back press is flagged off and the button disabled while the recovery call starts.
            // The flag is cleared again when this handler returns, not when recovery ends. Each
            // recovery callback enables the button again.
            setmDisableBackpress(true);
            mChoosePaymentMethod.setEnabled(false);
            // Offline, no recovery is attempted; only the no-connection dialog is shown, once.
            if (OSUtils.hasInternetConnection(requireActivity())) {
                handleLoadingAnimation(true);
                recoveryTransactionManager.makeRecoveryCall(false, requireActivity(), new RecoveryTransactionManager.RecoveryTransactionCallback() {
                    @Override
                    public void onRecoverySuccess(Activity activity) {
                        // The credit label is refreshed before the payment starts, so the user
                        // sees any credit restored by recovery.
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

        // Applied here as well as in initPackage, so the preset package is displayed now that the
        // views are in place.
        mCreditPackPreset = getArguments().getInt("CREDIT_PACK_PRESET");
        if (mCreditPackPreset != -1) {
            setCreditPreset(mCreditPackPreset);
        }

        return rootView;
    }

    /**
     * Refreshes the package, credit and logo, then restores the XPay state kept in the fields. The
     * first branch handles a started but unfinalized XPay session. The second handles a finalized
     * session on a wallet whose recharge service works with notifications. Any other state leaves
     * the layout as it is.
     */
    private void initialize() {
        refreshUICreditPackage();
        refreshLogo();
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            // An unfinalized session shows the credit and the enabled header again. It shows
            // either the spinner with the Satispay warnings, when showSpinner says a browser
            // payment is pending, or the choose button.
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
                // The package list is reset only when an XPay handler ran without an intervening
                // pause; see refreshUiMutex.
                if (refreshUiMutex) {
                    // refresh Ui in Credit Recharge Fragment
                    resetCreditPackage();
                }
            } else if (checkXpayFinalize && wallet != null && wallet.getWalletRechargeServiceWorksWithNotification()) {
                // With notification-based services the credit arrives separately, so a finalized
                // session goes straight to the success dialog and the choose button is hidden.
                handlePaymentSuccessAnimation(true);
                handlePaymentWizardTextVisibility(false);
                mChoosePaymentMethod.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reads the selected package amount. A zero amount is refused with the CHARGE_AMOUNT_ERROR_TAG
     * dialog; any other amount goes to chooseMultiOrSingleWallet.
     */
    public void startPaymentProcess() {
        BigDecimal amountBD = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        // doubleValue is compared, so 0 and 0.00 are both treated as zero.
        if (amountBD.doubleValue() == 0) {
            ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.recharge_amount_error), getString(R.string.notice_dialog_title));
            dialog.show(requireActivity().getSupportFragmentManager(), CHARGE_AMOUNT_ERROR_TAG);
            return;
        }
        chooseMultiOrSingleWallet(amountBD);
    }

    /**
     * Routes the payment by how many wallets the user has. With exactly one wallet, the wallet
     * must have a recharge service and its brand's privacy terms must be accepted. With several
     * wallets, a preset pays at once; otherwise the user must confirm the current wallet first.
     */
    public void chooseMultiOrSingleWallet(final BigDecimal amount) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            // Single wallet: a missing wallet or recharge service shows PAYMENT_NOT_ENABLE and
            // stops here.
            if (UserWalletDAO.walletsSize() == 1) {
                if (wallet == null || wallet.getWalletOnlineRechargeService() == null) {
                    if (requireActivity().getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
                        ErrorDialog.newInstance(getString(R.string.braintree_payment_not_enabled), getString(R.string.notice_dialog_title))
                                .show(requireActivity().getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
                    }
                    return;
                }
                // Terms that exist and are not yet accepted open PrivacyAndTermsActivity for the
                // brand instead of paying, except for brand "99". The user has to start the
                // payment again afterwards.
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
                // With several wallets, a preset skips the confirmation and pays on the current
                // wallet.
                if (mCreditPackPreset != -1) {
                    initServicePaymentMethod(amount, wallet);
                } else {
                    // Skipped when the fragment is already detached, since the dialog needs the
                    // activity.
                    if (getActivity() != null && getContext() != null) {
                        if (requireActivity().getSupportFragmentManager().findFragmentByTag("CONFIRM_RECHARGE_ON_CURRENT_WALLET_DIALOG") == null) {
                            // The current wallet's name is shown in upper case. OK calls
                            // CreditRechargeActivity.confirm with the amount. The other button
                            // calls changeWalletOnRecharge with whether exactly one wallet is
                            // activated. In any other host both buttons do nothing.
                            AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.SimpleWithMessage(R.string.notice_dialog_title, String.format(getString(R.string.confirm_recharge_on_current_wallet_message), UserWalletDAO.getWalletNameOfCurrentWallet().toUpperCase()), R.string.ok, () -> {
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
     * Checks the cap, then dispatches on the wallet's recharge service name. The cap is the PagoPa
     * cap unless that is -1, then the general cap, and -1 there means no cap. With credit 15,
     * package 10 and cap 20, the total of 25 exceeds 20, so the event is logged and
     * MAX_CREDIT_ACCEPTED shows the cap instead of paying.
     */
    private void initServicePaymentMethod(BigDecimal creditSolicited, WalletRealmEntity wallet) {
        BigDecimal maxVmCredit = wallet.getWalletMaxVmCreditPagoPa().compareTo(new BigDecimal(-1)) != 0 ?
                wallet.getWalletMaxVmCreditPagoPa() : wallet.getWalletMaxVmCredit();
        // With the cap at -1 the first test fails, so the sum is never compared and any amount
        // proceeds.
        if ((maxVmCredit.compareTo(new BigDecimal(-1)) != 0)
                && (creditSolicited.add(wallet.getWalletCredit()).compareTo(maxVmCredit) > 0)) {
            if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("MAX_CREDIT_ACCEPTED") == null) {
                BigDecimal currentCredit = wallet.getWalletCredit().setScale(2, BigDecimal.ROUND_HALF_UP);
                // The event is first queued in the session events and sent with the rest. A
                // successful send clears the queue. A failed send, or no network, logs the event
                // through logEvent instead.
                EventsLog.INSTANCE.
                        getSessionEvents().add(EventsLog.INSTANCE.eventModelSessionAdapter(
                        LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED.toString(),
                        new MaxVmCreditExeeded(currentCredit.floatValue(), creditSolicited.floatValue(), maxVmCredit.floatValue())));
                CompositeDisposable mCompositeDisposable = new CompositeDisposable();
                if (NetworkConnectionMonitor.Network.isConnected()){
                    mCompositeDisposable.add(SmartVendingClient.INSTANCE.sendLogEvents(
                            SmartVendingApplication.appContext, EventsLog.INSTANCE.getSessionEvents(), false)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .doOnSubscribe(disposable -> {})
                            .subscribe(() -> EventsLog.INSTANCE.getSessionEvents().clear(),
                                    throwable -> EventsLog.INSTANCE.logEvent(LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED,
                                            new MaxVmCreditExeeded(currentCredit.floatValue(), creditSolicited.floatValue(), maxVmCredit.floatValue()))));
                } else {
                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED,
                            new MaxVmCreditExeeded(currentCredit.floatValue(), creditSolicited.floatValue(), maxVmCredit.floatValue()));
                }
                // The dialog shows the cap formatted with the wallet's currency and decimal
                // places.
                ErrorDialog.newInstance(String.format(getString(R.string.max_credit_accepted_message),
                        WidgetUtil.formatCurrency(maxVmCredit, wallet.getWalletCurrencyCode(), wallet.getWalletDecimalPlaces(), false)),
                        getString(R.string.notice_dialog_title))
                        .show(getFragmentManager(), "MAX_CREDIT_ACCEPTED");
            }
        } else {
            // Unknown service names and a null service fall through without any action. BRAINTREE,
            // EASYTRANSAC and WORDLINE log ONLINE_PAYMENT_BEGIN here, and RBK_MONEY logs
            // RBK_MONEY_BEGIN; XPAY, FONDY and CLOUD_PAYMENTS log nothing at this step.
            if (wallet.getWalletOnlineRechargeService() != null) {
                switch (wallet.getWalletOnlineRechargeService()) {
                    case "XPAY":
                        getXPayPaymentMethods(creditSolicited);
                        break;
                    case "FONDY":
                        initFondyClient(creditSolicited, wallet.getWalletCurrencyCode(), wallet.getWalletRechargeServiceWorksWithNotification());
                        break;
                    case "BRAINTREE":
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

    /**
     * Puts the notification notice in front of the Fondy start. It is shown when the wallet's
     * service works with notifications and the user has not set NOTIFICATION_CREDIT_DIALOG_SHOWN.
     * The switch saves that preference for every service, and OK continues with
     * proceedWithFondyInitialization. If a notice with the same tag is already attached, this call
     * starts nothing.
     */
    private void initFondyClient(final BigDecimal creditSelected, final String walletCurrencyCode, final Boolean showNotice) {
        boolean hideNoticeDialog = SharedPreferenceManager.get().getBoolean("NOTIFICATION_CREDIT_DIALOG_SHOWN", false);
        // showNotice is a Boolean and is unboxed here.
        if (showNotice && !hideNoticeDialog) {
            if (getFragmentManager().findFragmentByTag(NoticeNotificationCreditDialog.TAG) == null) {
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
                                        proceedWithFondyInitialization(creditSelected, walletCurrencyCode);
                                    }
                                }).build();
                noticeNotificationCreditDialog.show(getFragmentManager(), NoticeNotificationCreditDialog.TAG);
            }
        } else {
            proceedWithFondyInitialization(creditSelected, walletCurrencyCode);
        }
    }

    /**
     * Clears the XPay state so initialize will not restore it. Switches to the in-progress layout:
     * choose button gone, credit hidden, header disabled, spinner on. Then asks FondyManager for a
     * client token. onOpenFondyPaymentEvent and onOpenFondyBottomSheetPaymentMethods take the next
     * step when their events are posted.
     */
    private void proceedWithFondyInitialization(final BigDecimal creditSelected, final String walletCurrencyCode) {
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handlePaymentWizardTextVisibility(true);
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        handleLoadingAnimation(true);
        FondyManager.getInstance(getContext()).initClientToken(creditSelected, walletCurrencyCode, requireActivity());
    }

    /**
     * Same notice gate as initFondyClient, continuing with onInitEasyTransacPaymentClient.
     */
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

    /**
     * Same notice gate as initFondyClient, continuing with onInitWordlinePaymentClient.
     */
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

    /**
     * Like the other client inits, but it also redraws the package first. The last argument comes
     * from the caller; both callers pass the user id for a new method.
     */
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

    /**
     * EasyTransac start once the notice gate passes: the same reset and in-progress layout, then
     * EasyTransacManager.initClientToken.
     */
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

    /**
     * Wordline start for a new method. It passes null as the last argument, where
     * makeWordlineOneClickPayment passes a saved method's id.
     */
    public void onInitWordlinePaymentClient(final BigDecimal creditSelected, final String walletCurrencyCode){
        refreshUICreditPackage();
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handlePaymentWizardTextVisibility(true);
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        handleLoadingAnimation(true);

        WordlineManager.INSTANCE.initClientToken(requireActivity(), creditSelected, walletCurrencyCode, SmartVendingApplication.appContext,  null);
    }

    /**
     * Same notice gate as initFondyClient, continuing with onInitRbkPaymentClient.
     */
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

    /**
     * Clears the XPay state and hides the credit and header before asking BraintreeManager for a
     * client token. Unlike the other inits, it leaves the choose button and the spinner as they
     * are.
     */
    public void initBraintreeClient(BigDecimal credit) {
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        BraintreeManager.getInstance(getContext()).initClientToken(credit, requireActivity());
    }

    /**
     * XPay starts by fetching the saved methods. The CreateXpayOneClickPaymentsEvent handler
     * decides between the method sheet and a first payment.
     */
    public void getXPayPaymentMethods(BigDecimal credit) {
        XPayManager.getInstance(getContext()).getPaymentsMethod(credit, requireActivity());
    }

    /**
     * EasyTransac saved-method fetch; onCreateEasytransacOneClickPaymentsEvent picks the next
     * step.
     */
    public void getEasytransacPaymentMethods(BigDecimal credit) {
        EasyTransacManager.INSTANCE.getOneClickPayments(credit, getContext());
    }

    /**
     * Wordline saved-method fetch with the application context;
     * onCreateWordlineOneClickPaymentsEvent picks the next step.
     */
    public void getWordlinePaymentMethods(BigDecimal credit) {
        WordlineManager.INSTANCE.getOneClickPayments(credit, SmartVendingApplication.appContext);
    }

    /**
     * Cloudpayments saved-method fetch; onCreateCloudpaymentsOneClickPaymentsEvent picks the next
     * step.
     */
    public void getCloudpaymentsPaymentMethods(BigDecimal credit) {
        CloudpaymentsManager.INSTANCE.getOneClickPayments(requireActivity(),credit, getContext());
    }

    /**
     * Sets the in-progress layout and asks XPayManager for the init response. tokenPayment is a
     * saved contract number for one-click payments, or null for a new method. The handlers for
     * OpenXpayOneClickClientEvent and OpenXpayFirstPaymentEvent continue the flow.
     */
    public void initXPayClient(BigDecimal credit, String tokenPayment) {
        checkXpayInit = false;
        checkXpayFinalize = false;
        refreshUiMutex = false;
        handlePaymentWizardTextVisibility(true);
        handleCurrentCreditVisibility(false);
        handleEnableHeader(false);
        handleLoadingAnimation(true);
        if (getArguments() != null) {
            // PAGOPA_ID from the arguments is forwarded when the bundle exists, and null
            // otherwise.
            XPayManager.getInstance(getContext()).initClientToken(credit, tokenPayment, requireActivity(), getArguments().getString("PAGOPA_ID"));
        } else {
            XPayManager.getInstance(getContext()).initClientToken(credit, tokenPayment, requireActivity(), null);
        }
    }

    /**
     * Runs a one-click XPay payment with the xPay instance set up by
     * handleOpenXpayOneClickClientEvent. A saved PAYPAL method is diverted to
     * ConfirmOneClickDialog; every other method goes through FrontOffice.paga. Each of its
     * confirm, error and cancel callbacks queries the order status for logging and logs the
     * response. Confirm then finalizes or shows XPayErrorDialog, error shows the dialog, and
     * cancel only clears checkXpayFinalize.
     */
    private void paymentRequest(BigDecimal amount, String merchantCode, String orderNumber, String contractNum, String description, boolean recurringPayment, String codiceRicorrente, Integer timeout) {

                if (!mXpayDeviceRooted) {
                    try {
                        // All three XPay areas are pointed at PROD before any call, including
                        // Ricorrenze, which the PAYPAL confirmation uses later.
                        xPay.FrontOffice.setEnvironment(EnvironmentUtils.Environment.PROD);
                        xPay.Ricorrenze.setEnvironment(EnvironmentUtils.Environment.PROD);
                        xPay.BackOffice.setEnvironment(EnvironmentUtils.Environment.PROD);

                        // Only saved methods, not first payments, named PAYPAL take this path. The
                        // dialog gets the amount in cents through intValue, so 5.00 gives 500 and
                        // 5.75 also gives 500. The confirm and cancel events are handled by
                        // onOneClickPayPalConfirmEvent and onOneClickPayPalCancelEvent.
                        if (!mFirstPayment && mNamePaymentMethod.equals(XPayManager.getInstance(getContext()).PAYPAL)) {
                            ConfirmOneClickDialog dialog = ConfirmOneClickDialog.newInstance(merchantCode, contractNum, orderNumber, amount.intValue() * 100, description, recurringPayment, codiceRicorrente);
                            dialog.show(getFragmentManager(), ConfirmOneClickDialog.TAG);
                            return;
                        }


                        // timeout is given in minutes, the request expects seconds
                        if(timeout != null){
                            // The timeout arrives in minutes and is sent as seconds: 10 becomes
                            // "600".
                            timeoutConverted = Integer.valueOf(timeout*60).toString();
                        }

                        ApiFrontOfficeQPRequest params = XPayManager.getInstance(getContext()).createApiFrontOfficeQPRequest(merchantCode, orderNumber, contractNum, amount, mFirstPayment, description, recurringPayment, codiceRicorrente, timeoutConverted);

                        // Order-status request for the same merchant code and order number, shared
                        // by all three callbacks.
                        ApiSituazioneOrdineRequest apiBackOfficeQPRequest = new ApiSituazioneOrdineRequest(merchantCode, orderNumber);
                        xPay.FrontOffice.paga(params, false, new FrontOfficeCallbackQP() {
                            @Override
                            public void onConfirm(ApiFrontOfficeQPResponse apiFrontOfficeQPResponse) {
                                // The order status is fetched only for the ONLINE_PAYMENT_STATUS
                                // log. Its result does not affect the outcome shown to the user.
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
                                        // An error without a message is logged with an empty
                                        // status text.
                                        OnlinePaymentStatus onlinePaymentStatus = new OnlinePaymentStatus(orderNumber, "XPAY", (situazioneError.getError().getMessage() != null ? situazioneError.getError().getMessage() : ""));
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, onlinePaymentStatus);
                                    }
                                });

                                Gson xPayGson = new Gson();
                                // The confirm and cancel responses are converted by FormatUtil
                                // before serializing, while the error callback serializes the raw
                                // error object.
                                OnlinePaymentResponseData onlinePaymentResponseData = new OnlinePaymentResponseData(orderNumber, xPayGson.toJson(FormatUtil.convertIntoXPayFrontOfficeResponse(apiFrontOfficeQPResponse)), "XPAY");
                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, onlinePaymentResponseData);

                                // Nothing on screen is touched once the fragment is detached,
                                // although the logging above still runs.
                                if (isAdded()) {
                                    // The response counts only if isValid accepts it; otherwise
                                    // the user gets XPayErrorDialog.
                                    if (apiFrontOfficeQPResponse.isValid()) {
                                        long importo = apiFrontOfficeQPResponse.getAmount();
                                        checkXpayFinalize=true;
                                        String transactionCode = apiFrontOfficeQPResponse.getCodTrans();
                                        String brand = apiFrontOfficeQPResponse.getBrand();

                                        // Finalization uses the amount, transaction code and brand
                                        // reported by XPay, plus the contract number and the
                                        // method identifiers derived from the response, not the
                                        // package on screen.
                                        XPayManager.getInstance(SmartVendingApplication.appContext).finalizePayment(importo, transactionCode, brand, contractNum, brand, XPayManager.getInstance(SmartVendingApplication.appContext).getPaymentMethodsIdentifierFromXpay(apiFrontOfficeQPResponse), requireActivity());

                                    } else {
                                        checkXpayFinalize=false;
                                        // The dialog receives the timeout in minutes, as received,
                                        // not the converted seconds.
                                        String timeoutString = timeout != null ?  timeout.toString() : null;
                                        if(getFragmentManager() != null && getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                            // The XPay outcome code is read from the codiceEsito
                                            // extra parameter of the response.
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

                                // Serialization is wrapped so that a failure while logging is only
                                // reported, and the error dialog below is still shown.
                                try {
                                    Gson xPayGson = new Gson();
                                    OnlinePaymentResponseData onlinePaymentResponseData = new OnlinePaymentResponseData(orderNumber, xPayGson.toJson(apiFrontOfficeQPResponse), "XPAY");
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, onlinePaymentResponseData);
                                } catch (Exception e) {
                                    CrashlyticsManager.INSTANCE.reportException(e);
                                }

                                // An error never leaves a finalize pending, so initialize will not
                                // show the success dialog for it.
                                checkXpayFinalize=false;
                                if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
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


                                // Cancel only logs and clears the finalize flag. The in-progress
                                // layout set by initXPayClient stays.
                                checkXpayFinalize=false;
                            }
                        });

                    } catch (UnsupportedEncodingException e) {
                        // Encoding and MAC errors from building or sending the request are only
                        // printed; no dialog or layout change follows.
                        e.printStackTrace();
                    } catch (final MacException e) {
                        e.printStackTrace();
                    }

                } else {

            // Rooted device: no payment. MainPageActivity is told through an XpayDeviceRooted
            // event; CreditRechargeActivity closes together with its task.
            Toast.makeText(requireActivity(), getString(R.string.validity_xpay_message), Toast.LENGTH_LONG).show();
            if(requireActivity() instanceof MainPageActivity)
                BusManager.getInstance().post(new XpayDeviceRooted());
            else if(requireActivity() instanceof CreditRechargeActivity)
                requireActivity().finishAndRemoveTask();

        }
    }

    /**
     * Enables or disables the package picker as one unit: its label, the amount and both arrows.
     * Client inits disable it while a payment runs, and the error and cancel handlers enable it
     * again.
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

        // Rooted devices get the same toast and exit as in paymentRequest, before any request is
        // built.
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
                // Only FrontOffice and BackOffice are set to PROD; this first-payment path does
                // not call Ricorrenze.
                xPay.FrontOffice.setEnvironment(EnvironmentUtils.Environment.PROD);
                xPay.BackOffice.setEnvironment(EnvironmentUtils.Environment.PROD);
                if (timeOut != null) {
                    // Same minutes-to-seconds conversion as in paymentRequest: 15 becomes "900".
                    // With no timeout the previous field value is reused.
                    int minuteToS = timeOut * 60;
                    timeoutConverted = Integer.valueOf(minuteToS).toString();
                }
                // Built as a first payment: the contract number is null and the first-payment flag
                // is true.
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

                // Besides the order-status queries, this request supplies the timestamp for every
                // payment-result request in the SATISPAY branch. In onError it also supplies its
                // own alias, transaction code and MAC.
                ApiSituazioneOrdineRequest apiSituazioneOrdineRequest = new ApiSituazioneOrdineRequest(codeTrans, orderNumber);

                // An enabled-method list containing SATISPAY is paid through pagaChrome. The
                // spinner replaces the choose button, and showSpinner lets initialize restore that
                // layout when the app resumes from the browser.
                if (brand.contains("SATISPAY")) {
                    handleLoadingAnimation(true);
                    showSpinner = true;
                    mChoosePaymentMethod.setVisibility(View.INVISIBLE);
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


                                    // A found payment result is only logged as XPAY_SATISPAY. The
                                    // outcome shown to the user comes from the validity check
                                    // below.
                                    Gson gson2 = new Gson();
                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY_SATISPAY",
                                            gson2.toJson(apiPaymentResultResponse)));
                                }

                                @Override
                                public void onError(final ApiErrorResponse apiErrorResponse) {

                                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_STATUS, new OnlinePaymentStatus(orderNumber, "XPAY_SATISPAY",
                                            apiErrorResponse.getError().getMessage() != null ? apiErrorResponse.getError().getMessage() : ""));

                                    // A failed result lookup restores the choose button and shows
                                    // XPayErrorDialog with the error code, or an empty code when
                                    // the error is null. With no fragment manager, a generic
                                    // full-screen alert is shown instead.
                                    handleLoadingAnimation(false);
                                    showSpinner = false;
                                    mChoosePaymentMethod.setVisibility(View.VISIBLE);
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

                            // This validity check runs in the same callback that sent the result
                            // request and does not wait for its answer.
                            if (isAdded()) {
                                // The payment is considered valid only if all the parameters are correct
                                if (apiFrontOfficeQPResponse.isValid()) {
                                    // A valid Satispay response is finalized through
                                    // finalizePaymentForSatispay with the amount, transaction code
                                    // and brand from the response, after the spinner is cleared.
                                    long innerCreditPackage = apiFrontOfficeQPResponse.getAmount();

                                    // Update the UI
                                    checkXpayFinalize = true;
                                    showSpinner = false;
                                    handleLoadingAnimation(false);
                                    mChoosePaymentMethod.setVisibility(View.VISIBLE);
                                    XPayManager.getInstance(SmartVendingApplication.appContext).finalizePaymentForSatispay(innerCreditPackage, apiFrontOfficeQPResponse.getCodTrans(), apiFrontOfficeQPResponse.getBrand());

                                } else {
                                    // An invalid response restores the choose button and shows
                                    // XPayErrorDialog with the response's error code, or an empty
                                    // code when the error is null.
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
                            // No front-office response exists on error, so the result request is
                            // built entirely from the order-status request.
                            ApiPaymentResultRequest requestError = new ApiPaymentResultRequest(
                                    apiSituazioneOrdineRequest.getAlias(),
                                    apiSituazioneOrdineRequest.getCodTrans(),
                                    apiSituazioneOrdineRequest.getTimeStamp(),
                                    apiSituazioneOrdineRequest.getMac());


                            // Ask for the payment result
                            xPay.HostedPayments.paymentResult(requestError, new ApiResponseCallback<ApiPaymentResultResponse>() {
                                // A result found after an error only restores the layout; no
                                // dialog is shown.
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

                                    // A failed lookup after an error hides the spinner and shows
                                    // XPayErrorDialog. With no fragment manager it falls back to
                                    // the generic alert.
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
                            // Cancel combines the response's alias, transaction code and MAC with
                            // the order-status request's timestamp.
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

                                    // Either answer to the cancel lookup clears the pending
                                    // Satispay state and brings the choose button back, with no
                                    // dialog.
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
                    // Non-Satispay first payments use the in-app paga flow, with the same status
                    // and response logging as paymentRequest.
                    xPay.FrontOffice.paga(apiFrontOfficeQPRequest, false, new FrontOfficeCallbackQP() {
                        @Override
                        public void onError(ApiErrorResponse apiErrorResponse) {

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
                            try {
                                Gson gson = new Gson();
                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, new OnlinePaymentResponseData(orderNumber, gson.toJson(apiErrorResponse), "XPAY"));
                            } catch (Exception e) {
                                CrashlyticsManager.INSTANCE.reportException(e);
                            }

                            // Errors never leave a finalize pending.
                            checkXpayFinalize = false;

                            // getFragmentManager is read only after isAdded is true, so the dialog
                            // is attempted only while the fragment is attached.
                            if (isAdded() && getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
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

                            // Detached fragments only log; the layout is left alone.
                            if (isAdded()) {
                                // The payment is considered valid only if all the parameters are correct
                                if (apiFrontOfficeQPResponse.isValid()) {
                                    long innerCreditPackage = apiFrontOfficeQPResponse.getAmount();
                                    checkXpayFinalize = true;
                                    // Finalization here uses the three-argument finalizePayment,
                                    // with the amount, transaction code and brand from the
                                    // response and no contract number.
                                    XPayManager.getInstance(SmartVendingApplication.appContext).finalizePayment(innerCreditPackage, apiFrontOfficeQPResponse.getCodTrans(), apiFrontOfficeQPResponse.getBrand());
                                } else {
                                    checkXpayFinalize = false;
                                    if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                        String minuteToSecondString = null;
                                        if (timeOut != null) {
                                            minuteToSecondString = timeOut.toString();
                                        }
                                        apiFrontOfficeQPResponse.getError();
                                        // As in paymentRequest, the code shown is the codiceEsito
                                        // extra parameter and the timeout stays in minutes.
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

                            // Cancel only logs and clears the finalize flag.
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
     * Passing true hides the payment-method view (GONE) and passing false shows it.
     */
    public void handlePaymentWizardTextVisibility(boolean hide) {
        if (hide) {
            mChoosePaymentMethod.setVisibility(View.GONE);
        }
        else {
            mChoosePaymentMethod.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or removes (GONE) the credit amount, its currency symbol and its title together.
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
     * Toggles the spinnerContainer frame, not the mLoadingAnim Lottie view.
     */
    private void handleLoadingAnimation(boolean visibility) {
        if (visibility) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Used before the Braintree drop-in opens: removes the choose button and hides the spinner.
     */
    public void hideAllViews() {
        mChoosePaymentMethod.setVisibility(View.GONE);
        handleLoadingAnimation(false);
    }

    /**
     * Amount of the selected package. It expects the index to point into mCodCreditPackage, which
     * refreshUICreditPackage ensures.
     */
    public BigDecimal getCreditSelected() {
        String codPackage = mCodCreditPackage.get(mIndexCreditPackage);
        return mLookUpCreditPackage.get(codPackage);
    }

    /**
     * Called from initialize, from a Fondy 807 result and from the two success-without-finalize
     * handlers. Closing the dialog turns touch handling back on, then sets RESULT_OK and finishes
     * CreditRechargeActivity, or switches MainPageActivity to its home tab.
     */
    public void handlePaymentSuccessAnimation(boolean visibility) {
        if (requireActivity() instanceof CreditRechargeActivity) {
            ((CreditRechargeActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Shown after a successful top-up, with the recharge activity's up navigation switched
        // off beforehand.
        AlertDialogManager.INSTANCE.showFullScreenCheckDialog(requireActivity(),
                R.string.ok_recharge,
                getString(R.string.wallet_credit_updated),
                R.string.generic_close,
                () -> {
                    ViewUtil.enableDisableTouchInView(getActivity(), true);
                    if (getActivity() instanceof CreditRechargeActivity) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else if(getActivity() instanceof MainPageActivity) {
                        ((MainPageActivity) getActivity()).moveToHomeTab();
                    }
                    return Unit.INSTANCE;
                }, null, null);
    }

    /**
     * Finds the preset amount among the package amounts sorted ascending. initPackage adds codes
     * in ascending amount order, so the sorted position equals the position in mCodCreditPackage.
     * With packages 2, 4 and 6, a preset of 4 selects index 1; an amount not in the list selects
     * 0. indexOf uses BigDecimal.equals, which also compares scale, so 4 and 4.00 do not match.
     */
    public void setCreditPreset(int value) {
        Collection<BigDecimal> collection= mLookUpCreditPackage.values();
        ArrayList<BigDecimal> listCredits = new ArrayList<>(collection);
        Collections.sort(listCredits);
        mIndexCreditPackage = listCredits.indexOf(new BigDecimal(value)) == -1 ? 0 : listCredits.indexOf(new BigDecimal(value));
        refreshUICreditPackage();
    }

    public boolean ismDisableBackpress() {
        return mDisableBackpress;
    }

    public void setmDisableBackpress(boolean mDisableBackpress) {
        this.mDisableBackpress = mDisableBackpress;
    }

    /**
     * Clamps the index to 0 when it points past the list, then shows the package amount without
     * decimals. The local credit is shown with the wallet's currency and decimal places. With no
     * current wallet the host activity is finished. The Realm instance is closed in finally even
     * when a lookup throws.
     */
    private void refreshUICreditPackage(){
        Realm realm = Realm.getDefaultInstance();
        try{
        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
        if (mCodCreditPackage.size() <= mIndexCreditPackage)
            mIndexCreditPackage = 0;
            // The clamp runs before the wallet check, so it happens even when the activity is then
            // finished.
            if(currentWallet!=null){
                BigDecimal creditPack = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
                WidgetUtil.setTextViewCurrencyCreditPackageNoDecimals(mCreditPackage, creditPack);
                WidgetUtil.setTextViewCurrencyNoSymbol(mUserCredit,  UserDAO.getCurrentLocalCredit(),currentWallet.getWalletCurrencyCode(),currentWallet.getWalletDecimalPlaces());
                WidgetUtil.setCurrencySymbol(mCurrencySymbol, currentWallet.getWalletCurrencyCode());
            }else{
                requireActivity().finish();
            }
        }finally {
            realm.close();
        }
    }

    /**
     * Updates only the credit label and symbol from local data after a recovery call. Any
     * exception, such as a missing wallet, is reported and the labels keep their old text.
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

    /**
     * Forwards to handleLogo.
     */
    private void refreshLogo(){
      handleLogo();
    }

    /**
     * Online with a logo URL, the logo replaces the wallet name: fitted for PNG, centred inside
     * for SVG. Without a URL the wallet name is shown, or app_name when the name is null. Offline
     * always shows the name. Online with no current wallet changes nothing.
     */
    private void handleLogo(){
        Realm realm = Realm.getDefaultInstance();
        try {
        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
        if (NetworkConnectionMonitor.Network.isConnected()) {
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
     * Rebuilds the list through initPackage and selects the wallet's default package again, this
     * time checking the index against the list. A default of 6 with step 2 and three packages
     * gives index 2. A default outside the list, or no default, selects the first package. The
     * amount and credit are then redrawn from a second Realm instance because the first is already
     * closed.
     */
    private void resetCreditPackage() {
        /**
         * Reset the package list
         */
        initPackage();
        // Starts at zero, but every branch below replaces it with a package amount.
        BigDecimal creditPack = new BigDecimal("0");
        Realm realm= Realm.getDefaultInstance();
        try{
            WalletRealmEntity walletRealmEntity = UserWalletDAO.getCurrentWallet(realm);
            if(walletRealmEntity.getWalletDefaultOnlineRechargeStep()!=null){
            int rechargeIndex = (int) (walletRealmEntity.getWalletDefaultOnlineRechargeStep() / walletRealmEntity.getWalletOnlineRechargeStep()) - 1;
            if(rechargeIndex>=0 && rechargeIndex < mCodCreditPackage.size()){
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
        // The package label here uses setTextViewCurrencyCreditPackage, where
        // refreshUICreditPackage uses the no-decimals variant.
        WidgetUtil.setTextViewCurrencyCreditPackage(mCreditPackage, creditPack);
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


    /**
     * Handles the results of activities started by this fragment, by request code: 0 leaves the
     * screen, 16 ends or resets an RBK Money payment, 807 is FondyPaymentActivity, 5 is
     * NexiGpayPaymentActivity and 1024 is EdenredActivity. Codes not listed are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 0, the value of FROM_XPAY_ERROR_REPORT, closes the recharge activity or
            // returns MainPageActivity to home, whatever the result.
            case 0:
                if (requireActivity() instanceof CreditRechargeActivity) {
                    requireActivity().finish();
                } else if (requireActivity() instanceof MainPageActivity) {
                    ((MainPageActivity) requireActivity()).moveToHomeTab();
                }
                break;
            case 16:
                BigDecimal creditPack = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
                // Any result other than OK returns to package picking with the default package
                // selected again.
                if (resultCode != Activity.RESULT_OK) {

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
                        // The end event records the wallet brand and credit, the package on screen
                        // as the amount, and -1 in its last field.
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
            case 807:
                String androidPayMethod = "ANDROID_PAY";
                // Fondy payment result
                if (resultCode == Activity.RESULT_OK) {
                    // When FondyManager still has to finalize, the method sent is ANDROID_PAY for
                    // the GPay path (isFromGpay) or the payment_system extra otherwise. When no
                    // finalize is needed, the payment is already complete and the success dialog
                    // is shown.
                    if (FondyManager.getInstance(getContext()).isToFinalizePayment()){
                        String paymentType = data.getStringExtra("payment_system");
                        proceedFinalizingPayment(isFromGpay
                                ? androidPayMethod
                                : paymentType);
                    }else {
                        handlePaymentSuccessAnimation(true);
                        handlePaymentWizardTextVisibility(false);
                        mChoosePaymentMethod.setVisibility(View.GONE);
                    }
                } else {
                    // A cancelled or failed Fondy activity restores package picking with the
                    // default package.
                    handlePaymentWizardTextVisibility(false);
                    handleCurrentCreditVisibility(true);
                    handleEnableHeader(true);
                    handleLoadingAnimation(false);
                    resetCreditPackage();

                    // Result code 1 also opens XPayErrorDialog with no code or timeout.
                    if ((resultCode == 1) && (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null)) {
                        DialogFragment newFragment = XPayErrorDialog.getInstance(this, null, null);
                        newFragment.show(getFragmentManager(), "XPAY_ERROR_DIALOG");
                    }
                }
                break;

            case 5: {
                if (resultCode == Activity.RESULT_OK) {
                    // The amount and order number come from the GPay activity's extras; the amount
                    // defaults to 0 when missing.
                    long amount = data.getLongExtra("amount", 0L);
                    String orderNumber = data.getStringExtra("orderNumber");
                    // The spinner is shown around the finalize call and hidden as soon as that
                    // call returns.
                    handleLoadingAnimation(true);
                    XPayManager.getInstance(requireContext()).finalizePayment(amount, orderNumber, "ANDROID_PAY");
                    handleLoadingAnimation(false);

                } else if (resultCode != Activity.RESULT_CANCELED) {
                    // A cancelled GPay sheet is silent; any other non-OK result gets a generic
                    // full-screen alert.
                    AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.Fullscreen(R.string.generic_something_went_wrong_error, R.string.generic_temporary_error_retry, R.string.generic_close, null, null, null),"");
                }
                break;
            }
            case 1024:
                // An Edenred result of 1025 closes the host with result code 2; any other result
                // stays on this screen.
                if (resultCode == 1025) {
                    requireActivity().setResult(2);
                    requireActivity().finish();
                }
                break;
        }
    }

    /**
     * Hands the chosen payment method name to FondyManager for finalization.
     */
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
     * Restores package picking: choose button and credit shown, header enabled, spinner hidden,
     * default package selected again.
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
     * Sends a CREDIT ticket carrying every stored log entry. It shows the shared progress dialog
     * unless that dialog is already showing or attached under its tag.
     */
    private void callToOpenTicket(CreditProblemInfo problemInfo,Boolean force){
        Realm realm = Realm.getDefaultInstance();
        try {
            List<LogRealmEntity> logEntryList = LogDAO.getLogEntries(realm);
            openTicket("CREDIT", null, problemInfo, EventsLog.INSTANCE.eventModelAdapter(logEntryList), force);
            if (!(mProgressDialog.isShowing()) && requireActivity().getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG)==null) {
                mProgressDialog.show(requireActivity().getSupportFragmentManager(), ProgressDialog.TAG);
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Sends the ticket request on the io scheduler and handles its result on the main thread. The
     * subscription is kept in disposables.
     */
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
                                    // Success marks the wallet as having ticket history, clears
                                    // the local log table so the same entries are not sent again,
                                    // and dismisses the progress dialog.
                                    SupportHistoryManager.INSTANCE.updateWalletHasTicketHistory();
                                    LogDAO.clearTable();
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                },
                                error -> {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    // Non-HTTP errors only dismiss the progress dialog, with no
                                    // message to the user.
                                    if (error instanceof HttpException) {
                                        HttpException ex = (HttpException) error;
                                        // An HTTP 400 whose body equals TICKET_ALREADY_OPENED asks
                                        // whether to send anyway. Any other HTTP error shows an
                                        // error dialog whose button finishes the activity.
                                        if (ex.code() == 400 && ErrorCodes.TICKET_ALREADY_OPENED.toString().equals(ex.response().errorBody().string())) { // 400-->BAD REQUEST
                                            if (requireActivity().getSupportFragmentManager().findFragmentByTag(TicketAlredyOpenedDialog.TAG) == null) {
                                                AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.SimpleWithMessage(
                                                        R.string.notice_dialog_title,
                                                                getResources().getString(R.string.ticket_already_opened),
                                                                R.string.generic_confirm_button,
                                                                () -> {
                                                                    // The retry sets force and reads the
                                                                    // creditProblemInfo field, not the problemInfo
                                                                    // argument of the first call.
                                                                    callToOpenTicket(creditProblemInfo,true);
                                                                    return Unit.INSTANCE;}, R.string.generic_cancel,
                                                                null,
                                                        null), null);
                                            }


                                        } else {
                                            if (requireActivity().getSupportFragmentManager().findFragmentByTag(TicketResponseDialog.TAG) == null) {
                                                AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.SimpleWithMessage(R.string.notice_dialog_title, getResources().getString(R.string.error_ticket_send), R.string.generic_got_it_button, () -> {requireActivity().finish();
                                                    return Unit.INSTANCE;}, null, null,null), null);

                                            }
                                        }
                                    }
                                }
                        )
        );


    }

    /**
     * Subscribed for HTTP failure messages; only the request id is read.
     */
    @Subscribe
    public void onHttpErrorResponseReceived(VolleyRequestFailed Request) {
        int requestId = Request.requestId;
    }

    /**
     * Sends the drop-in nonce to BraintreeManager with mAmount and the localized name of the
     * payment method type. Offline, it shows the no-connection dialog and the result is dropped.
     */
    @Override
    public void onDropInSuccess(@NonNull DropInResult result) {
        if(OSUtils.hasInternetConnection(requireActivity())){
            String nonce = result.getPaymentMethodNonce().getString();
            String paymentIdentifier = getString(result.getPaymentMethodType().getLocalizedName());
            BraintreeManager.getInstance(getContext()).sendNonceToServer(mAmount, nonce, paymentIdentifier, requireActivity());
        }else {
            if(requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG")==null)
            ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title))
                        .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
        }

    }

    /**
     * User cancellation and other failures are handled alike. Online, a
     * HandleProgressBarInCreditRechargeFragment(false) event is posted from the main looper, and
     * this fragment's own handler turns it into the package-picking layout. Offline, the
     * no-connection dialog is shown instead.
     */
    @Override
    public void onDropInFailure(@NonNull Exception error) {
        if (error instanceof UserCanceledException){
            if(OSUtils.hasInternetConnection(requireActivity())) {
                // Posting through a main-looper Handler makes the bus post happen on the main
                // thread, whatever thread delivered the failure.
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
     * Opens the RBK Money invoice URL in a Custom Tab. On launch, CreditRechargeActivity finishes
     * with result 900 and MainPageActivity switches to home. A successful launch is enough; the
     * payment itself is not awaited. With no browser, an error dialog leads to the same exit.
     */
    @Subscribe
    public void onOpenRBKClientEvent(OpenRBKClientEvent openRBKClientEvent) {
        {
            BigDecimal creditPack = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));

            //Open the invoice in a Chrome tab
            openChromeTab(openRBKClientEvent.rBkMoneyInitResponse.getInvoiceUrl());
            // helper was just set by openChromeTab, so it describes this launch.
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




    /**
     * Same flow as the RBK handler, with result 901. On a successful launch it also logs
     * ONLINE_PAYMENT_END and an analytics recharge event tagged credit_card for the selected
     * package.
     */
    @Subscribe
    public void onOpenEasyTransacClientEvent(OpenEasyTransacClientEvent event) {
        BigDecimal creditSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        openChromeTab(event.getUrl());
         if (helper instanceof ChromeTabResultHelper.OK){
             // The end event carries the event's payment id and -1 in its status field.
             try (Realm realm = Realm.getDefaultInstance()) {
                 WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                 EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, new OnlinePaymentEndData(wallet.getWalletBrand(), wallet.getWalletCredit().floatValue(), creditSelected.floatValue(), event.getPaymentId(), -1, "", "EASYTRANSAC"));
                 AnalyticsManager.getInstance(requireContext()).logOnlineRechargeEvent(creditSelected.floatValue(), wallet.getWalletCurrencyCode(), wallet.getWalletBrand(), "credit_card");
             }
             if (requireActivity() instanceof CreditRechargeActivity) {
                 requireActivity().setResult(901);
                 requireActivity().finish();
             } else if (requireActivity() instanceof MainPageActivity) {
                 ((MainPageActivity)requireActivity()).moveToHomeTab();
             }
        }else if(helper instanceof ChromeTabResultHelper.KO) {
             AlertDialogManager.INSTANCE.showFullScreenErrorDialog(requireActivity(),
                     R.string.generic_something_went_wrong_error,
                     getText(R.string.no_browser_found),
                     R.string.generic_close,
                     () -> {
                         if (requireActivity() instanceof CreditRechargeActivity) {
                             requireActivity().setResult(901);
                             requireActivity().finish();
                         } else if (requireActivity() instanceof MainPageActivity) {
                             ((MainPageActivity)requireActivity()).moveToHomeTab();
                         }
                         return Unit.INSTANCE;
                     },
                     null,
                     null,
                     null,
                     null).show();

         }
    }

    /**
     * Event called from the event bus when the following happens:
     * the app receives a response to the call made in order to open
     * the client used to pay (wordlineClient)
     *
     * @param event of type OpenWordlineClientEvent containing: the url to start the client for the payment.
     */
    @Subscribe
    public void onOpenWordlineClientEvent(OpenWordlineClientEvent event) {
        // On a successful launch, ONLINE_PAYMENT_END is logged for the selected package and the
        // host exits with result 902. No analytics event is logged here, unlike the EasyTransac
        // handler.
        BigDecimal creditSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        openChromeTab(event.getUrl());
        if (helper instanceof ChromeTabResultHelper.OK){
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, new OnlinePaymentEndData(wallet.getWalletBrand(), wallet.getWalletCredit().floatValue(), creditSelected.floatValue(), event.getPaymentId(), -1, "", "WORDLINE"));
            }
            if (requireActivity() instanceof CreditRechargeActivity) {
                requireActivity().setResult(902);
                requireActivity().finish();
            } else if (requireActivity() instanceof MainPageActivity) {
                ((MainPageActivity)requireActivity()).moveToHomeTab();
            }
        }else if(helper instanceof ChromeTabResultHelper.KO) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getText(R.string.no_browser_found),
                    R.string.generic_close,
                    () -> {
                        if (requireActivity() instanceof CreditRechargeActivity) {
                            requireActivity().setResult(902);
                            requireActivity().finish();
                        } else if (requireActivity() instanceof MainPageActivity) {
                            ((MainPageActivity)requireActivity()).moveToHomeTab();
                        }
                        return Unit.INSTANCE;
                    },
                    null,
                    null,
                    null,
                    null).show();

        }
    }

    /**
     * Opens the Cloudpayments UI with request code 3 (FROM_CLOUD_PAYMENTS_PAY), using the merchant
     * public id, invoice id, amount, currency and user id carried by the event.
     */
    @Subscribe
    public void onOpenCloudpaymentsClientEvent(OpenCloudpaymentsClientEvent event){
        Log.v("CLOUDPAYMENTS", "from " + TAG + "- called openUI");
        CloudpaymentsManager.INSTANCE.openPaymentUI(
                requireActivity(),
                3,
                event.getResponse().getMerchandPublicId(),
                event.getCreditSelected(),
                event.getWalletCurrencyCode(),
                event.getResponse().getInvoiceId(),
                event.getUserId(),
                false
        );
    }

    /**
     * Launches the URL in a Custom Tab with a colorPrimary toolbar. Records OK in helper, or KO
     * when no activity can open the URL, for the caller to read. launchUrl returns once the tab is
     * started, so OK says nothing about the payment.
     */
    private void openChromeTab(String url) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                    .build();
            // FLAG_ACTIVITY_CLEAR_TOP is added to the tab's intent before launch.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.launchUrl(this.requireActivity(), Uri.parse(url));
            helper = ChromeTabResultHelper.OK.INSTANCE;
        } catch (ActivityNotFoundException ex) {
            helper = ChromeTabResultHelper.KO.INSTANCE;
        }
    }

    /**
     * Starts a saved-method XPay payment. It marks the payment as not first, stores the method
     * name for the PAYPAL check in paymentRequest, and passes the contract number as the payment
     * token.
     */
    public void makeXpayOneClick(PaymentMethodXpay xpay) {
        if (OSUtils.hasInternetConnection(requireActivity())) {
            mFirstPayment = false;
            mNamePaymentMethod = xpay.getName();
            initXPayClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), xpay.getContractNumber());
        } else {
            if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                ErrorDialog.newInstance(this.getString(R.string.error_no_internet_connection), this.getString(R.string.notice_dialog_title))
                        .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }

        }
    }

    /**
     * Prepares a one-click XPay session once its init response arrives. Unless the notice is
     * skipped, XPayNoticeDialog receives the event with the one-click flag set.
     * handleOpenXpayOneClickClientEvent then runs when HandleOpenXpayOneClickClientEvent is
     * posted.
     */
    @Subscribe
    public void onOpenXpayOneClickClientEvent(OpenXpayOneClickClientEvent event) {

        // Removes ",GOOGLEPAY" from the enabled methods, so "CARDS,GOOGLEPAY,SATISPAY" becomes
        // "CARDS,SATISPAY". An entry not preceded by a comma is left as it is.
        String s = event.xPayInitResponse.getEnabledMop().replace(",GOOGLEPAY","");
        event.xPayInitResponse.setEnabledMop(s);

        // The notice is skipped when the user turned it off or the init response has no URL; then
        // the payment runs at once.
        if (SharedPreferenceManager.get().getBoolean("NOTIFICATION_CREDIT_DIALOG_SHOWN", false) || event.xPayInitResponse.getUrl() == null || event.xPayInitResponse.getUrl().isEmpty()) {
            handleOpenXpayOneClickClientEvent(event);
            return;
        }

        BigDecimal creditSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));

        if (getFragmentManager().findFragmentByTag(XPayNoticeDialog.TAG) == null) {
            XPayNoticeDialog dialog = new XPayNoticeDialog();
            dialog.setCreditSelected(creditSelected);
            dialog.setOnClick(true);
            dialog.setOpenXpayOneClickClientEvent(event);
            dialog.show(getFragmentManager(), XPayNoticeDialog.TAG);
        }
    }

    /**
     * Continues once HandleOpenXpayOneClickClientEvent is posted, using the original event it
     * wraps.
     */
    @Subscribe
    public void onHandleOpenXpayOneClickClientEvent(HandleOpenXpayOneClickClientEvent handleOpenXpayOneClickClientEvent) {
        handleOpenXpayOneClickClientEvent(handleOpenXpayOneClickClientEvent.openXpayOneClickClientEvent);
    }

    /**
     * Creates a fresh XPay from the response's secret key, recording a rooted device instead of
     * failing. Marks the session as started for initialize, then runs paymentRequest with the
     * amount held by XPayManager rather than the package on screen. The init response fields are
     * passed by position, so check paymentRequest's parameter list before reordering them.
     */
    private void handleOpenXpayOneClickClientEvent(OpenXpayOneClickClientEvent event) {
        try {
            this.mXpayDeviceRooted = false;
            this.xPay = new XPay(requireActivity(), event.xPayInitResponse.getSecretKey());
        } catch (DeviceRootedException e) {
            this.mXpayDeviceRooted = true;
        }
        // Setting refreshUiMutex here lets initialize reset the packages if it runs before any
        // pause.
        checkXpayInit = true;
        refreshUiMutex = true;

        paymentRequest(XPayManager.getInstance(getContext()).getmCreditSelected(),
                event.xPayInitResponse.getApiKey(),
                event.xPayInitResponse.getOrderNumber(),
                event.xPayInitResponse.getContractNumber(),
                event.xPayInitResponse.getUrl(),
                event.xPayInitResponse.getOverrideUrl(),
                event.xPayInitResponse.getEnabledMop(),
                event.xPayInitResponse.getxpayTimeout());
    }

    /**
     * First-payment counterpart of onOpenXpayOneClickClientEvent. It has no GOOGLEPAY removal, and
     * the notice dialog gets the one-click flag false.
     */
    @Subscribe
    public void onOpenXpayFirstPaymentEvent(OpenXpayFirstPaymentEvent event) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserWalletDAO.getCurrentWallet(realm);

            // Same skip rule as the one-click handler: the notice turned off, or no URL in the
            // response.
            if (SharedPreferenceManager.get().getBoolean("NOTIFICATION_CREDIT_DIALOG_SHOWN", false) || event.xPayInitResponse.getUrl() == null || event.xPayInitResponse.getUrl().isEmpty()) {
                handleOpenXpayFirstPaymentEvent(event);
                return;
            }
            BigDecimal creditSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));

            if (getFragmentManager().findFragmentByTag(XPayNoticeDialog.TAG) == null) {
                XPayNoticeDialog dialog = new XPayNoticeDialog();
                dialog.setCreditSelected(creditSelected);
                dialog.setOnClick(false);
                dialog.setOpenXpayFirstPaymentEvent(event);
                dialog.show(getFragmentManager(), XPayNoticeDialog.TAG);
            }
        }
    }

    /**
     * With Edenred enabled on the wallet, a method sheet with no saved methods offers Edenred or a
     * new card; otherwise FondyPaymentActivity opens directly. The sheet's GPay, Satispay, item
     * and delete callbacks do nothing.
     */
    @Subscribe
    public void onOpenFondyPaymentEvent(OpenFondyPaymentEvent event){
        if(hasWalletEdenredEnabled()){
            new OneClickPaymentMethodBottomSheet(getContext(),null, new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
                @Override
                public void onGpayClicked() {

                }

                @Override
                public void onSatispayClicked() {

                }

                @Override
                public void onEdenredClicked() {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
                    startEdenredFlow();
                }

                @Override
                public void onItemClick(PaymentMethod paymentMethod) {

                }

                @Override
                public void onAddNewMethod() {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
                    mLastClickTime = SystemClock.elapsedRealtime();
                    startFondyPaymentActivity(event);
                }

                @Override
                public void onItemSwipeToDelete(PaymentMethod paymentMethod) {

                }
            }).show();
        }else{
            startFondyPaymentActivity(event);
        }
    }

    /**
     * Passes FondyPaymentActivity the currency, merchant id, amount multiplier, order number and
     * selected package. Its result comes back under request code 807.
     */
    private void startFondyPaymentActivity(OpenFondyPaymentEvent event) {
        Intent intent = new Intent(requireActivity(), FondyPaymentActivity.class);
        try(Realm realm = Realm.getDefaultInstance()){
            intent.putExtra("currency",UserWalletDAO.getCurrentWallet(realm).getWalletCurrencyCode());
        }
        intent.putExtra("merchant_id",event.getFondyInitResponse().getMerchantId());
        intent.putExtra("amount_multiplier",event.getFondyInitResponse().getAmountMultiplicativeFactor());
        // The package is truncated to whole units, so 7.50 is sent as 7.
        intent.putExtra("amount",getCreditSelected().toBigInteger().intValue());
        intent.putExtra("order_number",event.getFondyInitResponse().getOrderNumber());
        startActivityForResult(intent, 807);
    }

    /**
     * Continues once HandleOpenXpayFirstPaymentEvent is posted, using the original event it wraps.
     */
    @Subscribe
    public void onOpenXpayFirstPaymentEvent(HandleOpenXpayFirstPaymentEvent handleOpenXpayFirstPaymentEvent) {
        handleOpenXpayFirstPaymentEvent(handleOpenXpayFirstPaymentEvent.openXpayFirstPaymentEvent);
    }

    /**
     * Same XPay setup as the one-click handler, then paymentFirstPaymentRequest. Its SATISPAY
     * check reads the enabledMop value passed in the brand position.
     */
    private void handleOpenXpayFirstPaymentEvent(OpenXpayFirstPaymentEvent event) {
        try {
            this.mXpayDeviceRooted = false;
            this.xPay = new XPay(requireActivity(), event.xPayInitResponse.getSecretKey());
        } catch (DeviceRootedException e) {
            this.mXpayDeviceRooted = true;
        }
        checkXpayInit = true;
        refreshUiMutex = true;

        paymentFirstPaymentRequest(XPayManager.getInstance(getContext()).getmCreditSelected(),
                event.xPayInitResponse.getApiKey(),
                event.xPayInitResponse.getOrderNumber(),
                event.xPayInitResponse.getUrl(),
                event.xPayInitResponse.getOverrideUrl(),
                event.xPayInitResponse.getEnabledMop(),
                event.xPayInitResponse.getxpayTimeout());
    }

    /**
     * Starts NexiGpayPaymentActivity under request code 5 with the XPay alias, secret key, GPay
     * terminal id and merchant name, plus the wallet's currency and country. Any exception, for
     * instance from a missing wallet, is reported and nothing starts.
     */
    @Subscribe
    public void onStartGpayPaymentProcessEvent(StartGpayPaymentProcessEvent event) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            Intent intent = new Intent(SmartVendingApplication.appContext, NexiGpayPaymentActivity.class);
            intent.putExtra("alias", event.xPayInitResponse.getApiKey());
            intent.putExtra("secretKey", event.xPayInitResponse.getSecretKey());
            intent.putExtra("terminalId", event.xPayInitResponse.getGooglePayParams().getTerminalId());
            intent.putExtra("currency", wallet.getWalletCurrencyCode());
            intent.putExtra("nation", wallet.getWalletCountryCode());
            // The package is passed with longValue, which drops any fraction.
            intent.putExtra("amount", mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)).longValue());
            intent.putExtra("merchantName", event.xPayInitResponse.getGooglePayParams().getMerchantName());
            intent.putExtra("codTrans", event.xPayInitResponse.getOrderNumber());
            startActivityForResult(intent, 5);
        }catch (Exception e){
            CrashlyticsManager.INSTANCE.reportException(e);
        }
    }

    /**
     * Opens the Satispay redirect URL with ACTION_VIEW. If no activity can start, an error dialog
     * leads out of the screen.
     */
    @Subscribe
    public void onStartSatispayPaymentProcessEvent(StartSatispayPaymentProcessEvent event){
        Intent satiSpay = new Intent(Intent.ACTION_VIEW, Uri.parse(event.satispayInitResponse.getRedirectUrl()));
        try{
            startActivity(satiSpay);
        }catch (Exception ex){
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getText(R.string.no_browser_found),
                    R.string.generic_close,
                    () -> {
                        if (requireActivity() instanceof CreditRechargeActivity) {
                            requireActivity().finish();
                        } else if (requireActivity() instanceof MainPageActivity) {
                            ((MainPageActivity)requireActivity()).moveToHomeTab();
                        }
                        return Unit.INSTANCE;
                    },
                    null,
                    null,
                    null,
                    null).show();
        }
    }


    /**
     * Shows the method sheet when there are saved XPay methods, when XPayManager reports Satispay
     * or hasGooglePay, or when the wallet has Edenred. With none of these, a payment with a new
     * method starts at once. Every sheet callback except Edenred updates mLastClickTime after its
     * debounce check.
     */
    @Subscribe
    public void onCreateXpayOneClickPaymentsEvent(CreateXpayOneClickPaymentsEvent event) {
        paymentMethodsXpay = event.xpayPaymentsMethodResponse.getOneClickPayments();

        // Wallet Edenred
        boolean walletEdenredEnabled = hasWalletEdenredEnabled();
        if ((paymentMethodsXpay != null && !paymentMethodsXpay.isEmpty()) || XPayManager.hasSatispay || XPayManager.hasGooglePay || walletEdenredEnabled) {
            OneClickPaymentMethodBottomSheet oneClickPaymentMethodBottomSheet =
                    new OneClickPaymentMethodBottomSheet(getContext(), paymentMethodsXpay, new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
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
                            if(paymentMethod instanceof PaymentMethodXpay) {
                                PaymentMethodXpay paymentMethodXpays = (PaymentMethodXpay) paymentMethod;
                                // Only XPay entries are paid from this sheet; entries of other
                                // types are ignored.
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
                                // A new method through the sheet starts a first payment with no
                                // contract token.
                                mFirstPayment = true;
                                initXPayClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), null);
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

                            mLastClickTime = SystemClock.elapsedRealtime();

                            // The amount goes to Satispay in cents: 5 becomes 500. intValueExact
                            // throws ArithmeticException for a package with a fractional part,
                            // such as 7.50.
                            Integer amount = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)).intValueExact() * 100;
                            // Kept for finalizeSatispay, which passes it on for logging.
                            satispayAmountForLog = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)).floatValue();
                            XPayManager.getInstance(SmartVendingApplication.appContext).callSatispayInit(amount, requireActivity());
                        }

                        @Override
                        public void onGpayClicked() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // PAGOPA_ID is forwarded when arguments exist; the first argument is
                            // always null here.
                            if (getArguments() != null)
                                XPayManager.getInstance(SmartVendingApplication.appContext).callXpayInitForGpay(null, requireActivity(), getArguments().getString("PAGOPA_ID"));
                            else
                                XPayManager.getInstance(SmartVendingApplication.appContext).callXpayInitForGpay(null, requireActivity(), null);
                        }
                    });
            oneClickPaymentMethodBottomSheet.show();
        } else {
            // No saved method, wallet option or Edenred: goes straight to a first payment for the
            // selected package.
            mFirstPayment = true;
            initXPayClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), null);
        }
    }

    /**
     * True when the current wallet lists a service priority item whose type equals the EDENRED
     * name. No wallet, no items, or any exception (which is reported) gives false. The method is
     * static, so it reads only the stored wallet and no fragment state.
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
     * Same Edenred check as onOpenFondyPaymentEvent, but here the add-new option leads to the
     * supported-methods sheet instead of the payment activity.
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
     * Offers the supported Fondy methods. Dismissing the sheet hides the spinner and shows the
     * choose button again.
     */
    private void showFondyBottomSheet(OpenFondyBottomSheetPaymentMethods event) {
        event.getSupportedPaymentMethodTypes();

        SupportedPaymentMethodsBottomSheet supportedPaymentMethodsBottomSheet = new SupportedPaymentMethodsBottomSheet(requireContext(), selected -> {

            if (selected.equalsIgnoreCase(SupportedPaymentMethods.CREDIT_CARD.name())) {

                // CREDIT_CARD starts FondyPaymentActivity from a main-looper post, with a new
                // event wrapping the same init response.
                new Handler(Looper.getMainLooper()).post(() -> startFondyPaymentActivity(new OpenFondyPaymentEvent(event.getFondyInitResponse())));
            } else if (selected.equalsIgnoreCase(SupportedPaymentMethods.GPAY.name())) {
                // GPAY sets isFromGpay and starts the same activity with from_gpay set, so its 807
                // result finalizes as ANDROID_PAY.
                isFromGpay = true;


                Intent paymentActivity = new Intent(requireActivity(), FondyPaymentActivity.class);
                try (Realm realm = Realm.getDefaultInstance()) {
                    WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                    paymentActivity.putExtra("currency", currentWallet.getWalletCurrencyCode());
                }
                paymentActivity.putExtra("merchant_id", event.getFondyInitResponse().getMerchantId());
                paymentActivity.putExtra("amount_multiplier", event.getFondyInitResponse().getAmountMultiplicativeFactor());
                paymentActivity.putExtra("amount", getCreditSelected().toBigInteger().intValue());
                paymentActivity.putExtra("order_number", event.getFondyInitResponse().getOrderNumber());
                paymentActivity.putExtra("order_number", event.getFondyInitResponse().getOrderNumber());
                paymentActivity.putExtra("from_gpay", true);
                startActivityForResult(paymentActivity, 807);
            }
        }, di -> {
            handleLoadingAnimation(false);
            mChoosePaymentMethod.setVisibility(View.VISIBLE);
        });
        supportedPaymentMethodsBottomSheet.show();
    }

    /**
     * Shows saved EasyTransac methods, plus Edenred when enabled; with neither, goes straight to
     * initEasyTransacClient for a new method. Satispay and GPay taps here are only debounced and
     * do nothing further.
     */
    @Subscribe
    public void onCreateEasytransacOneClickPaymentsEvent(CreateEasytransacOneClickPaymentsEvent event) {
        paymentMethodsEasytransac = event.easytransacPaymentsMethodResponse.getOneClickPayments();
        boolean walletEdenredEnabled = hasWalletEdenredEnabled();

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

                                // The new-method path reads currency and the notification flag
                                // from the current wallet, opening its own Realm instance for the
                                // call.
                                try (Realm realm = Realm.getDefaultInstance()) {
                                    WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                                    // Easytransac is started with the wallet currency code,
                                    // as Wordline below. A null current wallet throws here.
                                    initEasyTransacClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), currentWallet.getWalletCurrencyCode(), currentWallet.getWalletRechargeServiceWorksWithNotification());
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
            // No saved method and no Edenred: a new-method payment starts at once with the same
            // notice gate.
            mFirstPayment = true;
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                initEasyTransacClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), currentWallet.getWalletCurrencyCode(), currentWallet.getWalletRechargeServiceWorksWithNotification());
            }
        }
    }

    /**
     * Same structure as the EasyTransac sheet. Saved methods are paid through
     * makeWordlineOneClickPayment and new ones through initWordlineClient.
     */
    @Subscribe
    public void onCreateWordlineOneClickPaymentsEvent(CreateWordlineOneClickPaymentsEvent event) {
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
            // No saved method and no Edenred: a new Wordline payment starts at once.
            mFirstPayment = true;
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                initWordlineClient(mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage)), currentWallet.getWalletCurrencyCode(), currentWallet.getWalletRechargeServiceWorksWithNotification());
            }
        }
    }

    /**
     * Shows saved Cloudpayments methods, or Edenred when enabled; without either, a new-method
     * payment starts at once. A new method goes through initCloudpaymentsClient with the user id.
     * A saved method is finalized directly with its token and the event's invoice id, skipping
     * client initialization.
     */
    @Subscribe
    public void onCreateCloudpaymentsOneClickPaymentsEvent(CreateCloudpaymentsOneClickPaymentsEvent event) {
        paymentMethodsCloudpayments = event.cloudpaymentsOneClickPaymentsResponse.getOneClickPayments();

        boolean hasEdenred = hasWalletEdenredEnabled();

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
                                // Realm stays open while the wallet's currency is read for the
                                // client init.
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

                            if(item instanceof PaymentMethodCloudpayments) {
                                try (Realm realm = Realm.getDefaultInstance()) {
                                    // The in-progress layout is set here because no client init
                                    // runs on this path.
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
                                    // Logged as ONLINE_PAYMENT_FINALIZE with no payment id.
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
            // Without saved methods or Edenred the new-method flow starts directly, with no notice
            // gate.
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
     * A saved method without an alias cannot be charged and gets a generic error whose button only
     * closes it. Otherwise EasyTransacManager pays it for the selected package.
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
            if (requireActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG") == null) {
                ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title))
                        .show(requireActivity().getSupportFragmentManager(), "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG");
            }
        }
    }

    /**
     * Saved Wordline methods reuse initClientToken with the method id as the last argument. Any
     * exception is sent as a Wordline generic error and also reported.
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
     * Passes the deletion to the manager matching the method's subtype; a subtype not listed is
     * ignored. Offline, the no-connection dialog is shown instead of the call.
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
     * Success reported without a client-side finalize. Logs ONLINE_PAYMENT_END tagged EASYTRANSAC
     * with the selected package and the event's payment id, logs the analytics recharge, then
     * shows the success dialog and hides the choose button.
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
        mChoosePaymentMethod.setVisibility(View.INVISIBLE);
    }

    /**
     * Wordline version of the same success path, without an analytics event.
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

    /**
     * show true gives the in-progress layout, false the package-picking layout; the spinner is
     * hidden in both cases.
     */
    @Subscribe
    public void onHandleProgressBarInCreditRechargeFragment(HandleProgressBarInCreditRechargeFragment event) {
        handleProgressBar(event.show);
        handleLoadingAnimation(false);
    }

    private void handleProgressBar(boolean show) {
        handlePaymentWizardTextVisibility(show);
        handleCurrentCreditVisibility(!show);
        handleEnableHeader(!show);

    }

    @Subscribe
    public void onLoadingAnimation(LoadingAnimation animation) {
        handleLoadingAnimation(animation.startAnimation);
    }

    /**
     * Disables up navigation, then from a main-looper post removes the choose button and shows the
     * same success dialog and exit as handlePaymentSuccessAnimation.
     */
    @Subscribe
    public void onShowAnimationRechargeFragment(ShowAnimationRechargeFragment showAnimationRechargeFragment) {
        if (requireActivity() instanceof CreditRechargeActivity) {
            ((CreditRechargeActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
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
                        ViewUtil.enableDisableTouchInView(getActivity(), true);
                        if (getActivity() instanceof CreditRechargeActivity) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else if (getActivity() instanceof MainPageActivity) {
                            ((MainPageActivity) getActivity()).moveToHomeTab();
                        }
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
        // Handles the Braintree client-token answer. The package amount is truncated into mAmount,
        // and the drop-in is opened through onBraintreeSubmit, after a method sheet when Edenred
        // is enabled.
        if (hasWalletEdenredEnabled()) {
            new OneClickPaymentMethodBottomSheet(getContext(), null,
                    new OneClickPaymentMethodBottomSheet.PaymentMethodOneClickListener() {
                        @Override
                        public void onAddNewMethod() {
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // mAmount must be set before onBraintreeSubmit, since
                            // openBrainTreeDialog reads it for the 3-D Secure amount.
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
     * Braintree rejection: back to package picking and a single BRAINTREE_PAYMENT_REJECTED dialog.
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
     * Client-token failure: back to package picking with the PAYMENT_NOT_ENABLE dialog.
     */
    @Subscribe
    public void onShowBraintreeErrorInClientTokenRechargeFragment(ShowBraintreeErrorInClientTokenRechargeFragment showBraintreeErrorInClientTokenRechargeFragment) {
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

    //endregion

    @Subscribe
    public void onShowXPayErrorInCreditRechargeFragment(ShowXPayErrorInCreditRechargeFragment showXPayErrorInCreditRechargeFragment) {
        // An XPay error shows the same PAYMENT_NOT_ENABLE dialog as the Braintree token failure,
        // after restoring package picking.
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

    /**
     * Shows the event's message in an animated alert whose button only closes it.
     */
    @Subscribe
    public void onPenPaymentErrorAlert(PenPaymentErrorAlert e) {
        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.AnimatedWithMessage(R.string.notice_dialog_title, e.getMessage(), R.raw.alert_dark, R.string.generic_got_it_button, () -> {
            return Unit.INSTANCE;
        }, null, null,null, null), null);
    }

    /**
     * Restores package picking, then opens AutomaticReportsActivity with FINALIZE_FAILED set,
     * unless a dialog tagged XPAY_PAYMENT_REJECTED is attached.
     */
    @Subscribe
    public void onShowXPayHTTPErrorInCreditRechargeFragment(ShowXPayHTTPErrorInCreditRechargeFragment error) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        mBraintreeText.setText(getString(R.string.init_payment));
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("XPAY_PAYMENT_REJECTED") == null) {
            Intent intent = new Intent(requireActivity(), AutomaticReportsActivity.class);
            intent.putExtra("REPORT_TYPE", getString(R.string.online_recharge_issue_title));
            intent.putExtra("FINALIZE_FAILED", true);
            startActivity(intent);
        }
    }

    /**
     * Generic payment error: package-picking layout, touch enabled again, and the
     * PAYMENT_NOT_ENABLE dialog.
     */
    @Subscribe
    public void onShowPaymentErrorRechargeFragment(ShowPaymentErrorRechargeFragment event) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        // enable user interaction again
        ViewUtil.enableDisableTouchInView(requireActivity(), true);
        mBraintreeText.setText(getString(R.string.init_payment));
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
            ErrorDialog.newInstance(getString(R.string.braintree_payment_not_enabled), getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
        }
    }

    /**
     * Same as the generic error, but the dialog shows the message carried by the event.
     */
    @Subscribe
    public void onShowCloudpaymentsErrorRechargeFragment(ShowCloudpaymentsErrorRechargeFragment event) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        ViewUtil.enableDisableTouchInView(requireActivity(), true);
        mBraintreeText.setText(getString(R.string.init_payment));
        if (requireActivity().getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null) {
            ErrorDialog.newInstance(event.message, getString(R.string.notice_dialog_title)).show(requireActivity().getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
        }
    }

    /**
     * Resets the layout and the package choice without any dialog.
     */
    @Subscribe
    public void onCloudpaymentsUIReset(CloudpaymentsUIReset event) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        resetCreditPackage();
    }

    /**
     * Starts the named service for the event's amount after the same cap check as
     * initServicePaymentMethod, with the test written the other way round. The payment proceeds
     * when the cap is -1 or when credit plus amount is at most the cap. With credit 15, amount 5
     * and cap 20 it proceeds; with amount 10 it logs and shows MAX_CREDIT_ACCEPTED. A null wallet
     * does nothing, and an empty service name only redraws the packages.
     */
    @Subscribe
    public void onInitPaymentClient(InitPaymentClient event) {
        refreshUICreditPackage();
        if (!event.paymentService.isEmpty()) {
            try (Realm realm = Realm.getDefaultInstance()) {
                // step 1: get current wallet and its max credit
                BigDecimal walletMaxVmCreditPagoPa = null;
                WalletRealmEntity realmWallet = UserWalletDAO.getCurrentWallet(realm);
                // The PagoPa cap is used unless it is -1; then the general cap applies. Both stay
                // null without a wallet.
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
                    // Cap exceeded: the same session log and dialog as initServicePaymentMethod,
                    // with the credit rounded half-up to two places.
                    if ((realmWallet != null) && (getFragmentManager() != null) && (getFragmentManager().findFragmentByTag("MAX_CREDIT_ACCEPTED") == null)) {
                        BigDecimal currentCredit = realmWallet.getWalletCredit().setScale(2, RoundingMode.HALF_UP);
                        // add event to log
                        EventsLog.INSTANCE.getSessionEvents().add(EventsLog.INSTANCE.eventModelSessionAdapter(LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED.toString(), new MaxVmCreditExeeded(currentCredit.floatValue(), event.creditSelected.floatValue(), walletMaxVmCreditPagoPa.floatValue())));
                        CompositeDisposable subscriptions = new CompositeDisposable();
                        if (NetworkConnectionMonitor.Network.isConnected()) {
                            // Copied into a local that is never reassigned, so the error lambda
                            // can capture it.
                            BigDecimal finalWalletMaxVmCreditPagoPa = walletMaxVmCreditPagoPa;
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
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.MAX_VM_CREDIT_EXEEDED, new MaxVmCreditExeeded(currentCredit.floatValue(), event.creditSelected.floatValue(), walletMaxVmCreditPagoPa.floatValue()));
                        }

                        // show error message
                        ErrorDialog.newInstance(String.format(getString(R.string.max_credit_accepted_message), WidgetUtil.formatCurrency(walletMaxVmCreditPagoPa, realmWallet.getWalletCurrencyCode(), realmWallet.getWalletDecimalPlaces(), false)) , getString(R.string.notice_dialog_title)).show(getFragmentManager(), "MAX_CREDIT_ACCEPTED");
                    }
                }
            }
        }
    }

    /**
     * Otto picks this overload by the GetXPayMethod event type. It fetches the XPay saved methods
     * for the event's amount.
     */
    @Subscribe
    public void onInitPaymentClient(GetXPayMethod event) {
        XPayManager.getInstance(getContext()).getPaymentsMethod(event.creditSelected, requireActivity());
    }

    /**
     * Restores the default package, then redraws the packages and the logo.
     */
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

    /** Closing the XPay error dialog returns the screen to its starting state. */
    @Override
    public void onCancel() {
        onReportCancel();
    }

    @Override
    public void onReportOk(Long reportId, String message) {
    }

    /**
     * Runs the confirmed PAYPAL one-click charge as a recurring payment through xPay.Ricorrenze.
     * The xPay created by handleOpenXpayOneClickClientEvent must already exist. The request
     * carries the event's alias, contract and order numbers and amount.
     */
    @Subscribe
    public void onOneClickPayPalConfirmEvent(OneClickPayPalConfirmEvent event) {
        if (OSUtils.hasInternetConnection(requireActivity())) {
            ApiPagamentoRicorrenteRequest request = new ApiPagamentoRicorrenteRequest(event.alias, event.contractNum, event.orderNumber, event.amount, 978, -1, -1, null);

            // urlpost is the vending.server system property, or its default, joined to the event's
            // URL with a slash.
            String urlPost = System.getProperty("vending.server", "https://vending.example:443") + "/" + event.url;
            String enabledMop = event.enabledMop;
            // TCONTAB is always added. urlpost is added only when the event has a URL, and
            // selectedcard only when enabled methods are present.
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
                    // A successful response logs the converted response with the post URL
                    // appended, then finalizes with the event's amount and order number and the
                    // brand from the response. An unsuccessful one shows XPayErrorDialog with the
                    // response's error code.
                    if (apiPagamentoRicorrenteResponse.isSuccess()) {
                        Log.i(TAG, "La risposta è valida, operazione confermata dall'utente");

                        Gson gson = new Gson();
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, new OnlinePaymentResponseData(event.orderNumber, gson.toJson(FormatUtil.convertIntoXPayPagamentoRicorrenteResponse(apiPagamentoRicorrenteResponse)) + "-" + urlPost, "XPAY"));

                        long amount = event.amount;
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
                    // Errors log the raw error together with the URL, restore the picking layout
                    // with the default package, and show XPayErrorDialog with no code.
                    Log.d(TAG, "Operazione annullata dall'utente - message");
                    try {
                        Gson gson = new Gson();
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE, new OnlinePaymentResponseData(event.orderNumber, gson.toJson(apiErrorResponse) + "-" + urlPost, "XPAY"));
                    } catch (Exception e) {
                        CrashlyticsManager.INSTANCE.reportException(e);
                    }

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

    /**
     * A cancelled PAYPAL confirmation restores the package-picking layout and the default package.
     */
    @Subscribe
    public void onOneClickPayPalCancelEvent(OneClickPayPalCancelEvent event) {
        handlePaymentWizardTextVisibility(false);
        handleCurrentCreditVisibility(true);
        handleEnableHeader(true);
        handleLoadingAnimation(false);
        mBraintreeText.setText(getString(R.string.init_payment));
        resetCreditPackage();
    }

    /**
     * Generic recharge error: the alert's button finishes the host activity.
     */
    @Subscribe
    public void onGenericErrorOnRecharge(GenericRechargeErrorEvent event) {
        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.Simple(R.string.notice_dialog_title, R.string.generic_temporary_error_retry, R.string.generic_got_it_button, () -> {
            requireActivity().finish();
            return Unit.INSTANCE;
        }, null, null), null);
    }

    /**
     * Redraws the packages, clears the XPay state and sets the in-progress layout before asking
     * RBKMoneyManager for a client token. onOpenRBKClientEvent takes the next step when its event
     * is posted.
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

    /**
     * Opens the drop-in only when BraintreeManager holds a non-empty client token. Otherwise it
     * shows the no-connection dialog when offline, or CLIENT_TOKEN_EMPTY when online.
     */
    private void onBraintreeSubmit(String clientToken) {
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

    /**
     * Attaches a 3-D Secure request for mAmount, as a string, to the shared drop-in request and
     * launches the drop-in. A package of 7.50 is sent as "7". The outcome arrives in
     * onDropInSuccess or onDropInFailure.
     */
    private void openBrainTreeDialog() {
        ThreeDSecureRequest threeDSecureRequest = new ThreeDSecureRequest();
        threeDSecureRequest.setAmount(String.valueOf(mAmount));
        dropInRequest.setThreeDSecureRequest(threeDSecureRequest);
        dropInClient.launchDropIn();
    }

    /**
     * Stores the selected package in EdenRedUtil, then starts EdenredActivity under request code
     * 1024, which onActivityResult handles.
     */
    private void startEdenredFlow() {
        BigDecimal amountSelected = mLookUpCreditPackage.get(mCodCreditPackage.get(mIndexCreditPackage));
        EdenRedUtil.INSTANCE.setAmountSelected(amountSelected);
        Intent intent = new Intent(requireActivity(), EdenredActivity.class);
        startActivityForResult(intent, 1024);
    }

    /**
     * Finalizes Satispay with the given key URL and the amount saved when Satispay was picked, or
     * null if it never was.
     */
    public void finalizeSatispay(String finalizeKeyUrl) {
        XPayManager.getInstance(SmartVendingApplication.appContext).callSatispayFinalize(requireActivity(), requireContext(), finalizeKeyUrl, satispayAmountForLog);
    }

    /**
     * Holds a package amount in a public field.
     */
    public class OnBuyEvent {
        public BigDecimal creditPackage;

        public OnBuyEvent(BigDecimal creditPackage) {
            this.creditPackage = creditPackage;
        }
    }

}
