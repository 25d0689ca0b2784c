package com.renrafen.vending.ui.activity;
import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.bluetooth.BleConnectionStats;
import com.renrafen.vending.manager.receiver.ReceiverManager;
import com.renrafen.vending.manager.thread.asynctask.HandleOdlTransactionAsyncTask;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager;
import com.renrafen.vending.model.CardNfcInfo;
import com.renrafen.vending.model.CreditProblemInfo;
import com.renrafen.vending.model.VendingMachine;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.PromoAdvResponse;
import com.renrafen.vending.persistence.entity.clone.PromoClone;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils;
import com.renrafen.vending.ui.survey.SurveyBottomSheet;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.bottomsheet.SelectVmModeBottomSheet;
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener;
import com.renrafen.vending.ui.widget.dialogs.AddPhoneNumCreditTransferDialog;
import com.renrafen.vending.ui.widget.dialogs.AfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.AppDialog;
import com.renrafen.vending.ui.widget.dialogs.ConfirmOneClickDialog;
import com.renrafen.vending.ui.widget.dialogs.DeleteProfileImgDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendGiftDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendMicroCreditDialog;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.FbSyncCheckDialog;
import com.renrafen.vending.ui.widget.dialogs.NFCRequestDialog;
import com.renrafen.vending.ui.widget.dialogs.ProgressDialog;
import com.renrafen.vending.ui.widget.dialogs.PromoRefusedDialog;
import com.renrafen.vending.ui.widget.dialogs.ReportCreditProblemOnCurrentWalletDialog;
import com.renrafen.vending.ui.widget.dialogs.RequestRefoundAfterConnectionFailedDialog;
import com.renrafen.vending.ui.widget.dialogs.SettingAfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.UserNotRegisteredDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.network.models.StartConnectionResponse;

import dagger.hilt.android.AndroidEntryPoint;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;

@AndroidEntryPoint
public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener,
        ErrorDialog.ErrorDialogListener,
        FacebookCallback<LoginResult>,
        FbSyncCheckDialog.FbSyncCheckDialogListener,
        DeleteProfileImgDialog.DeleteProfileImgDialogListener,
        AfterPurchaseDialog.AfterPurchaseDialogListener,
        LinkedListFirstEventNotifier.OnFirstEventQueueListener,
        EnableSendGiftDialog.EnableSendGiftDialogListener,
        EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener,
        SettingsFragment.UpdateSettingInterface,
        ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener,
        LoaderManager.LoaderCallbacks<List<ContactInfo>>,
        PromoRefusedDialog.PromoRefusedDialogListener,
        RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener,
        ConfirmOneClickDialog.ConfirmOneClickDialogListener,
        NewProfileFragment.ProfileChangesListener,
        NFCRequestDialog.NFCRequestDialogListener, XPayNoticeDialog.XPayNoticeDialogListener,
        CardNfcFragment.CardNfcListener,
        BaseLoadingListener,
        TicketAlredyOpenedDialog.TicketAlredyOpenedListener,
        SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener,
        BottomSheetListDialog.OnBottomSheetListDialogListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
        UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    private enum AutoLoginType {
        NORMAL, AFTER_TAP_NFC
    }

    private enum UpdateType {
        FOR_SYNC, FOR_SOCIAL, FOR_GIFT
    }

    private ReceiverManager mReceiveManager;

    NavController mNavController;
    NavGraph mNavGraph;

    public static final String FIRST_ACCESS = "FIRST_ACCESS";


    public static final String LEGAL_CONTENT_ACCEPTED = "LEGAL_CONTENT_ACCEPTED";
    // POINT_COUNTER_N and SENDING_GIFT_N hold the same value "N", so code comparing against one
    // also matches the other.
    public static final String POINT_COUNTER_N = "N";
    public static final String SENDING_GIFT_N = "N";
    private ImageView mHeaderProfilePicture;
    private ImageView mHeaderBackgroundProfilePicture;
    private TextView mHeaderUsername;
    private TextView mHeaderLocalCredit;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_WITHOUT_WALLET = "ARG_WITHOUT_WALLET";
    private static final String COMPLETE_PROFILE = "COMPLETE_PROFILE";
    private String completeProfileAction;
    private static final int TERMS_AND_CONDITIONS_REQUEST = 2;
    private static final String CORRECTLY_SENT_TAG = "CORRECTLY_SENT_TAG";
    private static final String SETTING_NOT_ACTIVATED_TAG = "SETTING_NOT_ACTIVATED_TAG";
    private static final String SYNC_FB_ERROR_TAG = "SYNC_FB_ERROR_TAG";
    private static final String OPEN_REFUND_TICKET_RESULT_TAG = "OPEN_REFUND_TICKET_RESULT_TAG";
    private static final String XPAY_ERROR_DIALOG = "XPAY_ERROR_DIALOG";
    public static final String LOGOUT_ERROR_TAG = "LOGOUT_ERROR_TAG";
    public static final String CLUB_NO_INTERNET_ERROR_TAG = "CLUB_NO_INTERNET_ERROR_TAG";
    public static final String CHARGE_ONLINE_NOT_ALLOWED_ERROR_TAG = "CHARGE_ONLINE_NOT_ALLOWED_ERROR_TAG";
    public static final String NO_INTERNET_ERROR_TAG = "NO_INTERNET_ERROR_TAG";
    public static final String DISABLE_OFFLINE_DIALOG_TAG = "DISABLE_OFFLINE_DIALOG_TAG";
    public static final String DISABLE_OFFLINE_DIALOG_TAG_WITH_TERMS = "DISABLE_OFFLINE_DIALOG_TAG_WITH_TERMS";
    public static final String MULTIPART_ERROR_TAG = "MULTIPART_ERROR_TAG";
    private static final String USER_NOT_VALID_ERROR_TAG = "USER_NOT_VALID_ERROR_TAG";
    private static final String USER_NOT_REGISTRED_TAG = "USER_NOT_REGISTRED_TAG";
    public static final String REFRESH_FB_SESSION_DIALOG_TAG = "REFRESH_FB_SESSION_DIALOG_TAG";
    public static final String CHECK_FB_SESSION_ERROR = "CHECK_FB_SESSION_ERROR";
    public static final String TRANSACTION_NOT_SEND_ERROR_TAG = "TRANSACTION_NOT_SEND_ERROR_TAG";

    private String ERROR_ON_FILTER_CONTACTS = "ERROR_ON_FILTER_CONTACTS";
    private String AUTH_USER_PROMO_TAG = "AUTH_USER_PROMO_TAG";
    public static final String BLE_NAME_FOR_PP = "BLE_NAME_FOR_PP";
    // Zero means no click has been recorded yet.
    private long mLastClickTime = 0;
    private final RecoveryTransactionManager recoveryTransactionManager = new RecoveryTransactionManager();
    private boolean scanningBleForTapNfc = false;
    // The activity is passed as the notifier's listener, so its OnFirstEventQueueListener
    // callbacks are driven by dialogs added to this queue.
    public Queue<AppDialog> mFirstEventsDialogsQueue = new LinkedListFirstEventNotifier<>(this);

    private int mGetNotificationId;
    private int mAutomaticLoginRequestId;
    private int mFbAutomaticLoginRequestId;
    private int mLoyaltyGetInfoFirstAccess;
    private int mLogutRequestId;

    @Inject
    public ScanQrCodeUtils qrCodeUtils;

    private static final int REQUEST_GPS = 87;

    // Request codes for returning from location settings. They must stay distinct from each other
    // and from the other request codes in this class, or results would be routed to the wrong
    // handler.
    public static final int START_LOCATION_SETTINGS_FROM_MAIN_PAGE = 10;
    public static final int START_LOCATION_SETTINGS_FROM_NFC_ACTIVITY = 11;
    public static final int START_LOCATION_SETTINGS_FROM_REPORT_SELECT = 12;

    public static final int FROM_TUTORIAL = 9;

    // Static and not final, so a change made by any instance is seen by all of them.
    public static int TAB_NUMER = 3;
    public static boolean mFromCamera;

    public static final String TAG = MainPageActivity.class.getSimpleName();

    public static final String SERVICE_SELECTED = "SERVICE_SELECTED";

    public ImageView imageAccountView;

    public static final String NEW_USER = "NEW_USER";

    private static final String START_VM_CONNECTION = "START_VM_CONNECTION";
    public static final String QR_BLE_BUNDLE = "qr_ble_bundle";
    public static final String DO_AUTOMATIC_LOGIN = "doAutomaticLogin";
    public static final String EXTRA_DO_NOT_CONNECT = "EXTRA_DO_NOT_CONNECT";

    public static final String EXTRAS_AUTOMATIC_LOGIN = "EXTRAS_AUTOMATIC_LOGIN";

    public static final String FRIENDS_LIST = "FRIENDS_LIST";
    public static final String COFFEE_FRIENDS_LIST = "COFFEE_FRIENDS_LIST";
    public static final String EXTRAS_RECHARGE_OTP = "EXTRAS_RECHARGE_OTP";
    public static final String OTP_STRING = "OTP_STRING";

    // These values must not collide with the smaller request codes declared above.
    public static final int SEND_TRANSACTION = 1000;

    public static final int RECEIVER_TRAN_SETTING_NOT_ENABLED = 1001;
    public static final int USER_NOT_REGISTRED = 1002;
    private static final long NFC_SCAN_PERIOD = 5000;

    /*MANAGE FIRST EVENT DIALOG-----------*/
    private static final String FIRST_EVENT_DIALOG = "FIRST_EVENT_DIALOG";

    private static final int FROM_ADDITIONAL_SERVICE = 23;
    private static final int FROM_CALLFRIEND = 24;
    public static final int FROM_BACK_ARROW = 7;
    public static final int FROM_RECHARGE_OTP = 25;

    public static final int FROM_GENERATE_OTP = 26;
    public static final int FROM_PAGO_PA = 27;
    public static final int FROM_MENU_PRIVACY_AND_TERMS = 19;
    public static final int FROM_CLUBS_LIST = 18;
    public static final int FROM_RBK_MONEY = 16;
    public static final int EDIT_PROFILE_FROM_SETTINGS = 13;
    //SEND MICROCREDIT
    public static final int FROM_SEND_MICROCREDIT = 14;
    //SEND CLUB GIFT
    public static final int FROM_SEND_CLUB_GIFT = 17;
    //FROM NFC TAP
    public static final int FROM_NFC_TAP_RENEW_PIN = 500;
    public static final int FROM_NFC_TAP_BACKGROUND_RENEW_PIN = 501;
    private String mOlderStartId;
    private int mGetClubsId;

    public final static int FROM_SELECT_VM_REPORT_ACTIVITY = 4;
    public static final int FROM_SETTING_FRAGMENT_GIFT_Y = 30;
    private View scanningLayout;
    private View loadingLayout;

    public static final int FROM_SERVICE_FRAGMENT = 21;
    public static final int FROM_TAKE5_TUTORIAL_SERVICE = 22;

    // Static, so one instance is shared by every MainPageActivity for the life of the process. An
    // AsyncTask instance can be executed only once.
    private static AsyncTask<Void, Void, Void> handleOldTransactions = new HandleOdlTransactionAsyncTask();

    private static ScheduledExecutorService scheduler;
    private static ScheduledExecutorService schedulerSyncTask;
    private static ScheduledExecutorService schedulerNewNotificationTask;

    private String mFbAccessToken;
    private String mFbId;
    private String bleAddressForActivityResult;
    private String mBleAddressToSend;
    private String mClubIdRankList;
    private String mClubNameRankList;
    private int mClubUsersRankPage;
    private int mIdNewNotificationsArray[];
    private int mIdReadNotSendNotificationsArray[];
    private int mGetClubUsersLeaderboardNextPageId;
    private int mGetClubUsersLeaderBoardId;
    private int mGetClubUsersCardsId;
    private int mGetPromoId;
    private int mPolledElementPromoId;
    private long mPolledElementNextPromoThreshold;
    private int mCoffeeFriendsId;
    private String mLastSocialSettedState;
    private String mLastGiftSettedState;
    private boolean retryClicked;
    // Static and mutable, so its contents outlive any single activity instance.
    public static Map<CardNfcInfo, Boolean> cardInfo;
    private Handler scanHandler;
    private UpdateType type;

    public NavHostFragment mNavHostFragment;

    // Section ids for navigation
    public static final int MICROMARKET_SECTION = 124;
    public static final int GIFT_CARD_SECTION = 125;
    public static final int SMART_FRIDGE_SECTION = 126;
    public static final int TO_LOYALTY_TUTORIAL = 127;
    public static final int SCAN_QRCODE_SECTION = 135;
    public static final int START_TRANSACTION_HISTORY = 136;
    public static final int FRIDGE_PRODUCT_LIST_SECTION = 137;
    public static final int FRIDGE_PRODUCT_LIST_FIRST_OPEN = 138;
    public static final int SHOP_ONLINE_SECTION = 139;

    private String profileImgLink;
    private Menu mMenu;

    // Created when the field is initialized, so every activity instance has its own progress
    // dialog from the start.
    private ProgressDialog mProgressDialog = ProgressDialog.newInstance(R.string.please_wait);

    private CreditProblemInfo mProblemInfoToSend;
    private BigDecimal mCreditPackage;

    private boolean doAutomaticLogin;
    private String mFiltredText;
    BottomNavigationView bottomNavigationView;
    private List<ContactInfo> mFBFriendsList = new ArrayList<>();
    private List<ContactInfo> mListContacts = new ArrayList<>();
    private Boolean isBackgroundToForgeroundPerformed  = false;
    // Filled elsewhere and drained by loadPromoAdv and the error path of getPromoDetail. poll()
    // returns null on an empty queue, which both callers guard against.
    private Queue<PromoClone> mAdvPromoQueueToSee = new LinkedList<>();
    private StartConnectionResponse startConnectionResponse;
    // Read by the permission launchers to choose between searching at once and asking the user to
    // enable Bluetooth first.
    private boolean isBleOn;
    // Null until a machine has been selected through NFC.
    private VendingMachine vmSelectedFromNfc = null;
    private boolean isBlePermissionAccepted;
    private boolean hasMultiplePermission = false;
    private boolean hasNearPositionPermission = false;
    private boolean shouldShowPopUp = true;
    private boolean shouldShowPrivacy = true;
    public boolean hasAutologinBeenPerformed = false;

    // Starts as NORMAL. A value of AFTER_TAP_NFC marks a login triggered by an NFC tap.
    private AutoLoginType autoLoginType = AutoLoginType.NORMAL;
    private String mBleAddressFromNfc = null;
    private boolean mIntentFromNfc = false;
    private boolean isFromHistory = false;

    private BaseLoadingListener listener;

    private boolean showBottomSheet;
    private SurveyBottomSheet surveyBottomSheet;
    private SelectVmModeBottomSheet selectVmModeBottomSheet;

    // The dialog button re-enters loadPromoAdv. This is what advances the promo queue after a
    // promo is shown.
    private void showAdvDialog(PromoAdvResponse promoAdv,int promoId, long nextPromoThreshold){
        String message = promoAdv.getContent();
        AlertDialogManager.INSTANCE.showAdvPromoDialog(
                this,
                message,
                (dialogInterface, i) -> {
                    loadPromoAdv();
                }
        );
    }

    // Shows at most one queued promo per call. The next one is polled only when the current ad
    // dialog's button runs loadPromoAdv again, so promos appear one at a time. An empty queue ends
    // the chain.
    private void loadPromoAdv(){

        if(!mAdvPromoQueueToSee.isEmpty()){
            PromoClone promo = mAdvPromoQueueToSee.poll();
            // OPEN ADV PROMO
            if(promo != null) {
                // Promo that needs the user's authorization
                if(promo.getPromoType().equalsIgnoreCase(AUTH_USER_PROMO_TAG)) {
                    // An authorization promo opens its own dialog with a null argument and does
                    // not poll the next promo here.
                    onOpenPromoAuthDialog(null);
                }
                // OPEN PROMO GENERICS ADV
                else {
                    // The request runs asynchronously and its success callback reaches the main
                    // thread later. The id and threshold assigned just below are therefore in
                    // place when showAdvDialog reads them.
                    getPromoDetail(String.valueOf(promo.getPromoId()),promo.getPromoType());
                    mPolledElementPromoId = promo.getPromoId();
                    // Threshold derived from the polled promo, stored alongside its id for the
                    // dialog about to be shown.
                    mPolledElementNextPromoThreshold = FormatUtil.getNextThresholdForAdvPromo(promo);
                }
            }
        }
    }

    // pidOrMid is sent as the string form of the promo id. The subscription is held in
    // disposables. showLoading(false) is reached through both doOnTerminate and doOnError, so the
    // loader is hidden on success and on failure.
    private void getPromoDetail(String pidOrMid,String promoType) {
        disposables.add(SmartVendingClient.INSTANCE.getPromoDetail(this, pidOrMid, promoType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .doOnError(error -> showLoading(false))
                .subscribe(promoAdv -> {
                    // The id and threshold passed here come from the fields set by the caller, not
                    // from promoAdv.
                    showAdvDialog(promoAdv, mPolledElementPromoId,mPolledElementNextPromoThreshold);
                }, throwable -> {
                    // On failure move on to the next queued promo
                    if(!mAdvPromoQueueToSee.isEmpty()){
                        // On failure the next queued promo is tried straight away. Consecutive
                        // failures chain through the queue until one request succeeds or the queue
                        // is empty. Only the id is updated on this path; the threshold keeps its
                        // previous value.
                        PromoClone promo = mAdvPromoQueueToSee.poll();
                        if(promo != null) {
                            if(promo.getPromoType().equalsIgnoreCase(AUTH_USER_PROMO_TAG)) {
                                onOpenPromoAuthDialog(null);
                            }
                            else {
                                getPromoDetail(String.valueOf(promo.getPromoId()),promo.getPromoType());
                                mPolledElementPromoId = promo.getPromoId();
                            }
                        }
                    }
                }));
    }

    // BLE
    public static final int CONNECTION_RC = 88;

    // These values coincide with HTTP status codes 409 and 422.
    public static final int USER_NOT_VALID = 409;
    public static final int FB_USER_ALREADY_CONNECTED = 422;

    // Holds the network subscriptions started from this activity, such as the promo detail
    // request.
    private final CompositeDisposable disposables = new CompositeDisposable();
    private List<String> bleAddressScanList = new ArrayList<>();
    private List<String> unavailableDevices = new ArrayList<>();
    @Inject
    BleConnectionStats bleConnectionStats;

    // Only single scan results are forwarded. Batch results and scan failures keep the empty
    // ScanCallback defaults, so they are dropped silently.
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBleDeviceScanned(result);
        }
    };

    // Result of the system "enable Bluetooth" request. Bluetooth being switched on is not enough
    // to search: the search starts only if the runtime permissions from hasMultiplePermission()
    // are also held. Otherwise, and on any non-OK result, the flow falls back to the connection
    // activity with retryFail = true and connectFlag = false.
    ActivityResultLauncher<Intent> bleLaucherRequest = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Boolean connectFlag = false;
                    Boolean retryFail =true;
                    if(!hasMultiplePermission()){
                        goToConnectionActivity(retryFail,connectFlag);
                    }else{
                        onClickSearchVMEvent(null);
                    }

                } else {
                    Boolean connectFlag = false;
                    Boolean retryFail =true;
                    goToConnectionActivity(retryFail,connectFlag);
                }
            });

    // Only the BLUETOOTH_SCAN entry of the result decides the outcome. The BLUETOOTH_CONNECT grant
    // requested alongside it is not read here.
    ActivityResultLauncher<String[]> requestMultiplePermissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // The result map may lack the key, so get() can return null. The null check keeps
                // the unboxing in the condition from throwing and treats a missing entry as
                // denied.
                Boolean isNearAllowed = result.get(Manifest.permission.BLUETOOTH_SCAN);
                if (isNearAllowed != null && isNearAllowed) {
                    // With scanning allowed but the radio off, the user is first asked to enable
                    // Bluetooth. The search then continues from bleLaucherRequest.
                    if (isBleOn) {
                        onClickSearchVMEvent(null);
                    }else {
                        Intent bleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        bleLaucherRequest.launch(bleIntent);
                    }
                }else{
                    Boolean connectFlag = false;
                    Boolean retryFail =true;
                    goToConnectionActivity(retryFail,connectFlag);
                }
            });

    // Entry point of the permission chain before a machine search. Location comes first. On API 31
    // (S) and above, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are separate runtime permissions, so
    // they are requested next. Below S, only the Bluetooth state matters.
    ActivityResultLauncher<String[]> locationPermissionRequest = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result-> {
                    Boolean isLocationAllowed = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (isLocationAllowed != null && isLocationAllowed) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if(!hasNearDevicesPermission()){
                                String[] permission = new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT};
                                requestMultiplePermissions.launch(permission);
                            }else {
                                onClickSearchVMEvent(null);
                            }
                        } else {
                            if (isBleOn) {
                                onClickSearchVMEvent(null);
                            }else {
                                Intent bleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                bleLaucherRequest.launch(bleIntent);
                            }
                        }
                    } else {
                        // Location was refused. If Bluetooth is already on, nothing more can be
                        // asked here, so the user goes to the connection activity. If it is off,
                        // the chain still tries to obtain the Bluetooth permissions and enable the
                        // radio.
                        if (isBleOn) {
                            Boolean connectFlag = false;
                            Boolean retryFail =true;
                            goToConnectionActivity(retryFail,connectFlag);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if(!hasNearDevicesPermission()){
                                    String[] permission = new String[]{Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT};
                                    requestMultiplePermissions.launch(permission);
                                }else {
                                    Intent bleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    bleLaucherRequest.launch(bleIntent);
                                }
                            } else {
                                Intent bleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                bleLaucherRequest.launch(bleIntent);
                            }
                        }
                    }

            }
    );


    // Only RESULT_OK is handled. Any other result code leaves the activity as it is, with no
    // fallback navigation.
    ActivityResultLauncher<Intent> blePermissionRequest = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(!hasMultiplePermission()){
                        Boolean connectFlag = false;
                        Boolean retryFail =true;
                        goToConnectionActivity(retryFail,connectFlag);
                    }else{
                        onClickSearchVMEvent(null);
                    }
                }
            });

}
