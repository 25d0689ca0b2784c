package com.renrafen.vending.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.CreditCardManager;
import com.renrafen.vending.manager.HttpErrorManager;
import com.renrafen.vending.manager.NewFullScreenAlertManager;
import com.renrafen.vending.manager.NfcManager;
import com.renrafen.vending.manager.accessibility.SmartVendingAccessibilityManager;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex;
import com.renrafen.vending.manager.bluetooth.BleConnectionStats;
import com.renrafen.vending.manager.bluetooth.ConnectionManager;
import com.renrafen.vending.manager.bluetooth.StartUpStats;
import com.renrafen.vending.manager.bluetooth.VmModeManager;
import com.renrafen.vending.manager.crypto.CryptoManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.CloudpaymentsUIReset;
import com.renrafen.vending.manager.eventbus.event.FastDisconnectionEvent;
import com.renrafen.vending.manager.eventbus.event.FirstVMPurchase;
import com.renrafen.vending.manager.eventbus.event.GoToLoyaltyRulesEvent;
import com.renrafen.vending.manager.eventbus.event.GoToNotificationsTab;
import com.renrafen.vending.manager.eventbus.event.GoToPrivacyPolicyEvent;
import com.renrafen.vending.manager.eventbus.event.GoToTake5RulesEvent;
import com.renrafen.vending.manager.eventbus.event.GoToTermsAndConditionsEvent;
import com.renrafen.vending.manager.eventbus.event.GoToTutorialEvent;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayFirstPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayOneClickClientEvent;
import com.renrafen.vending.manager.eventbus.event.HandleProgressBarInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.InitPaymentClient;
import com.renrafen.vending.manager.eventbus.event.InteractiveNotificationEvent;
import com.renrafen.vending.manager.eventbus.event.NewNotificationEvent;
import com.renrafen.vending.manager.eventbus.event.NewPromoEvent;
import com.renrafen.vending.manager.eventbus.event.OnShowCreditProblemActivity;
import com.renrafen.vending.manager.eventbus.event.OnShowSelectVMForReportActivity;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalCancelEvent;
import com.renrafen.vending.manager.eventbus.event.OneClickPayPalConfirmEvent;
import com.renrafen.vending.manager.eventbus.event.OpenCreditNotificationInPending;
import com.renrafen.vending.manager.eventbus.event.OpenDiscountsAndPromoActivityEvent;
import com.renrafen.vending.manager.eventbus.event.OpenFbSyncDialogEvent;
import com.renrafen.vending.manager.eventbus.event.OpenProfileImgDialog;
import com.renrafen.vending.manager.eventbus.event.OpenPromoAuthDialog;
import com.renrafen.vending.manager.eventbus.event.OpenReportFaultActivityEvent;
import com.renrafen.vending.manager.eventbus.event.OpenSendMicroCreditActivityEvent;
import com.renrafen.vending.manager.eventbus.event.PullToRefreshNotificationEvent;
import com.renrafen.vending.manager.eventbus.event.RefreshNotificationEvent;
import com.renrafen.vending.manager.eventbus.event.RefreshPromoEvent;
import com.renrafen.vending.manager.eventbus.event.RefreshUILastTransaction;
import com.renrafen.vending.manager.eventbus.event.RefreshWalletInfoEvent;
import com.renrafen.vending.manager.eventbus.event.RemoveLoadingSpinnerEvent;
import com.renrafen.vending.manager.eventbus.event.ResetCreditPackageChoosen;
import com.renrafen.vending.manager.eventbus.event.ResetSwitchEvent;
import com.renrafen.vending.manager.eventbus.event.SendMicroCreditTransactionEvent;
import com.renrafen.vending.manager.eventbus.event.SendProfileImgConsentEvent;
import com.renrafen.vending.manager.eventbus.event.SetOverlayOnRecyclerViewHomePage;
import com.renrafen.vending.manager.eventbus.event.ShowAdvPromosEvent;
import com.renrafen.vending.manager.eventbus.event.ShowFirstConnectionEvent;
import com.renrafen.vending.manager.eventbus.event.ShowStartConnectionError;
import com.renrafen.vending.manager.eventbus.event.ShowSurveyEvent;
import com.renrafen.vending.manager.eventbus.event.TimeChangeEvent;
import com.renrafen.vending.manager.eventbus.event.ValueSelectedEvent;
import com.renrafen.vending.manager.eventbus.event.XpayDeviceRooted;
import com.renrafen.vending.manager.facebook.FacebookManager;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.errors.ErrorCodes;
import com.renrafen.vending.manager.network.http.errors.ErrorResponse;
import com.renrafen.vending.manager.network.http.messages.LoginRequestFailed;
import com.renrafen.vending.manager.payments.CloudpaymentsManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.receiver.NotificationTrampolineReceiver;
import com.renrafen.vending.manager.receiver.NotificationsReceiver;
import com.renrafen.vending.manager.receiver.ReceiverManager;
import com.renrafen.vending.manager.runtimepermissions.RuntimePermissionManager;
import com.renrafen.vending.manager.settings.NotificationSettingsManager;
import com.renrafen.vending.manager.thread.SyncContactsServer;
import com.renrafen.vending.manager.thread.SyncCreditWithServerNew;
import com.renrafen.vending.manager.thread.SyncNewNotificationsServer;
import com.renrafen.vending.manager.thread.asynctask.HandleOldTransactionAsyncTask;
import com.renrafen.vending.manager.thread.custom.ResubmittingScheduledThreadPoolExecutor;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.manager.transactions.RecoveryManager;
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager;
import com.renrafen.vending.manager.trust.DelegateInitApp;
import com.renrafen.vending.model.CardNfcInfo;
import com.renrafen.vending.model.CreditCardMode;
import com.renrafen.vending.model.CreditProblemInfo;
import com.renrafen.vending.model.TypeListNotificationDirection;
import com.renrafen.vending.model.VendingMachine;
import com.renrafen.vending.model.VmMode;
import com.renrafen.vending.model.WalletMode;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.FilterContactsResponse;
import com.renrafen.vending.model.dto.LastTransactionModel;
import com.renrafen.vending.model.dto.LastTransactionModelKt;
import com.renrafen.vending.model.dto.LoginWithOAuth2Response;
import com.renrafen.vending.model.dto.NotificationsResponse;
import com.renrafen.vending.model.dto.PromoAdvResponse;
import com.renrafen.vending.model.dto.PromoPreviewResponse;
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;
import com.renrafen.vending.model.dto.UserProfile;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.model.dto.UserWalletResponse;
import com.renrafen.vending.model.dto.VmInfoItem;
import com.renrafen.vending.model.singlerow.RowItem;
import com.renrafen.vending.model.singlerow.WalletRowItem;
import com.renrafen.vending.model.type.ServiceListType;
import com.renrafen.vending.persistence.dao.ContactsStringDAO;
import com.renrafen.vending.persistence.dao.LogDAO;
import com.renrafen.vending.persistence.dao.MicroCreditReceiverDataDAO;
import com.renrafen.vending.persistence.dao.NotificationsDAO;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserPromoDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.ContactsStringRealmEntity;
import com.renrafen.vending.persistence.entity.LastTransactionRealm;
import com.renrafen.vending.persistence.entity.LogRealmEntity;
import com.renrafen.vending.persistence.entity.MicroCreditReceiverDataRealmEntity;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.entity.VmScannedRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.entity.PromoRealmEntity;
import com.renrafen.vending.persistence.entity.clone.PromoClone;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.adapter.MultiWalletSheetAdapter;
import com.renrafen.vending.ui.adapter.SheetItemsListAdapter;
import com.renrafen.vending.ui.additional_services.AdditionalServicesActivity;
import com.renrafen.vending.ui.base.ConnectionUtils;
import com.renrafen.vending.ui.connection.ConnectionActivity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.CreditRechargeFragment;
import com.renrafen.vending.ui.fragment.NotificationsFragment;
import com.renrafen.vending.ui.fragment.SelectReportFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.fragment.TransactionsHistoryFragment;
import com.renrafen.vending.ui.fridge.FridgeActivity;
import com.renrafen.vending.ui.main_page.HomePageUtil;
import com.renrafen.vending.ui.main_page.home.HomePageFragment;
import com.renrafen.vending.ui.micro_market.MicroMarketActivity;
import com.renrafen.vending.ui.missing_data_request.CompleteProfileActivity;
import com.renrafen.vending.ui.new_nfc_card_binding.BindNfcCardFragment;
import com.renrafen.vending.ui.new_support_tab.all_arguments.AllArgumentTutorialFragment;
import com.renrafen.vending.ui.new_support_tab.connect_to_vm_tutorial.ConnectToVmTutorialFragment;
import com.renrafen.vending.ui.new_support_tab.faq_support.FaqSupportFragment;
import com.renrafen.vending.ui.new_support_tab.online_recharge_tutorial.OnlineRechargeTutorialFragment;
import com.renrafen.vending.ui.notificationDetail.NewNotificationDetailActivity;
import com.renrafen.vending.ui.onboarding.OnboardingActivity;
import com.renrafen.vending.ui.scan_vending_point.ScanVendingPointActivity;
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils;
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager;
import com.renrafen.vending.ui.survey.SurveyBottomSheet;
import com.renrafen.vending.ui.survey.model.SurveyUtils;
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.utils.CircleTransformation;
import com.renrafen.vending.ui.vm_qr_connection.QrConnectionActivity;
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
import com.renrafen.vending.ui.widget.dialogs.FirstConnectionDialog;
import com.renrafen.vending.ui.widget.dialogs.MicroCreditGiftNotActivated;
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
import com.renrafen.vending.util.AdditionalDataUtils;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.VmUtil;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.comparator.ContactInfoComparator;
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.AppInitData;
import com.renrafen.vending.util.logger.logdatamodel.BeginScanData;
import com.renrafen.vending.util.logger.logdatamodel.DeleteAccountLogData;
import com.renrafen.vending.util.logger.logdatamodel.EndScanData;
import com.renrafen.vending.util.logger.logdatamodel.EventModel;
import com.renrafen.vending.util.logger.logdatamodel.ExpiredSessionData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeData;
import com.renrafen.vending.util.logger.logdatamodel.QrConnectionBackupStartData;
import com.renrafen.vending.util.logger.logdatamodel.RecoveryErrorData;
import com.renrafen.vending.util.logger.logdatamodel.RecoverySuccessData;
import com.renrafen.vending.util.logger.logdatamodel.StartConnectionErrorData;
import com.renrafen.vending.util.logger.logdatamodel.StartConnectionInitData;
import com.renrafen.vending.util.logger.logdatamodel.StartUpTimeData;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.logger.logdatamodel.SyncCreditLogData;
import com.renrafen.vending.util.logger.logdatamodel.TapIntentFromHistoryData;
import com.renrafen.vending.util.logger.logdatamodel.TapNfcData;
import com.renrafen.vending.util.logger.logdatamodel.TransactionsDbBackUpData;
import com.renrafen.vending.util.logger.logdatamodel.UserBannedData;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.network.models.ConnectionPreAuthResponse;
import com.renrafen.vending.util.network.models.StartConnectionResponse;
import com.renrafen.vending.util.os.SettingsHelper;
import com.renrafen.vending.util.os.UpdateProfileUtil;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import dagger.hilt.android.AndroidEntryPoint;
import gardevex.RecaptchaFragmentChallange;
import integrity.IntegrityManager;
import integrity.IntegrityTokenResponse;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import javax.inject.Inject;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import login_activity.LoginActivity;
import notification.PushNotificationManager;
import notification.SupportManager;
import retrofit2.HttpException;
import ru.cloudpayments.sdk.configuration.CloudpaymentsSDK;
import update_phone_number.EditPhoneNumberFragment;

/**
 * Main screen host. It wires the bottom navigation to the nav host and answers the callbacks of
 * the many dialogs, fragments and loaders it implements. On start it also handles the
 * version-change logout, the negative-credit warning, the survey prompt and QR-code connection
 * links.
 */
@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S1192", "squid:S3776"})
@AndroidEntryPoint(NfcIntentListenerActivity.class)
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
    private static AsyncTask<Void, Void, Void> handleOldTransactions = new HandleOldTransactionAsyncTask();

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent status bar with the layout flags lets content draw behind the status bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Log.i(TAG, "onCreate - start");

        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(getLayoutResId());

        scanningLayout = findViewById(R.id.searching_layout);
        loadingLayout = findViewById(R.id.loading_layout);

        bottomNavigationView = findViewById(R.id.bottom_view);
        imageAccountView = findViewById(R.id.badgeAccount);

        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        selectVmModeBottomSheet = new SelectVmModeBottomSheet(this, mode -> {
            // Copied to a local because the dismiss listener can null the field.
            VendingMachine selectedVm = vmSelectedFromNfc;

            if (selectedVm != null) {
                selectVmModeAndProceed(selectedVm, mode);
            }

            return null;
        }, null, null, dialog -> vmSelectedFromNfc = null);

        HttpManager.getInstance().registerHttpManager(this);

        Intent intent = getIntent();
        // A missing extra means automatic login is wanted.
        doAutomaticLogin = intent.getBooleanExtra("doAutomaticLogin", true);

        setupNavigation();
        if (UserDAO.isUserLoggedIn()) {
            CrashlyticsManager.INSTANCE.setCrashlyticsUserInfo(this);
        }

        startFCMRegistration();

        // check database version downgrade / upgrade
        if (SharedPreferenceManager.get().getBoolean("DOWNGRADE_VERSION", false)) {
            // The flag is cleared before logging out, so the logout and notice happen only once
            // per downgrade.
            SharedPreferenceManager.get().save("DOWNGRADE_VERSION", false);
            HttpManager.getInstance().doRequest().doLogoutOnDbDowngrade();
            // The tag lookup keeps a recreated activity from stacking a second copy of the notice.
            if (getSupportFragmentManager().findFragmentByTag("DOWNGRADE_VERSION_TAG") == null)
                ErrorDialog.newInstance(getString(R.string.downgrade_db_message), getString(R.string.notice_dialog_title)).show(getSupportFragmentManager(), "DOWNGRADE_VERSION_TAG");
        } else if (SharedPreferenceManager.get().getBoolean("UPGRADE_VERSION", false)) {
            // Cleared first for the same reason as the downgrade flag.
            SharedPreferenceManager.get().save("UPGRADE_VERSION", false);
            ContactsStringDAO.deleteContacts();
            HttpManager.getInstance().doRequest().doLogoutWithToast(R.string.refresh_expired);
            // Returns early, so nothing below runs after an upgrade: no config, survey, credit
            // warning or QR handling.
            return;
        }

        // Config is loaded only for a logged-in user. Otherwise stop() runs instead.
        if (UserDAO.isUserLoggedIn()) {
            initializeConfig();
        } else {
            stop();
        }

        if (!getIntent().hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
            // Without NDEF messages this activity was not started by an NFC tap,
            // so the current credit is announced to accessibility here
            SmartVendingAccessibilityManager.getInstance().tellAccessibilityHomeCurrentCredit(this, true);
        }

        NotificationSettingsManager.getInstance().checkAndUpdateNotificationStatus(this);

        sendUserAnalytics();

        // The null check comes before the comparison because the unboxed value would throw on
        // null.
        if (UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0){
            imageAccountView.setVisibility(View.VISIBLE);
        } else {
            imageAccountView.setVisibility(View.GONE);
        }

        handleDoNotConnectExtra(getIntent());

        // The survey is offered only when this start skips automatic login and was not triggered
        // by an NFC tap.
        if (!doAutomaticLogin && autoLoginType != AutoLoginType.AFTER_TAP_NFC) {
            // Show the survey bottom sheet when surveys are available
            if (SurveyUtils.INSTANCE.getSurveyList() != null && !SurveyUtils.INSTANCE.getSurveyList().isEmpty()) {
                // Showing a dialog fragment after the state is saved throws. In that case the
                // sheet is skipped rather than deferred.
                if (!mNavHostFragment.getChildFragmentManager().isStateSaved()) {
                    surveyBottomSheet = new SurveyBottomSheet(this);
                    surveyBottomSheet.show(mNavHostFragment.getChildFragmentManager(), null);
                }
            }

            hasAutologinBeenPerformed = true;
        }

        // try-with-resources closes this Realm instance even when the lookup throws.
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity userWalletCurrent = UserWalletDAO.getCurrentWallet(realm);
            // Only a strictly negative credit triggers the warning. Zero or a missing credit shows
            // nothing.
            if (userWalletCurrent != null && userWalletCurrent.getWalletCredit() != null && userWalletCurrent.getWalletCredit().compareTo(BigDecimal.ZERO) < 0) {
                String currencySymbol = WidgetUtil.getCurrencySymbolAsString(userWalletCurrent.getWalletCurrencyCode());
                Object[] params = {currencySymbol};
                // The message template receives the currency symbol as its only argument.
                String formatMessage = String.format(getString(R.string.nfc_negative_credit_message), params);

                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    this, R.string.warning, formatMessage, R.string.generic_got_it_button,
                    null, null, null,
                    null, null
                );
            }
        } catch (Exception e) {
            // A failure here is reported and swallowed, so the rest of onCreate still runs.
            CrashlyticsManager.INSTANCE.reportException(e);
            e.printStackTrace();
        }

        handleRouteNavigation();

        // check QR code activation for connection
        showLoading(true);
        // Only a data URI that carries a connectionUrl query parameter starts a machine
        // connection.
        if (intent.getData() != null && intent.getData().getQueryParameter("connectionUrl") != null){
            startConnectionFromQrCode(intent);
        }
        showLoading(false);
    }

    // Resolves the wallet named by a QR connection link, then sends the user to onboarding,
    // privacy acceptance or the QR connection screen. When the brand and address match the
    // multi-wallet regex, the wallet is fetched from the server first. Otherwise local Realm data
    // is used directly.
    private void startConnectionFromQrCode(Intent intent){
        showLoading(true);
        String connectionUrl = intent.getData().getQueryParameter("connectionUrl");
        String brand = FormatUtil.getBrandFromServicesBarcode(connectionUrl);
        String mac = FormatUtil.getBleAddressFromQr(connectionUrl);


        boolean walletFound;
        AtomicBoolean isWalletNfc = new AtomicBoolean(false);
        // The live regex wins. When it is null, the last regex saved in preferences is used.
        String regex = BleConnectionRegex.INSTANCE.getValue();

        if (regex == null) {
            regex = SharedPreferenceManager.get().getString("LAST_MULTI_WALLET_REGEX", "");
        }

        // Decides between the server-fetch branch and the local-only branch below.
        walletFound = MultiWalletManager.checkDeviceNameWithRegex(mac, brand, regex);


        if (walletFound){
            // The work runs on the io scheduler. Results arrive on the main thread, so the
            // callback can start activities. The loader shows on subscribe and hides when the
            // request ends either way.
            disposables.add(SmartVendingClient.INSTANCE.getWallet(this, null, null, brand)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> showLoading(true))
                    .doFinally(() -> showLoading(false))
                    .subscribe(userWalletResponse -> {
                        // The fetched wallet and its privacy data are both persisted before the
                        // Realm lookup below. That way the brand prefix can resolve to this
                        // wallet.
                        UserWallet userWallet = parseWallet(userWalletResponse);

                        List<UserWallet> wallets = new ArrayList<>();
                        wallets.add(userWallet);
                        PrivacyAndTermsDAO.saveWalletPrivacy(wallets, UserDAO.getUserId());
                        UserWalletDAO.saveUserWalletAfterGetWallet(userWallet, UserDAO.getUserId());
                        try (Realm realm = Realm.getDefaultInstance()) {
                            String currentWallet = RealmManager.INSTANCE.getWalletBrandFromPrefix(brand, realm);

                            // With brand redirection enabled the machine is checked first;
                            // otherwise only the wallet's privacy acceptance decides the flow.
                            if (RealmManager.INSTANCE.getRedirectBrandEnabled(realm, currentWallet)) {
                                // Only a false result continues to the privacy and wallet checks.
                                // A true result ends the flow here.
                                checkVm(currentWallet, mac, null, aBoolean -> {
                                    if (!aBoolean) {
                                        if (!isPrivacyLegalContentAccepted(currentWallet)) {
                                            WalletRealmEntity wallet = UserWalletDAO.getWalletByBrand(currentWallet, Realm.getDefaultInstance());
                                            Intent newIntent;
                                            // A wallet that is new and not the current one goes
                                            // through onboarding. Any other wallet with unaccepted
                                            // terms goes to the privacy screen.
                                            if (!wallet.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(wallet.getWalletBrand())) {
                                                newIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
                                                newIntent.putExtra("WALLET_ID", wallet.getWalletBrand());
                                                newIntent.putExtra("WALLET_BRAND", wallet.getWalletName());
                                                newIntent.putExtra("FROM_CALLFRIEND", false);
                                                // Marks the onboarding as started from here rather
                                                // than from first-run onboarding.
                                                newIntent.putExtra("NOT_FROM_ONBOARDING", true);

                                            } else {
                                                newIntent = new Intent(MainPageActivity.this, PrivacyAndTermsActivity.class);
                                                newIntent.putExtra("WALLET_BRAND", currentWallet);
                                                // Tagged as a user wallet change for the privacy
                                                // screen.
                                                newIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
                                            }
                                            startActivity(newIntent);
                                        } else {
                                            // When another wallet is current, this one becomes
                                            // current before connecting. A null current brand
                                            // skips the switch.
                                            if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(currentWallet)) {
                                                MultiWalletManager.saveCurrentWalletWithUserId(currentWallet, UserDAO.getLoggedUserId(), false, SwitchWalletType.VM_QR_CONNECTION_SCAN, this, false);
                                                Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                                // The original link data is forwarded, so the
                                                // connection screen reads the same connectionUrl.
                                                newIntent.setData(intent.getData());
                                                startActivity(newIntent);
                                            } else {
                                                Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                                newIntent.setData(intent.getData());
                                                startActivity(newIntent);
                                            }
                                        }

                                    }
                                });
                            } else {

                                if (!isPrivacyLegalContentAccepted(currentWallet)) {
                                    WalletRealmEntity wallet = UserWalletDAO.getWalletByBrand(currentWallet, Realm.getDefaultInstance());
                                    Intent newIntent;
                                    if (!wallet.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(wallet.getWalletBrand())) {
                                        newIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
                                        newIntent.putExtra("WALLET_ID", wallet.getWalletBrand());
                                        newIntent.putExtra("WALLET_BRAND", wallet.getWalletName());
                                        newIntent.putExtra("FROM_CALLFRIEND", false);
                                        newIntent.putExtra("NOT_FROM_ONBOARDING", true);

                                    } else {
                                        newIntent = new Intent(MainPageActivity.this, PrivacyAndTermsActivity.class);
                                        newIntent.putExtra("WALLET_BRAND", currentWallet);
                                        newIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
                                    }
                                    startActivity(newIntent);
                                } else {
                                    if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(currentWallet)) {
                                        MultiWalletManager.saveCurrentWalletWithUserId(currentWallet, UserDAO.getLoggedUserId(), false, SwitchWalletType.VM_QR_CONNECTION_SCAN, this, false);
                                        Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                        newIntent.setData(intent.getData());
                                        startActivity(newIntent);
                                    } else {
                                        Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                        newIntent.setData(intent.getData());
                                        startActivity(newIntent);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // Failures inside the response handling are reported. Errors from the
                            // request itself are shown to the user.
                            CrashlyticsManager.INSTANCE.reportException(e);
                            e.printStackTrace();
                        }
                    }, throwable -> {
                        throwable.printStackTrace();
                        if (!HttpErrorManager.INSTANCE.handleHttpError(throwable, this))
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }));
        }
        else{
            // device name does not match the multi-wallet regex: proceed with the local wallet data
            try(Realm realm = Realm.getDefaultInstance()) {
                // Same decision flow as the server branch, but it relies on wallets already stored
                // locally.
                String currentWallet = RealmManager.INSTANCE.getWalletBrandFromPrefix(brand, realm);

                // With brand redirection enabled the machine is checked first;
                // otherwise only the wallet's privacy acceptance decides the flow.
                if (RealmManager.INSTANCE.getRedirectBrandEnabled(realm, currentWallet)) {
                    // As above, only a false result continues.
                    checkVm(currentWallet, mac, null, aBoolean -> {
                        if (!aBoolean) {
                            if (!isPrivacyLegalContentAccepted(currentWallet)) {
                                WalletRealmEntity wallet = UserWalletDAO.getWalletByBrand(currentWallet, Realm.getDefaultInstance());
                                Intent newIntent;
                                // A new wallet that is not the current one gets onboarding.
                                // Otherwise the privacy screen is shown.
                                if (!wallet.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(wallet.getWalletBrand())) {
                                    newIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
                                    newIntent.putExtra("WALLET_ID", wallet.getWalletBrand());
                                    newIntent.putExtra("WALLET_BRAND", wallet.getWalletName());
                                    newIntent.putExtra("FROM_CALLFRIEND", false);
                                    newIntent.putExtra("NOT_FROM_ONBOARDING", true);

                                } else {
                                    newIntent = new Intent(MainPageActivity.this, PrivacyAndTermsActivity.class);
                                    newIntent.putExtra("WALLET_BRAND", currentWallet);
                                    newIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
                                }
                                startActivity(newIntent);
                            } else {
                                // Switches the current wallet before connecting when it differs. A
                                // null current brand skips the switch.
                                if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(currentWallet)) {
                                    MultiWalletManager.saveCurrentWalletWithUserId(currentWallet, UserDAO.getLoggedUserId(), false, SwitchWalletType.VM_QR_CONNECTION_SCAN, this, false);
                                    Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                    // Passes the link data through unchanged.
                                    newIntent.setData(intent.getData());
                                    startActivity(newIntent);
                                } else {
                                    Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                    newIntent.setData(intent.getData());
                                    startActivity(newIntent);
                                }
                            }

                        }
                    });
                } else {

                    if (!isPrivacyLegalContentAccepted(currentWallet)) {
                        WalletRealmEntity wallet = UserWalletDAO.getWalletByBrand(currentWallet, Realm.getDefaultInstance());
                        Intent newIntent;
                        if (!wallet.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(wallet.getWalletBrand())) {
                            newIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
                            newIntent.putExtra("WALLET_ID", wallet.getWalletBrand());
                            newIntent.putExtra("WALLET_BRAND", wallet.getWalletName());
                            newIntent.putExtra("FROM_CALLFRIEND", false);
                            newIntent.putExtra("NOT_FROM_ONBOARDING", true);

                        } else {
                            newIntent = new Intent(MainPageActivity.this, PrivacyAndTermsActivity.class);
                            newIntent.putExtra("WALLET_BRAND", currentWallet);
                            newIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
                        }
                        startActivity(newIntent);
                    } else {
                        if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(currentWallet)) {
                            MultiWalletManager.saveCurrentWalletWithUserId(currentWallet, UserDAO.getLoggedUserId(), false, SwitchWalletType.VM_QR_CONNECTION_SCAN, this, false);
                            Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                            newIntent.setData(intent.getData());
                            startActivity(newIntent);
                        } else {
                            Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                            newIntent.setData(intent.getData());
                            startActivity(newIntent);
                        }
                    }

                }
            }
        }
        // In the server branch this runs as soon as the request is subscribed, not when it
        // completes. The request's doFinally hides the loader again at the end.
        showLoading(false);
    }

    // Loads the profile picture into the account item of the bottom bar. Every path without a
    // picture (offline, error, null URL) falls back to the default account selector icon.
    public void loadProfileImage(BottomNavigationView navView) {
        if (NetworkConnectionMonitor.Network.isConnected()) {
            disposables.add(SmartVendingClient.INSTANCE.getProfileData(this, UserDAO.getUserId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnError(throwable -> {
                        MenuItem item = navView.getMenu().findItem(R.id.action_account);
                        item.setIcon(R.drawable.bottom_bar_account_selector);
                    })
                    .onErrorComplete(throwable ->
                            throwable instanceof HttpException || throwable instanceof UnknownHostException)
                    .subscribe(profileDataDTO -> {
                        MenuItem item = navView.getMenu().findItem(R.id.action_account);
                        if (profileDataDTO.getUserProfileImgUrl() != null) {
                            profileImgLink = profileDataDTO.getUserProfileImgUrl();

                            int targetHeight = (int) (getResources().getDisplayMetrics().density * 24);
                            int targetWidth = (int) (getResources().getDisplayMetrics().density * 24);

                            Glide.with(getApplicationContext()).asBitmap().load(profileDataDTO.getUserProfileImgUrl())
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .fitCenter()
                                    .circleCrop()
                                    .into(new CustomTarget<Bitmap>(targetWidth, targetHeight) {
                                        @Override
                                        public void onResourceReady(Bitmap resourceBitmap, Transition<? super Bitmap> transition) {
                                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), resourceBitmap);
                                            item.setIcon(rounded);
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {
                                        }
                                    });
                        } else {
                            item.setIcon(R.drawable.bottom_bar_account_selector);
                        }
                    }, throwable -> {
                        // Errors the shared handler deals with leave the icon as doOnError already
                        // set it.
                        if (HttpErrorManager.INSTANCE.handleHttpError(throwable, MainPageActivity.this)) {
                        } else {
                            MenuItem item = navView.getMenu().findItem(R.id.action_account);
                            item.setIcon(R.drawable.bottom_bar_account_selector);
                        }
                    }));
        } else {
            MenuItem item = navView.getMenu().findItem(R.id.action_account);
            item.setIcon(R.drawable.bottom_bar_account_selector);
        }
    }


    // Builds the graph from main_page_nav, forces homePage as its start, and shows the bottom bar
    // and account image only on the home page.
    private void setupNavigation() {

        mNavHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        mNavController = mNavHostFragment.getNavController();

        mNavGraph = mNavHostFragment.getNavController().getNavInflater().inflate(R.navigation.main_page_nav);

        // The start destination must be set before the graph is given to the controller at the end
        // of this method, or the graph opens on the one declared in the XML.
        mNavGraph.setStartDestination(R.id.homePage);

        // The bottom bar is shown only on the home page
        mNavController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
                switch (destination.getId()) {
                    case R.id.homePage:
                        bottomNavigationView.setVisibility(View.VISIBLE);
                        // The account image shows only for a survey count above zero. Null or zero
                        // hides it.
                        if (UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0) {
                            imageAccountView.setVisibility(View.VISIBLE);
                        } else {
                            imageAccountView.setVisibility(View.GONE);
                        }
                        // Item 0 is taken to be the home entry of the bottom menu.
                        bottomNavigationView.getMenu().getItem(0).setChecked(true);
                        break;
                    case R.id.reports:
                    case R.id.profile:
                    case R.id.freeVendFragment:
                    case R.id.promoFragment:
                    case R.id.callfriend_send_code_destination:
                    case R.id.securityFragment:
                    case R.id.faqQuestion:
                    case R.id.faqSupport:
                    case R.id.setting:
                    case R.id.deleteProfileFragmentFromHome:
                    case R.id.deleteProfileFragment:
                    case R.id.newTransactionHistoryFragment:
                    case R.id.ecommerceReportChoice:
                    case R.id.ecommerceReportPurchase:
                    case R.id.ecommerceReportPO:
                    case R.id.notificationsFragment:
                    case R.id.promoDetailsFragment:
                    case R.id.nfcCard:
                    case R.id.goToTutorial:
                    case R.id.LoyaltyTutorial:
                    case R.id.promoTutorial:
                    case R.id.allArgumentTutorialPage:
                    case R.id.connectionTutorial:
                    case R.id.ecommerceTutorial:
                    case R.id.fridgeTutorial:
                    case R.id.add_nfc_card:
                    case R.id.onlineRechargeTutorial:
                    case R.id.callFriendTutorial:
                    case R.id.giftCardTutorial:
                    case R.id.pagoPaTutorial:
                    case R.id.mealVouchersTutorial:
                        // A destination not listed here leaves both views as they were.
                        bottomNavigationView.setVisibility(View.GONE);
                        imageAccountView.setVisibility(View.GONE);
                }
            }
        });

        mNavController.setGraph(mNavGraph);

    }

    // Decides where a cold start lands: a pending notification trampoline, an unfinished
    // onboarding step, or the main page with any notification or profile extras applied.
    private void handleRouteNavigation() {
        // This flag is cleared as soon as it is read, so it is acted on once per save. While it is
        // set, the registration-status routing below is skipped entirely.
        if (SharedPreferenceManager.get().getBoolean("NOTIFICATION_TRAMPOLINE_WORK_AROUND", false)) {
            SharedPreferenceManager.get().save("NOTIFICATION_TRAMPOLINE_WORK_AROUND", false);
            Intent intent = getIntent();
            if (intent.hasExtra("NOTIFICATION_TYPE") &&
                    intent.hasExtra("NOTIFICATION_BRAND") &&
                    intent.hasExtra("NOTIFICATION_ID")) {
                NotificationTrampolineReceiver.handleNotificationTrampoline(MainPageActivity.this, intent);
            }
        } else {
            // Try-with-resources closes this Realm instance even when a branch below throws.
            try (Realm realm = Realm.getDefaultInstance()) {
                UserRealmEntity entity = RealmManager.INSTANCE.getLoggedUser(realm);
                if (entity != null) {
                    if (entity.getRegistrationStatus() != null) {
                        switch (entity.getRegistrationStatus()) {
                            // The three onboarding states each start another activity and finish
                            // this one. Nothing else in this method runs for them.
                            case "ONBOARDING_LEGAL_CONTENT":
                                navigateToOnboardingLegalContentActivity();
                                break;
                            case "ONBOARDING_CREATE_WALLET":
                                navigateToOnboardingCreateWalletActivity();
                                break;
                            case "USER_INFO_NOT_CONFIRMED":
                                navigateToConfirmUserInfoActivity(entity.getUserId());
                                break;
                            case "REGISTRATION_COMPLETED":
                                initializeConfig();
                                PrivacyAndTermsDAO.increasePrivacyAndTermsCounter();

                                if (getIntent().hasExtra(NotificationsReceiver.FROM_NOTIFICATION_RECEIVER)
                                        && getIntent().hasExtra("NOTIFICATION_TYPE")) {
                                    // The boolean flag must be true, not only present, before the
                                    // notification type is looked at.
                                    if (getIntent().getExtras().getBoolean(NotificationsReceiver.FROM_NOTIFICATION_RECEIVER)) {
                                        if (getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("EMAIL_CONFIRMED")) {
                                            if (getIntent().hasExtra("NOT_FROM_ONBOARDING")) {
                                                setProfileSection();
                                            }
                                        } else if (getIntent().hasExtra("NOTIFICATION_ID")
                                                && getIntent().hasExtra("NOTIFICATION_DETAIL_DIRECTION")) {
                                            String notificationId = getIntent().getExtras().getString("NOTIFICATION_ID");
                                            String notificationType = getIntent().getExtras().getString("NOTIFICATION_TYPE");
                                            // These types open the detail of a single
                                            // notification. Any other type opens the notifications
                                            // list.
                                            if (getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("CALLFRIEND_CREDIT") ||
                                                    getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("CREDIT") ||
                                                    getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("GIFT") ||
                                                    getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("UPGRADE_APP") ||
                                                    getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("MERGE_PROFILE_REQUEST") ||
                                                    getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("GET_PURCHASES_LIST")||
                                                    getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("ONLINE_RECHARGE")||
                                                    getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("CALLFRIEND_STARS")||
                                                    getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("CALLFRIEND_GIFT")||
                                                    getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("PAGOPA")) {
                                                moveToNotificationsDetail(notificationId, notificationType);
                                            } else {
                                                moveToNotificationsWithNavController();
                                            }
                                        }
                                    }
                                }

                                // Requires the popup flag, the extra and a non-null value all at
                                // once.
                                if (shouldShowPopUp && getIntent().hasExtra("COMPLETE_PROFILE") && getIntent().getStringExtra("COMPLETE_PROFILE") != null) {
                                    openPopUpOrNavigateToForceCompleteProfile
                                            (getIntent().getStringExtra("COMPLETE_PROFILE"));
                                }

                                if (getIntent().hasExtra("hasToInsertCustomPinCode") && getIntent().getBooleanExtra("hasToInsertCustomPinCode", false)) {
                                    Intent updatePinIntent = new Intent(MainPageActivity.this, UpdateUserPinActivity.class);
                                    updatePinIntent.putExtra("disableBackNavigation", true);
                                    // Request code 1 identifies the PIN update result. With back
                                    // navigation disabled, that screen has to be completed.
                                    startActivityForResult(updatePinIntent, 1);
                                }
                                break;
                            default:
                                // An unknown status, and a null one below, still set up the main
                                // page as for a completed registration.
                                initializeConfig();
                                break;
                        }
                    } else {
                        initializeConfig();
                    }
                }
            }
        }
    }

    // Expects "COMPLETE_PROFILE" (optional dialog) or "FORCE_COMPLETE_PROFILE" (direct
    // navigation). Any other value does nothing, and nothing happens when no user is stored.
    private void openPopUpOrNavigateToForceCompleteProfile(String completeProfileAction) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (UserDAO.getUser(realm) != null) {
                if (completeProfileAction.equals("COMPLETE_PROFILE")) {
                    SharedPreferenceManager.get().save("COMPLETE_PROFILE_ACTION", completeProfileAction);
                    AlertDialogManager.INSTANCE.showNewCommunicationDialog(this,
                            R.string.new_dialog_complete_profile_title,
                            R.string.new_dialog_complete_profile_subtitle,
                            R.string.new_dialog_complete_primary_button,
                            (dialog, which) -> {
                                SharedPreferenceManager.get().save("COMPLETE_PROFILE_POP_UP", true);
                                // The saved action is dropped only when the user accepts. Closing
                                // the dialog keeps it stored.
                                SharedPreferenceManager.get().remove("COMPLETE_PROFILE_ACTION");
                                startActivity(new Intent(MainPageActivity.this, CompleteProfileActivity.class));
                            },
                            R.string.generic_close,
                            (dialog, which) -> {
                            });
                    // This runs as soon as the dialog is shown, whichever button the user presses
                    // later.
                    callPopUpShowed();
                } else if (completeProfileAction.equals("FORCE_COMPLETE_PROFILE")) {
                    Intent intent = new Intent(this, CompleteProfileActivity.class);
                    intent.putExtra("IS_FROM_LOGIN", "IS_FROM_LOGIN");
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            CrashlyticsManager.INSTANCE.reportException(e);
            e.printStackTrace();
        }
    }

    // Tells the server the complete-profile popup was shown. This is skipped without a connection,
    // and the loading indicator is hidden whichever way the call ends.
    private void callPopUpShowed() {
        if (OSUtils.hasInternetConnection(this)) {
            String mAccessToken = UserDAO.getOAuthTokens().get("accessToken");
            disposables.add(SmartVendingClient.INSTANCE.completeProfilePopUpShowed(this,
                    mAccessToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> {
                        showLoading(true);
                    })
                    .doOnTerminate(() -> {
                        showLoading(false);
                    })
                    .doOnError(throwable -> {
                        showLoading(false);
                    })
                    .doOnComplete(() -> {
                        showLoading(false);
                    })
                    .subscribe(() -> {

                    }, throwable -> {
                        throwable.printStackTrace();
                        if (HttpErrorManager.INSTANCE.handleHttpError(throwable, MainPageActivity.this)) {
                        } else {
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }
                    }));
        }
    }


    private void navigateToOnboardingCreateWalletActivity() {
        Intent onboardingCreateWalletIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
        // The extra picks which onboarding page opens. Finishing keeps the main page out of the
        // back stack.
        onboardingCreateWalletIntent.putExtra("frgToLoad", 0);
        startActivity(onboardingCreateWalletIntent);
        finish();
    }

    private void navigateToOnboardingLegalContentActivity() {
        Intent onboardingLegalContentIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
        onboardingLegalContentIntent.putExtra("frgToLoad", 2);
        startActivity(onboardingLegalContentIntent);
        finish();
    }

    private void navigateToConfirmUserInfoActivity(String userId) {
        Intent confirmUserInfoIntent = ConfirmUserInfoActivity.getNavigationIntent(MainPageActivity.this, userId, false);
        startActivity(confirmUserInfoIntent);
        finish();
    }

    // The credit event is posted before login and scheduled tasks start, so listeners get the
    // local credit first.
    private void initializeConfig() {
        updateNavigationViewUI();
        doAutomaticLogin();
        initScheduledTasks();
    }

    // Sets the analytics user id only when a stored user is found. UserNotFoundException leaves it
    // unset.
    private void sendUserAnalytics() {
        String userId = null;
        try(Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity userRealmEntity = UserDAO.getUser(realm);
            userId = userRealmEntity.getUserId();

            if (userRealmEntity.getCreationTime() != null) {
                Timestamp ts = new Timestamp(userRealmEntity.getCreationTime());
                Date date = new Date(ts.getTime());
                java.text.DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                        Locale.ITALY);
                String userCreationDate = dateFormat.format(date);
            }
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }

        if(userId!=null)
            AnalyticsManager.getInstance(this).setUserInfo(userId);
    }

    private void startFCMRegistration() {
        // The push token is sent from here only when automatic login is off.
        if (!doAutomaticLogin) {
            PushNotificationManager.INSTANCE.sendPushTokenToServer(this);
        }
    }

    private void handleDoNotConnectExtra(Intent intent) {

        boolean doNotConnect = intent.getBooleanExtra("EXTRA_DO_NOT_CONNECT", false);

        // The machine connection is dropped when the extra asks for it, when no user is logged in,
        // or when the home page is not showing. Only otherwise is the NFC intent used to connect.
        if (doNotConnect || !UserDAO.isUserLoggedIn() || !isHomePageCurrentlyActive()) {
            disconnectRequestFromVm("APP");
        } else {
            handleNfcIntentForConnection(intent, false);
        }
    }

    private void updateNavigationViewUI() {

        // The local credit is read and posted on the main thread, so subscribers get the event
        // there.
        runOnUiThread(() -> {
            BigDecimal credit = UserDAO.getCurrentLocalCredit();
            BusManager
                    .getInstance()
                    .post(new CurrentCreditEvent(credit));
        });
    }

	/**
	 * The first child fragment of the nav host is treated as the current screen. Services are
	 * reloaded only on the home page, but the credit event is posted on every call.
	 */
	private void onSuccessRealmCallback() {
		runOnUiThread(() -> {
			//refresh the home services if the home page is the current fragment
			if (mNavHostFragment.isAdded()) {
				Fragment currentFragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
				if (currentFragment instanceof HomePageFragment) {
					showLoading(true);
					HomePageFragment homePageFragment = (HomePageFragment) currentFragment;
					homePageFragment.loadServices();
					homePageFragment.handleQrCodeEnabled();
					showLoading(false);
				}
			}
			BigDecimal currentLocalCredit = UserDAO.getCurrentLocalCredit();
			BusManager.getInstance().post(new CurrentCreditEvent(currentLocalCredit));
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ViewUtil.enableDisableTouchInViewOnUIThread(this, true);
		Log.i(TAG, "onResume");

		// The executor is static and shared by all instances. It is rebuilt only when an earlier
		// instance left it shut down.
		if (scheduler != null && scheduler.isShutdown()) {
			this.initScheduledTasks();
		}

		try {
			// A failed bus registration is reported but does not abort the rest of onResume.
			BusManager.getInstance().register(this);
		} catch (Exception e) {
			CrashlyticsManager.INSTANCE.reportException(e);
		}

		UserDAO.isUserLoggedIn();

		LoginManager.getInstance().registerCallback(DelegateInitApp.callbackManager, this);

		// The push flags are consumed once. Both keys are removed below whatever the notification
		// type was.
		if (SharedPreferenceManager.with(this.getApplicationContext()).getBoolean("pushNotification", false)) {
			if (SharedPreferenceManager.with(this.getApplicationContext()).getString("NOTIFICATION_TYPE", "").equals("PROMO")) {
				// During automatic login the home tab is not forced.
				if (!doAutomaticLogin)
					moveToHomeTab();

				String packageName = SharedPreferenceManager.with(this.getApplicationContext()).getString("PROMO_BRAND_APP_BG_OR_CLOSED", "");
				// The promo package is removed before the wallet switch, so it is applied on one
				// resume only.
				if (packageName != null && !packageName.equals("")) {
					SharedPreferenceManager.with(this.getApplicationContext()).remove("PROMO_BRAND_APP_BG_OR_CLOSED");
					MultiWalletManager.saveCurrentWalletWithUserId(packageName, UserDAO.getLoggedUserId(), false, SwitchWalletType.PROMO_PUSH_NOTIFICATION, this, true);
				}
			} else if (SharedPreferenceManager.with(this.getApplicationContext()).getString("NOTIFICATION_TYPE", "").equals("EMAIL_CONFIRMED")) {
				// The profile section opens only when the launch intent carries a notification
				// type other than EMAIL_CONFIRMED.
				if (this.getIntent().getExtras() != null && this.getIntent().hasExtra("NOTIFICATION_TYPE")  && !this.getIntent().getExtras().getString("NOTIFICATION_TYPE").equals("EMAIL_CONFIRMED"))
					setProfileSection();
			}
			SharedPreferenceManager.with(this.getApplicationContext()).remove("pushNotification");
			SharedPreferenceManager.with(this.getApplicationContext()).remove("NOTIFICATION_TYPE");
		}

		//check if there is the need to show the fast disconnection or time change dialog
		if (SharedPreferenceManager.get().getBoolean("TIME_CHANGE_EVENT", false)) {
			this.onTimeChangeEvent(null);
		} else if (SharedPreferenceManager.get().getBoolean("FAST_DISCONNECTION", false)) {
			this.fastDisconnectionDialog();
		}

		HomePageUtil.INSTANCE.disableLongClickListener(this, bottomNavigationView);

		//recovery transactions only if user is logged and app resumed from bkg
		if (isBackgroundToForgeroundPerformed) {
			// Try-with-resources closes this Realm instance even if recovery throws.
			try (Realm realm = Realm.getDefaultInstance()) {
				UserRealmEntity user = null;
				try {
					user = UserDAO.getUser(realm);
				} catch (UserNotFoundException e) {
					e.printStackTrace();
				}

				// Recovery needs a connection, a stored user and an access token. Otherwise it
				// waits for a later resume.
				if (OSUtils.hasInternetConnection(getApplicationContext()) && user != null && user.getAccessToken() != null) {
					checkRecoveryTransactionsAndProceed(Integer.parseInt(UserDAO.getUserId()), user.getAccessToken());
				}
			}

		}

		isBackgroundToForgeroundPerformed = true;

		loadProfileImage(bottomNavigationView);

		this.checkAppVersion();

		if(UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0)
			imageAccountView.setVisibility(View.VISIBLE);
		else imageAccountView.setVisibility(View.GONE);
		// A hidden bottom bar overrides the survey count, which must be above 0 for the badge to
		// show.
		if(bottomNavigationView.getVisibility()!= View.VISIBLE)
			imageAccountView.setVisibility(View.GONE);
	}

	/**
	 * Each preview with content opens its own dialog, so several can stack. Every button press
	 * calls loadPromoAdv.
	 */
	public void handlePromoPreviewResponse(PromoPreviewResponse promoPreviewResponse) {
		List<PromoPreviewResponse.PromoPreview> promoPreviewList = promoPreviewResponse.getPromoPreviews();

		if (promoPreviewList != null) {
			for (int i = 0; i < promoPreviewList.size(); i++) {
				if (promoPreviewList.get(i).getPromoContent() != null) {
					AlertDialogManager.INSTANCE.showNewAdvPromoDialog(this, promoPreviewList.get(i).getPromoContent(), (dialog, which) -> loadPromoAdv());
				}
			}
		}
	}

	private void checkAppVersion() {
		// Offline, the server is not queried. Retry marks retryClicked so the complete-profile
		// prompt can run after the next "ok".
		if (!NetworkConnectionMonitor.Network.isConnected()) {
			AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, this.getString(R.string.no_connection_alert_desc),
					R.string.retry,
					new Function0<Unit>() {
						@Override
						public Unit invoke() {
							retryClicked = true;
							checkAppVersion();
							return Unit.INSTANCE;
						}
					}, null, null, null, null);
			return;
		}

		disposables.add(
				SmartVendingClient.INSTANCE
						.checkAppVersion(this)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribeOn(Schedulers.io())
						.subscribeOn(Schedulers.io())
						.doOnSubscribe(__ -> showLoading(true))
						.doOnTerminate(() -> showLoading(false))
						.doOnError(e -> showLoading(false))
						.subscribe(
								response -> {
									// A "ko" result with a message shows the update screen and
									// logs out. A "ko" with an empty message does nothing.
									if (response.getResult().equalsIgnoreCase("ko")) {
										if (response.getMessage() != null && !response.getMessage().isEmpty()) {
											AnalyticsManager.getInstance(this).logCheckAppVersionFullScreen("A_5.4.9",
													Build.VERSION.RELEASE, "99", OSUtils.getDeviceId(this));
											new NewFullScreenAlertManager().downloadNewAppVersion((Fragment) mNavHostFragment.getChildFragmentManager().getFragments().get(0),
													response.getMessage(), new Function0<Unit>() {
														@Override
														public Unit invoke() {
															MainPageActivity.this.startActivity(SupportManager.INSTANCE.retrieveStoreAppDetailsIntent(MainPageActivity.this));
															return Unit.INSTANCE;
														}
													}, response.getErrorCode());
											doLogout(false);

										}
									} else if (response.getResult().equalsIgnoreCase("ok")) {
										// The complete-profile prompt appears only after a retry
										// and an "ok" without a message. The flag is cleared so it
										// fires once.
										if((response.getMessage() == null || response.getMessage().isEmpty()) && this.retryClicked) {
											this.retryClicked = false;
											this.completeProfileAction = SharedPreferenceManager.get().getString("COMPLETE_PROFILE_ACTION", null);


											boolean hasCompleteProfilePopUpAlreadyBlocked = SharedPreferenceManager.get().getBoolean("COMPLETE_PROFILE_POP_UP", false);

											if (this.completeProfileAction != null && !hasCompleteProfilePopUpAlreadyBlocked) {
												openPopUpOrNavigateToForceCompleteProfile(this.completeProfileAction);
											}
										}
										// A missing or empty interval falls back to the resource
										// default, so the key always holds a value after an "ok".
										if (response.getGenericErrorTimeInterval() == null || response.getGenericErrorTimeInterval().isEmpty())
											SharedPreferenceManager.get().save("GENERIC_ERROR_TIME_INTERVAL", getString(R.string.generic_error_default_time_interval));
										else
											SharedPreferenceManager.get().save("GENERIC_ERROR_TIME_INTERVAL", response.getGenericErrorTimeInterval());
									}
								},
								e -> AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, this.getString(R.string.server_error__check_app_version), R.string.generic_close,
										null, R.string.retry, new Function0<Unit>() {
											@Override
											public Unit invoke() {
												checkAppVersion();
												return Unit.INSTANCE;
											}
										}, null, null)
						)
		);
	}

	private void handleNfcIntentForConnection(Intent intent, boolean mIntentFromNfc) {
		// Only one tap-driven scan runs at a time. Taps that arrive during it are ignored, not
		// queued.
		if (scanningBleForTapNfc)
			return;

		// Taps are also ignored while the vending-mode sheet is open.
		if (selectVmModeBottomSheet.isShowing())
			return;

		String appBundle = mNfcManager.retrieveAppBundleFromNfcIntent(intent);

		if (appBundle == null)
			return;

		// A tag written for another package bundle is never scanned. The user gets an error that
		// links to the store developer page.
		if (appBundle.equals(this.getPackageName())) {

			String bleAddress = mNfcManager.retrieveBleAddressFromNfcIntent(intent);

			if (bleAddress == null)
				return;

			// A task relaunched from recents delivers the old NFC intent again. It is logged and
			// dropped so a stale tap never starts a connection.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
					!= 0) {
				EventsLog.INSTANCE.logEvent(LoggableEvents.Events.TAP_NFC_INTENT_LAUNCHED_FROM_HISTORY, new TapIntentFromHistoryData());
				return;
			}

			// The foreground tap scans straight away. Otherwise the address and AFTER_TAP_NFC are
			// stored first, then the same check-and-scan runs.
			if (mIntentFromNfc) {
				checkPermissionForScanAndProceed(bleAddress, mIntentFromNfc);
			} else {
				autoLoginType = AutoLoginType.AFTER_TAP_NFC;
				mBleAddressFromNfc = bleAddress;
				this.mIntentFromNfc = mIntentFromNfc;
				checkPermissionForScanAndProceed(bleAddress, mIntentFromNfc);
			}
		} else {

			AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, this.getString(R.string.wrong_app_error), R.string.go_to_store, new Function0<Unit>() {
				@Override
				public Unit invoke() {
					MainPageActivity.this.startActivity(SupportManager.INSTANCE.retrieveStoreDeveloperPageIntent(MainPageActivity.this));
					return Unit.INSTANCE;
				}
			}, R.string.generic_close, null, null, null);
		}
	}
	
	private void checkPermissionForScanAndProceed(String bleAddress, boolean shouldOpenConnectionActivity) {
		
		// Stored before any early return, so every branch below leaves the tapped address
		// recorded.
		bleAddressForActivityResult = bleAddress;

		EventsLog.INSTANCE.logEvent(shouldOpenConnectionActivity ? LoggableEvents.Events.TAP_FOREGROUND : LoggableEvents.Events.TAP_BACKGROUND, new TapNfcData(bleAddress));
		
		if (NetworkConnectionMonitor.Network.isConnected()) {
			// The session log is sent only when online and no wallet is activated yet.
			if (UserWalletDAO.activatedWalletsSize() < 1) {
				EventsLog.INSTANCE.sendSessionLogToServer(this);
			}
		}

		this.hasMultiplePermission = this.hasMultiplePermission();
		this.isBleOn = this.checkBluetoothStatus();

		// Without the permissions or with Bluetooth off, no scan is attempted. The connection
		// activity takes over.
		if (!hasMultiplePermission || !isBleOn) {
			this.goToConnectionActivity(true, true);
			return;
		}

		// Location mode 0, airplane mode or no internet also hand off to the connection activity
		// instead of scanning.
		if (SettingsHelper.getLocationMode(this) == 0 || isAeroModeOn() || !OSUtils.hasInternetConnection(this)) {
			this.goToConnectionActivity(true, true);
			return;
		}

		// A pending custom PIN takes priority over the scan. The PIN screen opens with back
		// navigation disabled under request code 501, and no scan starts here.
		if (SharedPreferenceManager.get().getBoolean("HAS_TO_INSERT_CUSTOM_PIN_CODE", false)) {
			Intent intent = new Intent(this, UpdateUserPinActivity.class);
			intent.putExtra("disableBackNavigation", true);
			startActivityForResult(intent, 501);
			return;
		}

		startScanning(bleAddress, shouldOpenConnectionActivity);
	}

	private boolean isGpsSettingsEnabled() {
		LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		return LocationManagerCompat.isLocationEnabled(locationManager);
	}

	private void startScanning(String bleAddress, boolean shouldOpenConnectionActivity) {
		onHomePageNfcScan(true);
		EventsLog.INSTANCE.logEvent(LoggableEvents.Events.BEGIN_SCAN, new BeginScanData());
		List<ScanFilter> scanFilters = new ArrayList<>();
		// Filtering on the exact address means only the tapped machine produces results.
		ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(bleAddress).build();
		scanFilters.add(scanFilter);

		ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
				.build();

		BluetoothLeScanner bluetoothLeScanner = ((BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();

		// Both lists are per scan. They are cleared before startScan so addresses from an earlier
		// tap do not block or skew this one.
		this.bleAddressScanList.clear();
		this.unavailableDevices.clear();

		bluetoothLeScanner.startScan(scanFilters, settings, scanCallback);

		// The no-argument Handler posts the timeout to the looper of the thread calling
		// startScanning.
		scanHandler = new Handler();
		// Set only after startScan has been called. While it is true, handleNfcIntentForConnection
		// drops every new tag, so a second tap cannot start a parallel scan.
		scanningBleForTapNfc = true;
		// The scan is capped at 5000 ms. If no callback has ended it by then, the timeout calls
		// stopScan(true, null), so the tap ends even when no machine answers.
		scanHandler.postDelayed(() -> {
			stopScan(true, null);
		}, NFC_SCAN_PERIOD);
	}

	private void onBleDeviceScanned(ScanResult result) {

		BluetoothDevice btDevice = result.getDevice();

		String deviceName = MultiWalletManager.cleanOnlineChar(btDevice.getName());
		//update wallet parameters
		String currentWalletRegex = BleConnectionRegex.INSTANCE.getValue();
		// If no regex is currently set, the last saved multi-wallet regex is used. An empty
		// default leaves the regex check to MultiWalletManager.
		if (currentWalletRegex == null)
			currentWalletRegex = SharedPreferenceManager.get().getString("LAST_MULTI_WALLET_REGEX", "");

		// Devices that report no name are ignored entirely.
		if (deviceName != null) {
			// An unknown device whose name matches the regex has its wallet fetched and saved
			// first. The connect decision is then repeated in the callback.
			if (!MultiWalletManager.checkDeviceNameInMultiWallet(deviceName) && MultiWalletManager.checkDeviceNameWithRegex(deviceName, null, currentWalletRegex)) {
				disposables.add(
						SmartVendingClient.INSTANCE
								.getWallet(this, null, deviceName, null)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribeOn(Schedulers.io())
								.doOnSubscribe(__ -> this.showLoading(true))
								.doFinally(() -> this.showLoading(false))
								.subscribe(
										sResponse -> {
											UserWallet wallet = parseWallet(sResponse);
											List<UserWallet> walletList = new ArrayList<>();
											walletList.add(wallet);
											PrivacyAndTermsDAO.saveWalletPrivacy(walletList, UserDAO.getUserId());
											UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId());

											// This runs after the save, so a device unknown at
											// scan time can now pass the multi-wallet check. The
											// address list keeps stopScan(false, ...) from firing
											// twice for one device.
											if (MultiWalletManager.checkDeviceNameInMultiWallet(deviceName) && !bleAddressScanList.contains(btDevice.getAddress()) && ConnectionManager.INSTANCE.isDeviceConnectable(result)) {
												bleAddressScanList.add(btDevice.getAddress());
												MainPageActivity.this.stopScan(false, btDevice);
												return;
											}
											if (!ConnectionManager.INSTANCE.isDeviceConnectable(result)) {
												unavailableDevices.add(btDevice.getAddress());
												MainPageActivity.this.stopScan(false, btDevice);
											}
										},
										Throwable::printStackTrace
								)
				);
			}
			// For a device whose wallet is still being fetched, this check fails because the
			// wallet is not saved yet. Already-known devices stop the scan here at once.
			if (MultiWalletManager.checkDeviceNameInMultiWallet(deviceName) && !bleAddressScanList.contains(btDevice.getAddress()) && ConnectionManager.INSTANCE.isDeviceConnectable(result)) {
				bleAddressScanList.add(btDevice.getAddress());
				stopScan(false, btDevice);
				return;
			}
			// An unconnectable device is recorded and also ends the scan.
			if (!ConnectionManager.INSTANCE.isDeviceConnectable(result)) {
				unavailableDevices.add(btDevice.getAddress());
				stopScan(false, btDevice);
			}
		}
	}

	private void proceedFromVm(VendingMachine vmSelected) {
		String bleNameForPp = MultiWalletManager.cleanOnlineChar(vmSelected.getBleName());
		// The cleaned BLE name is stored before the privacy check, so it is saved on every path
		// that follows.
		SharedPreferenceManager.with(this).save("BLE_NAME_FOR_PP", bleNameForPp);
		// Intercetto vm con walletBrand non accettato
		if (!isPrivacyLegalContentAccepted(vmSelected.getBrand())) {
			Intent privacyTermsIntent;

			Realm realm = Realm.getDefaultInstance();
			WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(vmSelected.getBrand(), realm);

			// Onboarding is shown only when the machine's brand is a new wallet and not the
			// current one; otherwise the privacy and terms screen asks for acceptance.
			if (!walletRealmEntity.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(walletRealmEntity.getWalletBrand())) {
				privacyTermsIntent = new Intent(this, OnboardingActivity.class);
				privacyTermsIntent.putExtra("WALLET_ID", walletRealmEntity.getWalletBrand());
				// In this intent WALLET_BRAND carries the wallet name, while WALLET_ID carries the
				// brand.
				privacyTermsIntent.putExtra("WALLET_BRAND", walletRealmEntity.getWalletName());
				privacyTermsIntent.putExtra("FROM_CALLFRIEND", false);
				privacyTermsIntent.putExtra("NOT_FROM_ONBOARDING", true);

			} else {
				privacyTermsIntent = new Intent(this, PrivacyAndTermsActivity.class);
				privacyTermsIntent.putExtra("WALLET_BRAND", vmSelected.getBrand());
				privacyTermsIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
			}

			realm.close();
			startActivity(privacyTermsIntent);
		} else {//Vm accettata partenza connessione con blueTap
			// 7: micro market, 8: smart fridge
			if (vmSelected.getVmType() == 7) {
				// Request codes 124 and 126 keep the micro market and fridge results apart when
				// they come back.
				startActivityForResult(MicroMarketActivity.getUnlockIntent(this, vmSelected.getBleName(), vmSelected.getBleAddress()), MICROMARKET_SECTION);
			} else if (vmSelected.getVmType() == 8) {
				startActivityForResult(FridgeActivity.getFridgeIntent(this, vmSelected, null), SMART_FRIDGE_SECTION);
			} else {
				if (mNavHostFragment.isAdded()) {
					// The first child of the nav host is taken as the main page; with no child
					// fragments this call throws.
					Fragment mainFragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
					if (mainFragment instanceof HomePageFragment) {
						((HomePageFragment) mainFragment).refreshHomeAfterWalletChange(vmSelected.getBrand(), UserDAO.getLoggedUserId());
					}
				}

				// Order: refresh the home page, post the wallet refresh, fill in the serial, then
				// check whether the machine can be used.
				BusManager.getInstance().post(new RefreshWalletInfoEvent());
				retrieveVmSerial(vmSelected);
				checkPossibleVmUse(vmSelected);
			}
		}
	}

	/**
	 * Called when a scan ends; its outcome is logged with the number of addresses found.
	 */
	private void stopScan(boolean isFromCallback, BluetoothDevice device) {
		EventsLog.INSTANCE.logEvent(
				LoggableEvents.Events.END_SCAN,
				new EndScanData(
						bleAddressScanList.size(),
						true
				)
		);
		// Only a scan started by an NFC tap is stopped and resolved here; in every case the tap
		// flag is cleared and the home page is told the NFC scan ended.
		if (scanningBleForTapNfc) {
			final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothLeScanner scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();

			// An empty result list means no machine answered over BLE during the scan, so the
			// connection falls back to the QR flow using the tapped address.
			if (bleAddressScanList.isEmpty()) {
				// No device found over BLE: fall back to the QR connection
				scanner.stopScan(scanCallback);
				// The address read from the NFC tag takes precedence; the activity-result address
				// is used only when no NFC address is set.
				String address = mBleAddressFromNfc != null ? mBleAddressFromNfc : bleAddressForActivityResult;

				// Addresses listed as unavailable get no wallet lookup and no QR fallback.
				if (!unavailableDevices.contains(address)) {
					// The loading indicator stays visible from subscription until the request
					// finishes or fails.
					disposables.add(SmartVendingClient.INSTANCE.getWallet(this, null,
							FormatUtil.cleanMacAddress(address), null)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeOn(Schedulers.io())
							.doOnSubscribe(disposable -> showLoading(true))
							.doFinally(() -> showLoading(false))
							.subscribe(response -> {
										// Any reply that does not list a REDIRECT_BRAND service,
										// including a null reply, goes straight to the QR
										// connection.
										if (response != null) {
											if (response.getWalletServicesList() != null &&
													response.getWalletServicesList().stream()
															.anyMatch(walletServicesListResponse ->
																	walletServicesListResponse.getType() != null &&
																			walletServicesListResponse.getType() == ServiceListType.REDIRECT_BRAND)) {

												// With a redirect brand, checkVm gets the first
												// chance to route the user; the QR fallback runs
												// only when it reports false.
												checkVm(response.getWalletBrand(), address, null, isChecking -> {
													if (!isChecking) {
														qrCodeUtils.setScannedQrCodeFromTap(new Pair<>(address, true));
														EventsLog.INSTANCE.logEvent(
																LoggableEvents.Events.QR_CONNECTION_BACKUP_START,
																new QrConnectionBackupStartData(
																		address,
																		"DIRECT_QR",
																		0L
																)
														);
														startActivity(new Intent(this, QrConnectionActivity.class));
													}
												});
											} else {
												qrCodeUtils.setScannedQrCodeFromTap(new Pair<>(address, true));
												EventsLog.INSTANCE.logEvent(
														LoggableEvents.Events.QR_CONNECTION_BACKUP_START,
														new QrConnectionBackupStartData(
																address,
																"DIRECT_QR",
																0L
														)
												);
												startActivity(new Intent(this, QrConnectionActivity.class));
											}
										} else {
											qrCodeUtils.setScannedQrCodeFromTap(new Pair<>(address, true));
											EventsLog.INSTANCE.logEvent(
													LoggableEvents.Events.QR_CONNECTION_BACKUP_START,
													new QrConnectionBackupStartData(
															address,
															"DIRECT_QR",
															0L
													)
											);
											startActivity(new Intent(this, QrConnectionActivity.class));
										}
									}
									, Throwable::printStackTrace
							)
					);
				}
			} else if (bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled()) {
				scanner.stopScan(scanCallback);

				VendingMachine vmSelectedFromNfc;

				// The device passed in is used here, not the entries of the scan list.
				try (Realm realm = Realm.getDefaultInstance()) {

					vmSelectedFromNfc = VmUtil.INSTANCE.parseVendingMachine(
							device.getAddress(), device.getName(), null);

					// Brands with redirect enabled are checked against the server first;
					// proceedFromVm runs only if checkVm reports false.
					if (RealmManager.INSTANCE.getRedirectBrandEnabled(realm, vmSelectedFromNfc.getBrand())) {
						checkVm(
								vmSelectedFromNfc.getBrand(),
								vmSelectedFromNfc.getBleAddress(),
								vmSelectedFromNfc.getBleName(),
								isChecking -> {
									if (!isChecking) proceedFromVm(vmSelectedFromNfc);
								}
						);
					} else proceedFromVm(vmSelectedFromNfc);

				} catch (Exception e) {
					// Any failure while parsing or routing the tapped machine ends in the generic
					// error dialog.
					showGenericErrorDialog();
				}

			}

			// The handler is cleared only for a tap scan.
			if (scanHandler != null) scanHandler.removeCallbacksAndMessages(null);
			scanHandler = null;
		}

		scanningBleForTapNfc = false;

		onHomePageNfcScan(false);
	}

	/**
	 * The consumer receives true when this method has taken over navigation, and false when the
	 * caller should continue on its own.
	 */
	private void checkVm(String walletBrand, String bleAddress, String bleName, Consumer<Boolean> consumer) {
		// When offline nothing is requested and the consumer is never called, so the caller takes
		// no further step.
		if (NetworkConnectionMonitor.Network.isConnected()) {
			disposables.add(
					SmartVendingClient.INSTANCE.checkVm(this,
							walletBrand,
							FormatUtil.cleanMacAddress(bleAddress))
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeOn(Schedulers.io())
							.doOnSubscribe(disposable -> showLoading(true))
							.doFinally(() -> showLoading(false))
							.subscribe(
									checkVmResponse -> {
										if (checkVmResponse != null) {
											if (checkVmResponse.getWalletBrand() != null) {

												String walletBrandToCheck = checkVmResponse.getWalletBrand();
												// Only a machine whose server brand differs from the
												// given brand, ignoring case, is rerouted; a
												// matching brand reports false so the caller keeps
												// its own flow.
												if (!walletBrandToCheck.equalsIgnoreCase(walletBrand)) {
													String bleRegex = BleConnectionRegex.INSTANCE.getValue();

													// Without a live regex, the last stored multi-wallet
													// regex is used, or an empty pattern if none was
													// ever saved.
													if (bleRegex == null) {
														bleRegex = SharedPreferenceManager.get().getString("LAST_MULTI_WALLET_REGEX", "");
													}

													// A matching prefix means the wallet may not be
													// stored locally yet, so it is fetched and saved
													// before the privacy check and the switch.
													if(MultiWalletManager.checkDeviceNameWithRegex(null, checkVmResponse.getBleNamePrefix(), bleRegex)) {
														disposables.add(SmartVendingClient.INSTANCE.getWallet(this, walletBrandToCheck, null, null)
																.observeOn(AndroidSchedulers.mainThread())
																.subscribeOn(Schedulers.io())
																.doOnSubscribe(disposable -> showLoading(true))
																.doFinally(() -> showLoading(false))
																.subscribe(
																		walletResponse -> {
																			UserWallet wallet = parseWallet(walletResponse);
																			//save privacy
																			List<UserWallet> walletList = new ArrayList<>();
																			walletList.add(wallet);
																			// Privacy data is saved before the wallet itself,
																			// and both are saved before the privacy-acceptance
																			// check reads them.
																			PrivacyAndTermsDAO.saveWalletPrivacy(walletList, UserDAO.getUserId());
																			//save wallet
																			UserWalletDAO.saveUserWalletAfterGetWallet(wallet, UserDAO.getUserId());
																			//proceed

																			try (Realm realm = Realm.getDefaultInstance()) {
																				if (!isPrivacyLegalContentAccepted(walletBrandToCheck)) {

																					WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(walletBrandToCheck, Realm.getDefaultInstance());
																					Intent privacyTermsIntent;

																					// Onboarding is shown only for a wallet that is new
																					// and not the current one; every other unaccepted
																					// wallet goes to the privacy and terms screen.
																					if (!walletRealmEntity.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(walletRealmEntity.getWalletBrand())) {
																						privacyTermsIntent = new Intent(this, OnboardingActivity.class);
																						privacyTermsIntent.putExtra("WALLET_ID", walletRealmEntity.getWalletBrand());
																						privacyTermsIntent.putExtra("WALLET_BRAND", walletRealmEntity.getWalletName());
																						privacyTermsIntent.putExtra("FROM_CALLFRIEND", false);
																						privacyTermsIntent.putExtra("NOT_FROM_ONBOARDING", true);

																					} else {
																						privacyTermsIntent = new Intent(this, PrivacyAndTermsActivity.class);
																						privacyTermsIntent.putExtra("WALLET_BRAND", walletBrandToCheck);
																						privacyTermsIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
																					}

																					startActivity(privacyTermsIntent);
																					consumer.accept(true);
																				} else {
																					Intent intent = new Intent(this, QrConnectionActivity.class);

																					// The connection code takes the form "CN-" + BLE
																					// name prefix + "-" + cleaned address, and the tap
																					// pair is cleared at the same time.
																					String qrCode = "CN-" + checkVmResponse.getBleNamePrefix() + "-" + FormatUtil.cleanMacAddress(bleAddress);
																					qrCodeUtils.setScannedQrCode(qrCode);
																					qrCodeUtils.setScannedQrCodeFromTap(null);

																					// The current wallet is switched to the machine's
																					// brand before the connection opens, but only when a
																					// current brand exists and differs.
																					if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(walletBrandToCheck)) {
																						MultiWalletManager.saveCurrentWalletWithUserId(walletBrandToCheck, UserDAO.getLoggedUserId(), false, SwitchWalletType.TAP, this, false);
																						startActivity(intent);
																					} else {
																						startActivity(intent);
																					}
																					consumer.accept(true);
																				}
																			} catch (Exception e) {
																				consumer.accept(false);
																				CrashlyticsManager.INSTANCE.reportException(e);
																				e.printStackTrace();
																			}
																		},
																		throwable -> {
																			throwable.printStackTrace();
																			consumer.accept(false);
																		}
																));
													} else {
														if (!isPrivacyLegalContentAccepted(walletBrandToCheck)) {

															WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(walletBrandToCheck, Realm.getDefaultInstance());
															Intent privacyTermsIntent;

															if (!walletRealmEntity.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(walletRealmEntity.getWalletBrand())) {
																privacyTermsIntent = new Intent(this, OnboardingActivity.class);
																privacyTermsIntent.putExtra("WALLET_ID", walletRealmEntity.getWalletBrand());
																privacyTermsIntent.putExtra("WALLET_BRAND", walletRealmEntity.getWalletName());
																privacyTermsIntent.putExtra("FROM_CALLFRIEND", false);
																privacyTermsIntent.putExtra("NOT_FROM_ONBOARDING", true);

															} else {
																privacyTermsIntent = new Intent(this, PrivacyAndTermsActivity.class);
																privacyTermsIntent.putExtra("WALLET_BRAND", walletBrandToCheck);
																privacyTermsIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
															}

															startActivity(privacyTermsIntent);
															consumer.accept(true);
														} else {
															Intent intent = new Intent(this, QrConnectionActivity.class);

															String qrCode = "CN-" + checkVmResponse.getBleNamePrefix() + "-" + FormatUtil.cleanMacAddress(bleAddress);
															qrCodeUtils.setScannedQrCode(qrCode);
															qrCodeUtils.setScannedQrCodeFromTap(null);

															if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(walletBrandToCheck)) {
																MultiWalletManager.saveCurrentWalletWithUserId(walletBrandToCheck, UserDAO.getLoggedUserId(), false, SwitchWalletType.TAP, this, false);
																startActivity(intent);
															} else startActivity(intent);

															consumer.accept(true);
														}
													}
												} else {
													consumer.accept(false);
												}
											} else {
												consumer.accept(false);
											}
										} else {
											consumer.accept(false);
										}
									},
									throwable -> consumer.accept(false)
							)
			);
		}
	}

	/**
	 * When online, machine details are fetched and cached; when offline, the cached entry fills in
	 * the serial and name. Either way the bottom sheet is updated, so it must already exist.
	 */
	protected void retrieveVmSerial(VendingMachine vmSelectedFromNfc){

		String cleanAddress = FormatUtil.cleanMacAddress(vmSelectedFromNfc.getBleAddress());

		if (NetworkConnectionMonitor.Network.isConnected())
			disposables.add(SmartVendingClient.INSTANCE
					.getVmInfo(this, cleanAddress)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(
							vmInfoResponse -> {

								if(!vmInfoResponse.getVmInfo().isEmpty() && vmInfoResponse.getVmInfo().size() > 0){

									// Only the first info item is used.
									VmInfoItem vmInfo = vmInfoResponse.getVmInfo().get(0);

									// The info is cached under the cleaned address, which is the
									// key the offline branch reads back.
									RealmManager.INSTANCE.saveVmScannedSync(
											cleanAddress,
											vmSelectedFromNfc.getCleanedBleName(),
											vmInfo.getVmSerialNumber(),
											vmInfo.getDescription(),
											vmInfo.getVmOfficeCod(),
											vmInfo.getLogoUrl()
									);

									vmSelectedFromNfc.setVmSerial(vmInfo.getVmSerialNumber());
									vmSelectedFromNfc.setNameToShow(vmInfo.getDescription());
									vmSelectedFromNfc.setLogoUrl(vmInfo.getLogoUrl());
									selectVmModeBottomSheet.updateSerial(vmSelectedFromNfc);
								}

							},
							Throwable::printStackTrace
					)
			);
		else{
			try (Realm realm = Realm.getDefaultInstance()) {
				VmScannedRealmEntity vm = RealmManager.INSTANCE.getVmScannedByAddress(cleanAddress, realm);
				if(vm != null){
					// The cached entry sets only the serial and display name; the logo URL stays
					// unchanged.
					vmSelectedFromNfc.setVmSerial(vm.getSerial());
					vmSelectedFromNfc.setNameToShow(vm.getNameToShow());
					selectVmModeBottomSheet.updateSerial(vmSelectedFromNfc);
				}
			}
		}
	}

    // Can return null once clearCardInfo has run.
    public Map<CardNfcInfo, Boolean> getCardNfcInfo() {
        return cardInfo;
    }

    public void clearCardInfo() {
        cardInfo = null;
    }

    private void checkPossibleVmUse(VendingMachine vm) {
        // Remembers the machine passed in for the rest of the flow.
        vmSelectedFromNfc = vm;
        VmModeManager vmModeManager = new VmModeManager(getResources());

        // Each network step checks connectivity itself. Offline, no recovery or connection request
        // is made and the sheet is closed.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            hideVmBottomSheetAndEnableDrawer();
            showNoInternetErrorDialogOnConn();
            return;
        }

        // The Realm instance closes when this block ends. The callbacks below rely only on values
        // copied out beforehand.
        try (Realm realm = Realm.getDefaultInstance()) {

            var transactions = mRecoveryTransactionManager
                    .getTransactionArray(Integer.parseInt(UserDAO.getUserId()), realm);

            WalletRealmEntity walletRealmEntity = UserWalletDAO.getCurrentWallet(realm);
            // Brand and credit are read here, before recovery runs. The start connection after a
            // successful recovery still sends these values, not the wallet refreshed at 162.
            final String walletBrand = walletRealmEntity.getWalletBrand();
            final BigDecimal walletCredit = walletRealmEntity.getWalletCredit();

            // Pending recovery transactions must reach the server before a new session starts. The
            // start connection at 168 only runs once they are accepted and saveTransaction returns
            // true.
            if (transactions.size() > 0) {
                // The recovery flag is raised before subscribing and again in doOnSubscribe.
                // doOnTerminate lowers it on both success and error, so it never stays set after
                // the call ends.
                SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(true);
                // The request runs on the io scheduler. Results and loading changes are delivered
                // on the main thread, where the dialogs and sheet are touched.
                disposables.add(SmartVendingClient.INSTANCE.sendRecoveryTransactions(this, UserDAO.getLoggedUserId(), transactions)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                            SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(true);
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_START, new RecoverySuccessData(transactions));
                            showLoading(true);
                        })
                        .doOnTerminate(() -> {
                            SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(false);
                            showLoading(false);
                        })
                        .doOnError(throwable -> {

                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(transactions, throwable.getMessage()));
                        })
                        .subscribe(response -> {

                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_SUCCESS, new RecoverySuccessData(transactions));
                            // When saving fails, no start connection is made and the flow ends
                            // with a generic error.
                            if (mRecoveryTransactionManager.saveTransaction()) {

                                List<UserWallet> newWallet = response.getUserWallets();
                                RecoveryManager.INSTANCE.updateWalletAfterAutoAcceptAutologin(newWallet);

                                onRefreshWalletInfoAfterAutologin();

                                // The timestamp is taken just before the start connection request.
                                // It pairs with the end timestamp set on success.
                                bleConnectionStats.setNetCallInitStartConnectionTimeStamp(System.currentTimeMillis());
                                makeStartConnection(
                                        walletBrand,
                                        walletCredit,
                                        vm);
                            } else {
                                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                                hideVmBottomSheetAndEnableDrawer();
                            }

                        }, throwable -> {
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(transactions, throwable.getMessage()));

                            Throwable ee = throwable;
                            ee.printStackTrace();

                            hideVmBottomSheetAndEnableDrawer();
                            // A CompositeException shows no alert. The sheet has already been
                            // hidden above for every error.
                            if (ee instanceof CompositeException) {
                                CompositeException e = (CompositeException) ee;

                                if (!e.getExceptions().isEmpty()) {
                                    if (e.getExceptions().get(0) instanceof HttpException) {
                                        int code = ((HttpException) e.getExceptions().get(0)).code();
                                    }
                                }
                            } else {
                                // HTTP 507 is left without an alert
                                boolean isNoMoneyError = ee instanceof HttpException && ((HttpException) ee).code() == 507;
                                // Other errors go to HttpErrorManager first. The generic alert
                                // appears only if it reports the error as unhandled.
                                if (!isNoMoneyError && !HttpErrorManager.INSTANCE.handleHttpError(ee, this))
                                    AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                            }
                        }));
            } else {
                bleConnectionStats.setNetCallInitStartConnectionTimeStamp(System.currentTimeMillis());
                makeStartConnection(
                        walletBrand,
                        walletCredit,
                        vm);
            }
        }
    }

    private void makeStartConnection(String currentWalletBrand, BigDecimal currentWalletBalance, VendingMachine vm) {

        if (!NetworkConnectionMonitor.Network.isConnected()) {
            hideVmBottomSheetAndEnableDrawer();
            showNoInternetErrorDialogOnConn();
            return;
        }

        // The cleaned address goes to the server and into ConnectionUtils. The log below records
        // the raw address.
        String cleanAddress = FormatUtil.cleanMacAddress(vm.getBleAddress());

        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.START_CONNECTION_INIT, new StartConnectionInitData(vm.getBleAddress()));

        disposables.add(SmartVendingClient.INSTANCE.startConnection(this, currentWalletBrand, currentWalletBalance, cleanAddress, false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .subscribe(response -> {

                    // error from server: message != ""
                    if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                        hideVmBottomSheetAndEnableDrawer();
                        AlertDialogManager.INSTANCE.showNewAlertDialog(this,
                                new Alert.SimpleWithMessage(
                                        R.string.notice_dialog_title,
                                        response.getMessage(),
                                        R.string.ok, null, null, null, null),
                                null);
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.START_CONNECTION_ERROR, new StartConnectionErrorData(vm.getBleAddress(), "START_CONNECTION_GENERIC_ERROR"));
                        return;
                    } else {
                        // The response is kept both in this field and in ConnectionUtils.
                        // selectVmModeAndProceed and callMakeConnection read the field, so it must
                        // be set before either runs.
                        startConnectionResponse = response;
                        ConnectionUtils.INSTANCE.setStartConnectionResponse(startConnectionResponse);
                        ConnectionUtils.INSTANCE.setQrCodeConnectionSupported(startConnectionResponse.isQrCodeConnectionSupported());
                        ConnectionUtils.INSTANCE.setSessionToken(startConnectionResponse.getSessionToken());
                        ConnectionUtils.INSTANCE.setToUseCustomPrice(startConnectionResponse.getToUseCustomPrices());
                        ConnectionUtils.INSTANCE.setBleAddress(cleanAddress);

                        // aggiorno parametri vend mode offline di startConnection
                        UserDAO.updateUserEntityDataAfterStartConnection(response.getVendOffline(), response.getOfflineTimeout());

                        if (response.getActivePromo() != null) {
                            UserPromoDAO.updateUserPromoDataAfterStartConnection(response.getActivePromo(), UserDAO.getUserId());
                        }

                        // Analytics: Start Connection success
                        bleConnectionStats.setNetCallEndStartConnectionTimeStamp(System.currentTimeMillis());

                        // The previous key is cleared before the key from this response is stored.
                        // Every later encrypted exchange then uses this session's key.
                        CryptoManager.getInstance().clearKey();
                        CryptoManager.getInstance().setmCurrentAesSymmetricCryptedKey(response.getResult());
                        alignWalletCreditAndFreeVend(response);

                        vm.setSessionToken(startConnectionResponse.getSessionToken());

                        // Type, title, icon and description change only when the server sends a
                        // type code. Otherwise the machine keeps its previous type, and that type
                        // is what flatConnectionProcedure tests against 8.
                        if (response.getVmTypeCod() != null) {
                            vm.setVmType(response.getVmTypeCod());
                            vm.setTitle(VmUtil.INSTANCE.getDeviceTypeStringRes(response.getVmTypeCod()));
                            vm.setIcon(VmUtil.INSTANCE.getNewVmIcon(response.getVmTypeCod()));
                            vm.setDescription(VmUtil.INSTANCE.getDeviceTypeDescriptionRes(response.getVmTypeCod()));
                        }

                        VmModeManager vmModeManager = new VmModeManager(getResources());
                        if (response.getVendMode() != null) {
                            // A forced vend mode skips the chooser. Only these two values are
                            // handled. Any other non-null value falls through without a selection
                            // or an alert, once the loading indicator is hidden.
                            switch (response.getVendMode()) {
                                case "NEG_CREDIT_NDISP":
                                    selectVmModeAndProceed(vm, vmModeManager.getVendModeNegCreditNdisp(response));
                                    break;
                                case "NEG_CREDIT":
                                    selectVmModeAndProceed(vm, vmModeManager.getVendModeNegCredit(response));
                                    break;
                            }
                        } else {
                            List<VmMode> vmModes = new ArrayList<>();
                            vmModes.addAll(vmModeManager.getOnlineModes(response));
                            vmModes.addAll(vmModeManager.calculateOfflineVmModes(vm, response));
                            // Free vend priority defaults to true when the server omits it.
                            boolean mFreevend = true;
                            if (response.getFreeVendPriority() != null) {
                                mFreevend = response.getFreeVendPriority();
                            }
                            vmModeManager.checkDuplicateAndAddWallet(vmModes, vm, response.getToUseCustomPrices(), mFreevend);

                            // A single mode proceeds at once, unless it is a credit card mode with
                            // no card. That mode still opens the sheet so a card can be chosen or
                            // added.
                            if (vmModes.size() == 1) {
                                VmMode singleVendMode = vmModes.get(0);
                                if (singleVendMode instanceof CreditCardMode && ((CreditCardMode) singleVendMode).getCreditCard() == null) {
                                    selectVmModeBottomSheet.show();
                                    selectVmModeBottomSheet.setVm(vm);
                                    selectVmModeBottomSheet.setCreditCardMode((CreditCardMode) singleVendMode);
                                } else
                                    selectVmModeAndProceed(vm, singleVendMode);
                            } else if (vmModes.size() == 0) {
                                //error..
                                hideVmBottomSheetAndEnableDrawer();
                                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                            } else {
                                selectVmModeBottomSheet.show();
                                selectVmModeBottomSheet.setVm(vm);
                                selectVmModeBottomSheet.setVmModes(vmModes);
                            }
                        }
                    }

                }, throwable -> {

                    Throwable t = throwable;
                    t.printStackTrace();

                    hideVmBottomSheetAndEnableDrawer();
                    if (t instanceof HttpException) {
                        HttpException e = (HttpException) t;

                        // 403 means the user is banned. The event is logged with the current
                        // wallet brand before logout.
                        if (e.code() == 403) {
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.USER_BANNED, new UserBannedData(UserWalletDAO.getCurrentWalletBrand()));
                            doLogout(true);
                        } else {
                            if (!HttpErrorManager.INSTANCE.handleHttpError((HttpException) t, this))
                                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }
                    } else {
                        if (!HttpErrorManager.INSTANCE.handleHttpError(t, this))
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                }));
    }

    // Only dismisses the mode sheet. It runs on every error path and before a selected mode
    // proceeds.
    private void hideVmBottomSheetAndEnableDrawer() {
        selectVmModeBottomSheet.dismiss();
    }

    // The chosen mode and machine are stored in ConnectionUtils before the sheet closes and the
    // connection continues.
    private void selectVmModeAndProceed(VendingMachine vm, VmMode vendMode) {
        ConnectionUtils.INSTANCE.setVendModeSelected(vendMode);
        ConnectionUtils.INSTANCE.setParsedVm(vm);
        hideVmBottomSheetAndEnableDrawer();

        // The extra make connection call happens only when ConnectionUtils decides the chosen mode
        // needs it. Otherwise the flow goes straight to the flat procedure.
        if (ConnectionUtils.INSTANCE.shouldCallMakeConnection(startConnectionResponse.getVendModeToCommunicate(), vendMode, startConnectionResponse)) {
            callMakeConnection(vm, vendMode);
        } else {
            flatConnectionProcedure(vm, vendMode);
        }
    }

    private void callMakeConnection(VendingMachine vm, VmMode vmMode) {

        if (!NetworkConnectionMonitor.Network.isConnected()) {
            hideVmBottomSheetAndEnableDrawer();
            showNoInternetErrorDialogOnConn();
            return;
        }

        // Without a start connection response, custom prices are off.
        boolean useCustomPrice = startConnectionResponse != null ? startConnectionResponse.getToUseCustomPrices() : false;

        disposables.add(SmartVendingClient.INSTANCE.makeConnection(this,
                vm.getSessionToken(),
                ConnectionUtils.INSTANCE.parseVendMode(vmMode, startConnectionResponse),
                useCustomPrice,
                FormatUtil.cleanMacAddress(vm.getBleAddress()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .subscribe(makeConnectionResponse -> {

                    flatConnectionProcedure(vm, vmMode);

                }, throwable -> {
                    // Every make connection failure shows the same generic dialog.
                    // HttpErrorManager is not consulted here.
                    showGenericErrorDialog();
                }));
    }

    // Machines outside type 8 with a non card mode go directly to proceedToConnection.
    private void flatConnectionProcedure(VendingMachine vm, VmMode vm_mode) {
        // pre-auth procedure for vm type 8 and for credit card modes
        if (vm.getVmType() == 8) {
            // Type 8 is checked first, so it always takes pre-auth whatever the mode.
            makeConnectionPreAuth(vm, vm_mode);
            return;
        }
        if (vm_mode instanceof CreditCardMode) {
            makeConnectionPreAuth(vm, vm_mode);
            return;
        }
        proceedToConnection(vm, vm_mode);
    }

    private void makeConnectionPreAuth(VendingMachine vm, VmMode vm_mode) {

        if (!NetworkConnectionMonitor.Network.isConnected()) {
            hideVmBottomSheetAndEnableDrawer();
            // This step uses the plain no internet dialog, not the connection variant used
            // earlier.
            showNoInternetErrorDialog();
            return;
        }

        // preAuthenticationProcedure
        String paymentType = "";
        String cardId = null;
        String action = "PRE_AUTH_CONFIRM";

        if (vm_mode instanceof WalletMode) {
            paymentType = "WALLET";
        } else if (vm_mode instanceof CreditCardMode) {
            CreditCardMode creditCardMode = (CreditCardMode) vm_mode;

            paymentType = creditCardMode.getType();
            // set action to work with "creditCardMode"
            if (creditCardMode.getCreditCard() == null) {
                action = "ADD_CARD";
            }
            cardId = creditCardMode.getCreditCard() != null ? creditCardMode.getCreditCard().getCardId() : null;
        } else {
            action = "";
        }

        try (Realm realm = Realm.getDefaultInstance()) {

            WalletRealmEntity currentWallet=UserWalletDAO.getCurrentWallet(realm);

            // With the CLOUD_PAYMENTS service, a card that would need adding only gets an
            // informational alert. No pre-auth request is sent in that case.
            if("CLOUD_PAYMENTS".equals(currentWallet.getWalletOnlineRechargeService()) && action=="ADD_CARD"){
                // showCloudPaymentsAlert
                AlertDialogManager.INSTANCE.showNewAlertDialog(this,
                        new Alert.SimpleWithMessage(
                                R.string.cloud_payments_request_method_title,
                                getString(R.string.cloud_payments_request_method_message),
                                R.string.generic_close, null, null, null, null),
                        null);
            }else{
                String finalPaymentType = paymentType;
                String finalCardId = cardId;
                String finalAction = action;
                disposables.add(SmartVendingClient.INSTANCE.connectionPreAuth(this, vm, finalPaymentType, finalCardId, finalAction)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> showLoading(true))
                        .doOnTerminate(() -> showLoading(false))
                        .subscribe(response -> {
                            // The result is compared to "ok" ignoring case. Any other result shows
                            // the server message when present, otherwise a generic error.
                            if (response.getResult().equalsIgnoreCase("ok")) {
                                handleSuccessConnectionPreAuthResponse(response, vm, vm_mode);
                            } else {
                                // error from server: message != ""
                                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                                    AlertDialogManager.INSTANCE.showNewAlertDialog(this,
                                            new Alert.SimpleWithMessage(
                                                    R.string.notice_dialog_title,
                                                    response.getMessage(),
                                                    R.string.generic_close, null, null, null, null),
                                            null);
                                } else {
                                    AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                                }
                            }
                        }, throwable -> {
                            throwable.printStackTrace();
                            if (!HttpErrorManager.INSTANCE.handleHttpError(throwable, this))
                                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }));
            }
        }
    }

    /**
     * Routes a successful pre-auth response according to the payment mode. Wallet mode and card
     * services with an amount connect at once, XPay first goes through its own card flow, and
     * EasyTransac may first open a card page. Any other mode gets a generic error.
     */
    private void handleSuccessConnectionPreAuthResponse(ConnectionPreAuthResponse connectionPreAuthResponse, VendingMachine vendingMachine, VmMode vmMode) {
        if (vmMode instanceof WalletMode) {
            // Wallet mode needs both the pre-auth amount and the wallet credit. The local credit
            // is refreshed with a timestamp before connecting, so the next screen sees the
            // server's value.
            if (connectionPreAuthResponse.getPreAuthAmount() != null && connectionPreAuthResponse.getWalletCredit() != null) {
                try (Realm realm = Realm.getDefaultInstance()) {
                    WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                    if (wallet != null) {
                        RealmManager.INSTANCE.updateLocalCredit(connectionPreAuthResponse.getWalletCredit(), System.currentTimeMillis(), realm);
                        // If there is no current wallet, nothing happens and no error is shown.
                        proceedToConnection(vendingMachine, vmMode);
                    }
                }
            } else {
                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
            }
        } else if (vmMode instanceof CreditCardMode) {
            String walletOnlineRechargeService = connectionPreAuthResponse.getWalletOnlineRechargeService();
            // Recharge services not listed here fall to the empty default branch and do nothing.
            switch (walletOnlineRechargeService) {
                case "CLOUD_PAYMENTS":
                    CreditCardMode creditCardModeToUpdate = (CreditCardMode) vmMode;
                    if (connectionPreAuthResponse.getPreAuthAmount() != null) {
                        try (Realm realm = Realm.getDefaultInstance()) {
                            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                            if (wallet != null) {
                                // The server sends the amount in minor units, scaled by the
                                // wallet's decimal places. For example, 250 with 2 decimal places
                                // becomes 2.5. If no current wallet exists, nothing is shown and
                                // the connection does not start.
                                creditCardModeToUpdate.setPreAuthAmount(BigDecimal.valueOf(connectionPreAuthResponse.getPreAuthAmount()).movePointLeft(wallet.getWalletDecimalPlaces()));
                                proceedToConnection(vendingMachine, vmMode);
                            }
                        }
                    } else {
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                    break;
                case "XPAY":
                    // Both the pre-auth and the add-card flows need all four of these values. If
                    // any is missing, only a generic error is shown.
                    if (connectionPreAuthResponse.getApiKey() != null && connectionPreAuthResponse.getSecretKey() != null && connectionPreAuthResponse.getOrderNumber() != null && connectionPreAuthResponse.getContractNumber() != null) {
                        // A pre-auth amount means a card payment is pre-authorised and then
                        // finalised before connecting. Without one, the user goes through adding a
                        // card, and this path never reaches proceedToConnection.
                        if (connectionPreAuthResponse.getPreAuthAmount() != null) {
                            try (Realm realm = Realm.getDefaultInstance()) {
                                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);

                                if (wallet != null) {
                                    BigDecimal preAuthAmount = BigDecimal.valueOf(connectionPreAuthResponse.getPreAuthAmount()).movePointLeft(wallet.getWalletDecimalPlaces());

                                    // timeout is given in minutes, passed on in seconds
                                    Integer timeout = connectionPreAuthResponse.getXPayTimeout() != null ? Integer.valueOf(connectionPreAuthResponse.getXPayTimeout().intValue() * 60) : null;
                                    // The callback fires once per result. Only a completed
                                    // pre-auth continues to finalisation, passing the same decimal
                                    // amount that was sent to the card provider.
                                    CreditCardManager.INSTANCE.preAuthPayment(preAuthAmount, connectionPreAuthResponse.getApiKey(), connectionPreAuthResponse.getSecretKey(), connectionPreAuthResponse.getOrderNumber(), connectionPreAuthResponse.getContractNumber(), timeout, this, result -> {
                                        if (result instanceof CreditCardManager.CreditCardResult.PreAuthCompleted) {
                                            finalizeConnectionPreAuth(((CreditCardManager.CreditCardResult.PreAuthCompleted) result).getCodTrans(), preAuthAmount, vendingMachine, vmMode);
                                        } else if (result instanceof CreditCardManager.CreditCardResult.Error) {
                                            // The error dialog receives the timeout as the server
                                            // sent it, in minutes, not the converted seconds.
                                            String formattedTimeout = connectionPreAuthResponse.getXPayTimeout() != null ? connectionPreAuthResponse.getXPayTimeout().toString() : null;
                                            // The tag check stops a second error dialog from
                                            // stacking when errors repeat.
                                            if (getSupportFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                                XPayErrorDialog
                                                        .getInstance(this, ((CreditCardManager.CreditCardResult.Error) result).getErrorCode(), formattedTimeout)
                                                        .show(getSupportFragmentManager(), "XPAY_ERROR_DIALOG");
                                            }
                                        }
                                        return Unit.INSTANCE;
                                    });
                                }
                            }
                        } else {
                            // The server gives the timeout in minutes and it is passed on in
                            // seconds, so 5 becomes 300. A missing timeout stays null.
                            Integer timeout = connectionPreAuthResponse.getXPayTimeout() != null ? Integer.valueOf(connectionPreAuthResponse.getXPayTimeout().intValue() * 60) : null;
                            CreditCardManager.INSTANCE.addXPayCreditCard(
                                    connectionPreAuthResponse.getApiKey(),
                                    connectionPreAuthResponse.getSecretKey(),
                                    connectionPreAuthResponse.getOrderNumber(),
                                    connectionPreAuthResponse.getContractNumber(),
                                    connectionPreAuthResponse.getEnabledMop(),
                                    this,
                                    timeout,
                                    result -> {
                                        if (result instanceof CreditCardManager.CreditCardResult.CardAdded) {
                                            finalizeConnectionAddCard(((CreditCardManager.CreditCardResult.CardAdded) result).getCodTrans());
                                        } else if (result instanceof CreditCardManager.CreditCardResult.Error) {
                                            String formattedTimeout = connectionPreAuthResponse.getXPayTimeout() != null ? connectionPreAuthResponse.getXPayTimeout().toString() : null;
                                            if (getSupportFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                                XPayErrorDialog
                                                        .getInstance(this, ((CreditCardManager.CreditCardResult.Error) result).getErrorCode(), formattedTimeout)
                                                        .show(getSupportFragmentManager(), "XPAY_ERROR_DIALOG");
                                            }
                                        }
                                        return Unit.INSTANCE;
                                    }
                            );
                        }
                    } else {
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                    break;
                case "EASYTRANSAC":
                    // An add-card page URL takes precedence over a pre-auth amount. When the URL
                    // is present, only the browser opens and no connection is started from here.
                    if (connectionPreAuthResponse.getAddCardPageUrl() != null) {
                        openChromeTab(connectionPreAuthResponse.getAddCardPageUrl());
                    } else if (connectionPreAuthResponse.getPreAuthAmount() != null) {
                        creditCardModeToUpdate = (CreditCardMode) vmMode;
                        try (Realm realm = Realm.getDefaultInstance()) {
                            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                            if (wallet != null) {
                                BigDecimal preAuthAmount = BigDecimal.valueOf(connectionPreAuthResponse.getPreAuthAmount()).movePointLeft(wallet.getWalletDecimalPlaces());
                                creditCardModeToUpdate.setPreAuthAmount(preAuthAmount);
                                proceedToConnection(vendingMachine, vmMode);
                            }
                        }
                    } else {
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                    break;
                // An unknown service leaves the user with no feedback and no connection.
                default:
            }
        } else {
            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
        }
    }

    /**
     * Confirms an added card with the server using the transaction code. An "ok" result does
     * nothing further. Anything else shows the server message if it has one, otherwise a generic
     * error.
     */
    private void finalizeConnectionAddCard(String codTrans) {
        disposables.add(SmartVendingClient.INSTANCE.connectionPreAuthFinalize(this, codTrans)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .subscribe(connectionPreAuthFinalizeResponse -> {
                    if (!connectionPreAuthFinalizeResponse.getResult().equalsIgnoreCase("ok")) {
                        if (connectionPreAuthFinalizeResponse.getMessage() != null && !connectionPreAuthFinalizeResponse.getMessage().isEmpty()) {
                            AlertDialogManager.INSTANCE.showAlert(this, R.string.generic_something_went_wrong_error, connectionPreAuthFinalizeResponse.getMessage(), R.string.ok, null);
                        } else {
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // handleHttpError reports whether it already displayed something. The generic
                    // alert appears only when it did not.
                    boolean managed = HttpErrorManager.INSTANCE.handleHttpError(throwable, this);
                    if (!managed) {
                        // display generic error if not managed
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                }));
    }

    /**
     * Confirms a completed pre-auth with the server. Only on "ok" does it store the amount on a
     * card mode and start the connection. A null result counts as failure.
     */
    private void finalizeConnectionPreAuth(String codTrans, BigDecimal decimalPreAuthAmount, VendingMachine vendingMachine, VmMode vmMode) {
        disposables.add(SmartVendingClient.INSTANCE.connectionPreAuthFinalize(this, codTrans)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .subscribe(connectionPreAuthFinalizeResponse -> {
                    if (connectionPreAuthFinalizeResponse.getResult() != null && connectionPreAuthFinalizeResponse.getResult().equalsIgnoreCase("ok")) {
                        if (vmMode instanceof CreditCardMode) {
                            CreditCardMode creditCardModeToUpdate = (CreditCardMode) vmMode;
                            // Wallet modes carry no pre-auth amount, so only a card mode is
                            // updated.
                            creditCardModeToUpdate.setPreAuthAmount(decimalPreAuthAmount);
                        }
                        proceedToConnection(vendingMachine, vmMode);
                    } else {
                        if (connectionPreAuthFinalizeResponse.getMessage() != null && !connectionPreAuthFinalizeResponse.getMessage().isEmpty()) {
                            AlertDialogManager.INSTANCE.showAlert(this, R.string.generic_something_went_wrong_error, connectionPreAuthFinalizeResponse.getMessage(), R.string.ok, null);
                        } else {
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    boolean managed = HttpErrorManager.INSTANCE.handleHttpError(throwable, this);
                    if (!managed) {
                        // display generic error if not managed
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                }));
    }

    private void proceedToConnection(VendingMachine vendingMachine, VmMode vmMode) {
        // Vending machine type 8 opens the fridge flow and every other type opens the standard
        // connection. The result handler tells the two apart by request codes 126 and 88, so those
        // numbers must stay in step with it.
        if (vendingMachine.getVmType() == 8) { //VM type frigo
            startActivityForResult(
                    FridgeActivity.getFridgeIntent(
                            this,
                            vendingMachine,
                            vmMode
                    ),
                    SMART_FRIDGE_SECTION
            );
        } else {
            startActivityForResult(
                    ConnectionActivity.getConnectionNavigationIntent(
                            this,
                            vendingMachine,
                            vmMode,
                            null,
                            false
                    ),
                    CONNECTION_RC
            );
        }
    }

    private void openChromeTab(String requestUrl) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .build();
            // Clears any activities above the browser tab's target so a repeated launch does not
            // stack copies.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.launchUrl(this, Uri.parse(requestUrl));
        } catch (ActivityNotFoundException ex) {
            // This is thrown when no app can open the URL. The user sees a full-screen error and
            // nothing else happens.
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, getText(R.string.no_browser_found), R.string.generic_close, () -> Unit.INSTANCE, null, null, null, null).show();
        }
    }

    /**
     * Copies the server's wallet state into the current local wallet in one transaction. Credit is
     * only overwritten when the server sends it. Each free-vend counter is always replaced,
     * including with null.
     */
    private void alignWalletCreditAndFreeVend(StartConnectionResponse startConnectionResponse) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(realm1 -> {
                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm1);
                if (wallet != null) {
                    if (startConnectionResponse.getWalletCredit() != null) {
                        wallet.setWalletCredit(startConnectionResponse.getWalletCredit());
                    }
                    wallet.setWalletFreeVend(startConnectionResponse.getWalletFreeVendWarm());
                    wallet.setWalletFreeVendCold(startConnectionResponse.getWalletFreeVendCold());
                    wallet.setWalletFreeVendMixed(startConnectionResponse.getWalletFreeVendMixed());
                    wallet.setWalletFreeVendNonFood(startConnectionResponse.getWalletFreeVendNonFood());
                    wallet.setWalletFreeVendSnack(startConnectionResponse.getWalletFreeVendSnack());
                    wallet.setWalletFreeRecycle(startConnectionResponse.getWalletFreeRecycle());
                }
            });
            // The UI is refreshed after the transaction commits, even if there was no wallet to
            // update.
            updateNavigationViewUI();
        }
    }

    /**
     * Returns false when no record exists for the brand, as well as when it is not accepted.
     */
    private boolean isPrivacyLegalContentAccepted(String currentBrand) {
        try (Realm realm = Realm.getDefaultInstance()) {
            PrivacyAndTermsRealmEntity privacyAndTermsByBrand = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(currentBrand, realm);
            if (privacyAndTermsByBrand != null && privacyAndTermsByBrand.getLegalContentAccepted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * From Android 12 (API level 31, S), Bluetooth scanning needs its own runtime permission as
     * well as fine location. Below that, only location is checked.
     */
    private boolean hasMultiplePermission() {
        int checkPermissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int checkPermissionBTScan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            return checkPermissionLocation == PackageManager.PERMISSION_GRANTED && checkPermissionBTScan == PackageManager.PERMISSION_GRANTED;
        }
        return checkPermissionLocation == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNearDevicesPermission() {
        int checkPermissionBTScan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
        return checkPermissionBTScan == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks only the first child of the navigation host. It returns true when the host is missing
     * or the lookup fails, for example with an empty fragment list, so callers treat an unknown
     * state as the home page.
     */
    private boolean isHomePageCurrentlyActive() {
        try {
            if (mNavHostFragment != null) {
                return mNavHostFragment.getChildFragmentManager().getFragments().get(0) instanceof HomePageFragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Log.d(TAG, "onNewIntent Intent:" + newIntent.toString());
        // The first child of the nav host's fragment manager is taken as the screen currently on
        // display; the NFC branch below depends on that screen.
        Fragment currentFragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);

        // The branches below are checked in order and only the first match runs: notification
        // extras, then an NFC tag while the card binding screen is open, then a link carrying
        // "connectionUrl", then an NFC connection from the home page, and last the notification
        // types handled in the final block.
        if (newIntent.hasExtra(NotificationsReceiver.FROM_NOTIFICATION_RECEIVER) && newIntent.hasExtra("NOTIFICATION_TYPE")) {
            if (newIntent.getExtras() != null) {
                if (newIntent.getExtras().getBoolean(NotificationsReceiver.FROM_NOTIFICATION_RECEIVER)) {
                    {
                        // A notification opens its detail page only when both the id and the
                        // detail direction are present; otherwise this branch does nothing.
                        if (
                                newIntent.hasExtra("NOTIFICATION_ID")
                                        && newIntent.hasExtra("NOTIFICATION_DETAIL_DIRECTION")
                        ) {
                            final String notificationId = newIntent.getExtras().getString("NOTIFICATION_ID");
                            final String notificationType = newIntent.getExtras().getString("NOTIFICATION_TYPE");
                            // Only the listed types have a detail page; any other type with both
                            // extras opens the notification list.
                            if (newIntent.getExtras().getString("NOTIFICATION_TYPE").equals("CALLFRIEND_CREDIT")
                                    || newIntent.getExtras().getString("NOTIFICATION_TYPE").equals("CREDIT")
                                    || newIntent.getExtras().getString("NOTIFICATION_TYPE").equals("GIFT")
                                    || newIntent.getExtras().getString("NOTIFICATION_TYPE").equals("UPGRADE_APP")
                                    || newIntent.getExtras().getString("NOTIFICATION_TYPE").equals("GET_PURCHASES_LIST")
                                    || newIntent.getExtras().getString("NOTIFICATION_TYPE").equals("MERGE_PROFILE_REQUEST")
                                    || newIntent.getExtras().getString("NOTIFICATION_TYPE").equals("PAGOPA")
                                    || newIntent.getExtras().getString("NOTIFICATION_TYPE").equals("BEGIN_SURVEY")
                            ) {
                                moveToNotificationsDetail(notificationId, notificationType);
                            } else {
                                moveToNotificationsWithNavController();
                            }
                        }
                    }
                }
            }
        } else if (currentFragment instanceof BindNfcCardFragment && newIntent.getAction() != null && newIntent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {

            // A tag is handled here only while the card binding screen is current, so it binds a
            // card instead of starting a connection.
            BindNfcCardFragment mCurrentFragment = (BindNfcCardFragment) mNavHostFragment.getChildFragmentManager().getFragments().get(0);
            // A null result means the intent gave no card data, and nothing is bound. When there
            // is data, only the first key of the map is used for binding.
            cardInfo = mCurrentFragment.getViewModel().manageNfcIntent(newIntent, this);
            if (cardInfo != null)
                mCurrentFragment.getViewModel().bindNfcCard(cardInfo.keySet().stream().findFirst().get(), this);

        } else if (newIntent.getData() != null && newIntent.getData().getQueryParameter("connectionUrl") != null) {
            showLoading(true);
            startConnectionFromQrCode(newIntent);
            showLoading(false);
        } else if (isHomePageCurrentlyActive()) {
            // The pop-up flag is cleared before the NFC intent is handled from the home page.
            shouldShowPopUp=false;
            handleNfcIntentForConnection(newIntent, true);
        }
        else {
            boolean isFromNotificationReceiver = newIntent.getBooleanExtra(NotificationsReceiver.FROM_NOTIFICATION_RECEIVER, false);
            String notificationType = newIntent.getStringExtra("NOTIFICATION_TYPE");


            if (isFromNotificationReceiver) {
                if (notificationType != null && notificationType.equals("PROMO")) {
                    // The wallet id saved for a promo is read and then removed, so a later promo
                    // notification does not switch to it again. The empty default means no promo
                    // wallet is stored.
                    String walletId = SharedPreferenceManager.with(getApplicationContext())
                            .getString("PROMO_BRAND_APP_BG_OR_CLOSED", "");
                    if(walletId!=null && !walletId.equals("")){
                        SharedPreferenceManager.with(getApplicationContext()).remove("PROMO_BRAND_APP_BG_OR_CLOSED");
                        MultiWalletManager.saveCurrentWalletWithUserId(walletId, UserDAO.getLoggedUserId(),false, SwitchWalletType.PROMO_PUSH_NOTIFICATION,this,true);
                    }
                    this.moveToHomeTab();
                }
                else if (notificationType != null && notificationType.equals("EMAIL_CONFIRMED")){
                    setProfileSection();
                }
            }
        }

        // This check runs after whichever branch above was taken, so a CALLFRIEND_STARS
        // notification also opens the services tab.
        if (newIntent.getExtras() != null && newIntent.hasExtra("NOTIFICATION_TYPE") && newIntent.getStringExtra("NOTIFICATION_TYPE").equals("CALLFRIEND_STARS")) {
          this.moveToServicesTab();
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Once paused, this activity is no longer registered on the event bus.
        BusManager.getInstance().unregister(this);
    }

    private void setupHomeTitleToolbar(int selectedTab) {
        // Tab indexes 0 to 3 are handled and any other value does nothing. Tabs 0 and 1 both
        // record the services screen.
        switch (selectedTab) {
            case 0:
                SmartVendingAccessibilityManager.getInstance().tellAccessibilityHomeCurrentCredit(this,false);
                AnalyticsManager.getInstance(this).trackServices(this);
                break;
            case 1:
                AnalyticsManager.getInstance(this).trackServices(this);
                break;
            case 2:
                AnalyticsManager.getInstance(this).trackNotifications(this);
                break;
            case 3:
                try (Realm realm = Realm.getDefaultInstance()) {
                    WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                    if(currentWallet!=null&&currentWallet.getCurrentClubEntity()!=null&&currentWallet.getCurrentClubEntity().getClubName()!=null){
                        currentWallet.getCurrentClubEntity().getClubName().isEmpty();
                    }
                }
                break;
        }
    }

    private void clearToolbar() {
        if (mMenu != null)
            mMenu.clear();

    }

    /**
     * Clear all data (pref, local data), close Facebook session, update UI
     */
    public void doLogout(boolean userBanned) {
        // The order matters: local user and notification data are cleared and the Facebook session
        // is closed before the periodic tasks stop, so no later sync works from a logged-out
        // state.
        mFromCamera = false;
        UserDAO.logoutAllUser();
        NotificationsDAO.clearNotificationsTable();

        LoginManager.getInstance().logOut();

        stopScheduledServerTask();

        sendEventLog(true);

        AnalyticsManager.getInstance(this).resetUserInfo();

        // The login screen is started before this activity finishes, so back navigation cannot
        // return to the main page.
        Intent intent= new Intent(this, LoginActivity.class);
        if (userBanned){
            intent.putExtra("USER_BANNED", true);
        }

        startActivity(intent);
        finish();
    }


    // This runs the same teardown as doLogout, but it sends no event log, does not reset analytics
    // and never sets USER_BANNED.
    private void stop() {
        mFromCamera = false;
        UserDAO.logoutAllUser();
        NotificationsDAO.clearNotificationsTable();

        LoginManager.getInstance().logOut();

        stopScheduledServerTask();

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Shutdown scheduled thread (Server Sync) during logout operation
     */
    public static void stopScheduledServerTask() {
        // The flag reset and the log entry happen only when a credit scheduler exists. shutdown
        // lets a run already in progress finish but starts no new runs, and calling it again has
        // no further effect.
        if (scheduler != null) {
            scheduler.shutdown();
            SyncCreditWithServerNew.INSTANCE.setRunning(false);

            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.SYNC_CREDIT, new SyncCreditLogData(false));
        }

        if (schedulerNewNotificationTask != null)
            schedulerNewNotificationTask.shutdown();

        if (schedulerSyncTask!= null)
            schedulerSyncTask.shutdown();
    }



    /**
     * When a credit movement occurs, it updates the UI
     */
    private void refreshUILocalCredit() {
        final BigDecimal value = UserDAO.getCurrentLocalCredit();
        // The header is updated before the value is posted, so subscribers get the same figure the
        // header shows.
        WidgetUtil.setTextViewCurrency(mHeaderLocalCredit, value);

        // Notify new value on eventbus
        BusManager
                .getInstance()
                .post(new CurrentCreditEvent(value));
    }

    public void getNotificationsEvent() {
        BusManager
                .getInstance()
                .post(new GetNotificationsEvent());
    }

    /**
     * Init the periodic credit sync with the server
     */
    private void initScheduledTasks() {
        // A single thread runs the credit sync. With a fixed rate of 1 s initial delay and a 5 s
        // period, runs start at about 1 s, 6 s, 11 s, and so on. The executor is stored in a
        // static field so the static stopScheduledServerTask can shut it down. A running one is
        // kept: onCreate sets the page up twice for a completed registration, and a second
        // executor would be lost to that shutdown and go on syncing after a logout.
        if (scheduler != null && !scheduler.isShutdown()) return;
        scheduler = new ResubmittingScheduledThreadPoolExecutor(1);
        scheduler.scheduleAtFixedRate(SyncCreditWithServerNew.INSTANCE, 1, 5, TimeUnit.SECONDS);

        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.SYNC_CREDIT, new SyncCreditLogData(true));

    }


    private void initNewNotificationsTask() {

        schedulerNewNotificationTask = Executors.newScheduledThreadPool(1);

        SyncNewNotificationsServer mSyncNewNotificationsServer = SyncNewNotificationsServer.getInstance(this);
        // The notification sync starts after 1 s and then runs every 60 s, for example at 1 s, 61
        // s, 121 s.
        schedulerNewNotificationTask.scheduleAtFixedRate(mSyncNewNotificationsServer, 1, 60 , TimeUnit.SECONDS);

    }

    @Override
    public void onDismiss(ErrorDialog dialog) {
        String tag = dialog.getTag();
        // The generic error tag closes the activity before any tag-specific handling. Tags that
        // are not listed below are ignored.
        if (tag.equals(ErrorDialog.TAG)) {
            finish();
            return;
        }
        switch (tag) {
            case "LOGOUT_ERROR_TAG":
                break;
            case "FIRST_EVENT_DIALOG":
                // Closing a first-event dialog marks the first machine connection as handled and
                // then shows the next queued dialog, so these dialogs appear one at a time.
                UserDAO.updateFirstVMConnection(false);
                showNextFirstEventDialog();
                break;
            case "NO_INTERNET_SETTING_SWITCH_ERROR_DIALOG_TAG":
                BusManager.getInstance().post(new ResetSwitchEvent("SETTINGS_SEND_GIFT"));
                break;
            case "REFRESH_FB_SESSION_DIALOG_TAG":
                FacebookManager.getInstance().login(this);
                break;
            case "DISABLE_OFFLINE_DIALOG_TAG":
                break;
            case "DISABLE_OFFLINE_DIALOG_TAG_WITH_TERMS":
                showPrivacyAndTermsConditions();
                break;
            case "FAST_DISCONNECTION_DIALOG":
                SharedPreferenceManager.get().save("FAST_DISCONNECTION", false);
                break;

            case "CHANGE_TIME_ON_CONNECTION":
                SharedPreferenceManager.get().save("TIME_CHANGE_EVENT", false);
                break;
            case "BRAINTREE_PAYMENT_REJECTED":
                // payment rejected
                ViewUtil.enableDisableTouchInView(this,true);
                break;
            case "PAYMENT_NOT_ENABLE":
                // payment not enabled, reset the chosen credit package
                BusManager
                        .getInstance()
                        .post(new ResetCreditPackageChoosen());
                break;
            case "NO_INTERNET_CONNECTION_ERROR_DIALOG_TAG":
                // no internet connection, stop the progress bar
                BusManager
                        .getInstance()
                        .post(new HandleProgressBarInCreditRechargeFragment(false));
                break;
            case "ALREADY_ACCEPTED_ERROR_DIALOG":
                HttpManager.getInstance().doRequest().doLogout(false);
                break;
            case "RBKMONEY_DIALOG_TAG":
                // restart the payment for the selected credit
                Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);

                // The payment restarts only if the recharge screen is still current. It reuses
                // that screen's selected amount and the current wallet's online recharge service,
                // read before the Realm instance closes.
                if (fragment instanceof CreditRechargeFragment) {
                    BigDecimal creditSelected = ((CreditRechargeFragment) fragment).getCreditSelected();
                    try (Realm realm = Realm.getDefaultInstance()) {
                        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                        BusManager
                                .getInstance()
                                .post(new InitPaymentClient(creditSelected, currentWallet.getWalletOnlineRechargeService()));
                    }
                }
                break;
            case "CLUB_NO_INTERNET_ERROR_TAG":
                moveToHomeTab();
                break;
            case "CORRECTLY_SENT_TAG":
                // The navigate call does not select a tab, so the first bottom item is checked
                // here to keep the bar in step with the home page.
                mNavHostFragment.getNavController().navigate(R.id.homePage);
                bottomNavigationView.getMenu().getItem(0).setChecked(true);
                break;
        }
    }

    /**
     * Show the next dialog in the LinkedListFirstEventNotifier FIFO
     */
    private void showNextFirstEventDialog() {
        // poll removes the head of the queue, so each dialog is shown once. The FIRST_EVENT_DIALOG
        // tag sends its dismissal back through onDismiss, which keeps the chain going.
        if (!mFirstEventsDialogsQueue.isEmpty())
            mFirstEventsDialogsQueue.poll().show(getSupportFragmentManager(), "FIRST_EVENT_DIALOG");
    }

    private void showPrivacyAndTermsConditions() {
        Intent intent = new Intent(this, PrivacyAndTermsActivity.class);
        // The result for this screen comes back under request code 2.
        startActivityForResult(intent, TERMS_AND_CONDITIONS_REQUEST);
    }

    private void offlineControl() {
        Integer offlineTime = UserDAO.getVendOffline();
        if (offlineTime != null && offlineTime == 0) {
        }
    }

    public void showErrorOnlineChargeNotAllowed() {
        // The tag lookup stops a second copy of this dialog from stacking on top of one that is
        // already showing. The other error helpers follow the same pattern.
        if (getSupportFragmentManager().findFragmentByTag("CHARGE_ONLINE_NOT_ALLOWED_ERROR_TAG") == null) {
            ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.online_recharge_not_allowed_text), getString(R.string.notice_dialog_title));
            dialog.show(getSupportFragmentManager(), "CHARGE_ONLINE_NOT_ALLOWED_ERROR_TAG");
        }
    }

    public void showNoInternetErrorDialog() {
        if (getSupportFragmentManager().findFragmentByTag("NO_INTERNET_ERROR_TAG") == null) {
            ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title));
            dialog.show(getSupportFragmentManager(), "NO_INTERNET_ERROR_TAG");
        }
    }

    private void showNoInternetErrorDialogOnConn() {
        Alert.SimpleWithMessage errorContent = new Alert.SimpleWithMessage(
                R.string.notice_dialog_title,
                getString(R.string.onboarding_no_internet_connection),
                R.string.generic_close,
                null,
                null,
                null,
                null
        );
        AlertDialogManager.INSTANCE.showNewAlertDialog(this,errorContent,null);
    }

    private void showErrorCheckFacebookSession() {
        if (getSupportFragmentManager().findFragmentByTag("CHECK_FB_SESSION_ERROR") == null) {
            ErrorDialog dialog = ErrorDialog.newInstance(String.format(getString(R.string.check_fb_session_message), getString(R.string.app_name)), getString(R.string.notice_dialog_title));
            dialog.show(getSupportFragmentManager(), "CHECK_FB_SESSION_ERROR");
        }
    }

    private void showTransactionsNotYetSentDialog() {
        if (getSupportFragmentManager().findFragmentByTag("TRANSACTION_NOT_SEND_ERROR_TAG") == null) {
            ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.transaction_not_yet_sent_message), getString(R.string.notice_dialog_title));
            dialog.show(getSupportFragmentManager(), "TRANSACTION_NOT_SEND_ERROR_TAG");
        }
    }

    private void showFbConnectionError(int statusCode) {

        // A 422 status means the Facebook user already exists and keeps the Facebook session. Any
        // other status closes it, but only when the error dialog was not already showing.
        switch (statusCode) {
            case 422: {

                // Facebook user already exists
                if (getSupportFragmentManager().findFragmentByTag("SYNC_FB_ERROR_TAG") == null) {
                    ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.user_exist_error_fb), getString(R.string.notice_dialog_title));
                    dialog.show(getSupportFragmentManager(), "SYNC_FB_ERROR_TAG");
                }
            }
            break;
            default: {
                if (getSupportFragmentManager().findFragmentByTag("SYNC_FB_ERROR_TAG") == null) {
                    ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.connect_error_fb), getString(R.string.notice_dialog_title));
                    dialog.show(getSupportFragmentManager(), "SYNC_FB_ERROR_TAG");
                    LoginManager.getInstance().logOut();
                }
                break;
            }
        }

    }

    // Otto may call this off the main thread, so the dialog is built inside runOnUiThread.
    @Subscribe
    public void onOpenPromoAuthDialog(OpenPromoAuthDialog event) {
        runOnUiThread(() -> AlertDialogManager.INSTANCE.showAdvDialog(
                MainPageActivity.this,
                com.renrafen.vending.R.string.no_promo_for_you_title,
                com.renrafen.vending.R.string.no_promo_for_you_message,
                com.renrafen.vending.R.string.go_to_settings,
                (dialog, which) -> onGoToTermsAndConditionsClicked(null),
                null,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadPromoAdv();
                    }
                },
                true
        ));
    }

    @Subscribe
    public void onShowSurveyEvent(ShowSurveyEvent event) {
        // Check if we need to show or not the "profile" button on navBar
        if (UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0)
            imageAccountView.setVisibility(View.VISIBLE);
        else
            imageAccountView.setVisibility(View.GONE);
        // Don't show the surveyBottomSheet if the last login was performed by NFC tap
        // but only if that surveyList isn't null and not empty
        if (autoLoginType != AutoLoginType.AFTER_TAP_NFC && SurveyUtils.INSTANCE.getSurveyList() != null && !SurveyUtils.INSTANCE.getSurveyList().isEmpty()) {
            // Showing a DialogFragment after state is saved would throw IllegalStateException, so
            // the sheet is skipped instead.
            if (!mNavHostFragment.getChildFragmentManager().isStateSaved()) {
                surveyBottomSheet = new SurveyBottomSheet(MainPageActivity.this);
                surveyBottomSheet.show(mNavHostFragment.getChildFragmentManager(), null);
            }
        }


    }

    // Branches are chosen by requestCode first, and each one then checks its own result codes. The
    // resultCode 200 branch and the Facebook callback manager at the end only see request codes
    // that none of the earlier conditions matched. That includes request 10 while location is off,
    // and request 9345 with a result other than RESULT_OK.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reset on every result, before any branch runs.
        isBackgroundToForgeroundPerformed = false;

        // Runs for every request code, including 1, which returns right after. The back stack is
        // popped only when the top child fragment is EditPhoneNumberFragment.
        if (resultCode == 100 || resultCode == 1) {
            if (mNavHostFragment.getChildFragmentManager().getFragments().get(0) instanceof EditPhoneNumberFragment) {
                mNavController.popBackStack();
            }
        }

        if (requestCode == 1) {
            return;
        } else if (requestCode == 500) {
            if (resultCode == Activity.RESULT_OK || resultCode == 100) {
                Intent intent = ConnectionActivity.getConnectionNavigationIntent(this, null, null, true, true);
                // The connection screen is started with request 88, so its outcome comes back
                // through the 88 branch below.
                startActivityForResult(intent, CONNECTION_RC);
            }
        } else if (requestCode == 501) {
            if (resultCode == Activity.RESULT_OK || resultCode == 100) {
                // Resumes scanning on the BLE address that was stored before this activity was
                // launched.
                startScanning(bleAddressForActivityResult, true);
            }
        } else if (requestCode == TERMS_AND_CONDITIONS_REQUEST) {
            offlineControl();
        } else if (requestCode == 4) {
            // Any result other than 7 clears mInitScanning and goes back home.
            if (resultCode != 7) {
                mInitScanning = false;
                setHomeSection();
            }
        } else if (requestCode == SHOP_ONLINE_SECTION) {
            if (resultCode == 14) {
                setHomeSection();
            }
        } else if (requestCode == SCAN_QRCODE_SECTION) {
            if (resultCode == ScanVendingPointActivity.RESULT_OPEN_MICRO_MARKET) {
                Bundle bundle = data.getBundleExtra("micromarket");

                if (null != bundle) {
                    Intent intent = MicroMarketActivity.getUnlockIntentWithBundle(this, bundle);
                    // Started with request 124, so a later 67 result from this screen opens the
                    // reports section.
                    startActivityForResult(intent, MICROMARKET_SECTION);
                }
            } else if (resultCode == ScanVendingPointActivity.RESULT_OPEN_CART) {
                Bundle bundle = data.getBundleExtra("micromarket");

                if (null != bundle) {
                    Intent intent = MicroMarketActivity.getCartIntent(this, MicroMarketActivity.getServiceDataFromBundle(bundle));
                    startActivityForResult(intent, MICROMARKET_SECTION);
                }
            } else if (resultCode == ScanVendingPointActivity.RESULT_BLE_CONNECTION) {
                Bundle bundle = data.getBundleExtra("qr_ble_bundle");

                if (null != bundle) {
                    // The VendingMachine is stored in the bundle under the same key that was used
                    // for the bundle extra.
                    VendingMachine vendingMachine = (VendingMachine) bundle.getSerializable("qr_ble_bundle");
                    if (null != vendingMachine) {
                        checkPermissionForScanAndProceed(vendingMachine.getBleAddress(), false);
                    }
                }
            } else if (resultCode == 67) {
                clearToolbar();
                setupReportToolbar();
            } else if (resultCode == ScanVendingPointActivity.RESULT_OPEN_FRIDGE) {
                Bundle bundle = data.getBundleExtra("fridge");

                if (null != bundle) {
                    proceedFromVm(FridgeActivity.getVmFromBundle(bundle));
                }
            } else if (resultCode == ScanVendingPointActivity.RESULT_OPEN_ADDITIONAL_SERVICE) {
                AlertDialogManager.INSTANCE.showFullScreenHappyDialog(this,
                        com.renrafen.vending.R.string.proceed_with_additional_service_title,
                        getString(com.renrafen.vending.R.string.proceed_with_additional_service_message),
                        com.renrafen.vending.R.string.proceed_with_additional_service_button,
                        () -> {
                            setAdditionalService();
                            return Unit.INSTANCE;
                        }, null, null);
            } else if (resultCode == ScanVendingPointActivity.RESULT_OPEN_HOME) {
                setHomeSection();
            }
        } else if (requestCode == CONNECTION_RC) {
            if (resultCode == 4) {
                doLogout(true);
            } else if (resultCode == 8) {
                Bundle bundle = data.getBundleExtra("micromarket");

                if (null != bundle) {
                    Intent intent = MicroMarketActivity.getUnlockIntentWithBundle(this, bundle);
                    startActivityForResult(intent, MICROMARKET_SECTION);
                }
            } else if (resultCode == 12) {
                Bundle bundle = data.getBundleExtra("fridge");

                if (null != bundle) {
                    Intent intent = FridgeActivity.getFridgeIntentWithBundle(this, bundle);
                    startActivityForResult(intent, SMART_FRIDGE_SECTION);
                }
            } else {
                // The flag is only cleared here; reading it triggers nothing else.
                if (SharedPreferenceManager.get().getBoolean("PROMO_DOWNLOAD_FROM_CONN_ACTIVITY", false)) {
                    SharedPreferenceManager.get().save("PROMO_DOWNLOAD_FROM_CONN_ACTIVITY", false);
                }
                // Check if we need to show or not the "profile" button on navBar
                if (UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0)
                    imageAccountView.setVisibility(View.VISIBLE);
                else
                    imageAccountView.setVisibility(View.GONE);
                // Same survey rule as onShowSurveyEvent. The sheet is also skipped once fragment
                // state has been saved.
                if (autoLoginType != AutoLoginType.AFTER_TAP_NFC && SurveyUtils.INSTANCE.getSurveyList() != null
                        && !SurveyUtils.INSTANCE.getSurveyList().isEmpty()
                        && !mNavHostFragment.getChildFragmentManager().isStateSaved()) {
                    surveyBottomSheet = new SurveyBottomSheet(MainPageActivity.this);
                    surveyBottomSheet.show(mNavHostFragment.getChildFragmentManager(), null);
                }
            }
        } else if (requestCode == MICROMARKET_SECTION) {
            if (resultCode == 67) {
                // The report toolbar is set up before navigating to the reports destination.
                clearToolbar();
                setupReportToolbar();
                mNavHostFragment.getNavController().navigate(R.id.reports);
            }
        }
        //FRIDGE-RESULT
        else if (requestCode == SMART_FRIDGE_SECTION) {
            // Result 4 logs out with true and 998 with false. Any other result does nothing.
            if (resultCode == 4) {
                doLogout(true);
            } else if (resultCode == 998) {
                doLogout(false);
            }
        } else if (requestCode == FROM_TUTORIAL) {
            // Returns home only for an existing user (NEW_USER false) when SOCIAL_STATE is 999. A
            // missing SOCIAL_STATE counts as 0.
            if (resultCode == Activity.RESULT_OK && !data.getBooleanExtra("NEW_USER", false)
                    && SharedPreferenceManager.get().getInt("SOCIAL_STATE", 0) == 999) {
                moveToHomeTabFromActivity();
            }
        } else if (requestCode == START_LOCATION_SETTINGS_FROM_MAIN_PAGE && SettingsHelper.getLocationMode(this) != Settings.Secure.LOCATION_MODE_OFF) {
            // Opens the connection screen only if the Bluetooth check passes.
            if (checkBluetoothStatus(true)) {
                goToConnectionActivity(false, false);
            }
        } else if (requestCode == 13) {
            Fragment navHost = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
            //Check current destination
            if (com.renrafen.vending.R.id.setting == mNavController.getCurrentDestination().getId()) ((SettingsFragment) navHost).removeLoadingSpinner();
        } else if (requestCode == 30) {
            Fragment navHost = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
        } else if (requestCode == FROM_SEND_MICROCREDIT) {
            // Posting through a main-looper Handler delivers the bus event on the main thread,
            // after this callback has returned.
            new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(false)));
        } else if (requestCode == 17) {
            new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(false)));
        } else if (requestCode == 16) {
            // nothing to do for this request
        } else if (requestCode == FROM_MENU_PRIVACY_AND_TERMS) {
            moveToHomeTabFromActivity();
            loadPromoAdv();
        }
        /* CLOUDPAYMENTS RESULT */
        else if (requestCode == 3) {
            // Result 0 means the payment was cancelled, and the checkout UI is reset. Result 2
            // carries the transaction outcome.
            if (resultCode == 0) {
                // CLOUDPAYMENTS TRANSACTION CANCELED - RETURN TO CHECKOUT ACTIVITY
                new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new CloudpaymentsUIReset()));
            } else if (resultCode == 2) {
                // Get information about transaction status object available via Intent
                long transactionId = data.getLongExtra(CloudpaymentsSDK.IntentKeys.TransactionId.name(), 0);

                // Проверяйте статус транзакции
                // If status is "succeeded", then finish transaction on the server side.
                CloudpaymentsSDK.TransactionStatus transactionStatus = (CloudpaymentsSDK.TransactionStatus) data.getSerializableExtra(CloudpaymentsSDK.IntentKeys.TransactionStatus.name());

                // Finalizes only when the status name equals "succeeded", ignoring case. A missing
                // transaction id defaults to 0.
                if (null != transactionStatus && transactionStatus.name().equalsIgnoreCase("succeeded")) {
                    // try-with-resources closes the Realm, so the wallet entity is used only
                    // inside this block.
                    try (Realm realm = Realm.getDefaultInstance()) {
                        Log.v("CLOUDPAYMENTS", "from " + TAG + "- called finalize");
                        WalletRealmEntity userWallet = UserWalletDAO.getCurrentWallet(realm);

                        // The current wallet's currency code, credit and brand are passed along
                        // with the transaction id.
                        CloudpaymentsManager.INSTANCE.finalizeCloudpaymentsPayment(
                                this, // PASSING CONTEXT
                                null, // NO EXTERNAL PHONE NUMBER
                                transactionId, // TRANSACTION ID RECEIVED TO CONFIRM ON SERVER SIDE
                                userWallet.getWalletCurrencyCode(), // PASSING CURRENT WALLET DATA
                                userWallet.getWalletCredit(),
                                userWallet.getWalletBrand(),
                                null
                        );
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, new OnlinePaymentFinalizeData(String.valueOf(transactionId), "CLOUDPAYMENTS"));
                    }
                }
            }
        }
        else if (requestCode == 21) {
            // RESULT_OK, 1 and 3 all leave loyalty. Result 3 goes to notifications, and the others
            // go home.
            if (resultCode == Activity.RESULT_OK || resultCode == 1 || resultCode == 3) {
                if (resultCode == 3) {
                    moveToNotificationsTabFromLoyalty();
                } else {
                    moveToHomeTab();
                }
            } else if (resultCode == 2) {
                // Result 2 only clears the refresh flag.
                if (SharedPreferenceManager.get().getBoolean("REFRESH_PROMO_AFTER_LOYALTY_CONV", false)) {
                    SharedPreferenceManager.get().save("REFRESH_PROMO_AFTER_LOYALTY_CONV", false);
                }
            }
        }
        else if (requestCode == 9345 && resultCode == Activity.RESULT_OK) {
            // nothing to do when the break booking succeeded
        } else if (requestCode == FROM_TAKE5_TUTORIAL_SERVICE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // Result 0 opens break booking with request 9345. A RESULT_OK from it is
                // deliberately ignored above.
                startActivityForResult(new Intent(this, BreakBookingActivity.class), 9345);
            }
        } else if (requestCode == 23 || requestCode == 24 || requestCode == 25 || requestCode == 26 || requestCode == 27) {
            // Any result from requests 23 to 27 returns to the home tab.
            moveToHomeTabFromActivity();
        } else if (requestCode == GIFT_CARD_SECTION) {
            if (resultCode == 1) {
                setProfileSection();
            }
        }
        else if (requestCode == START_TRANSACTION_HISTORY) {
            // isFromHistory makes startSendMicroCreditActivity add FROM_HISTORY. The bus
            // registration happens before the 149 branch posts OpenPromoAuthDialog, so this
            // activity is subscribed when that event is posted.
            isFromHistory = true;
            BusManager.getInstance().register(this);
            if (resultCode == 145) {
                goToMicroCredit();
            } else if (resultCode == 147) {
                mNavHostFragment.getNavController().navigate(R.id.promoFragment);
            } else if (resultCode == 148) {
                // nothing to do for this result
            } else if (resultCode == 149) {
                BusManager.getInstance().post(new OpenPromoAuthDialog("CHANGE_PROMO"));
            } else if (resultCode == 150) {
                //BottomNavigation letsgo to settings
                Log.i(TAG, "settings");
                setupSettingsToolbar();
            } else {

                moveToHomeTabFromActivity();
            }
        } else if (resultCode == 200) {
            moveToServicesTab();
        } else {
            //OTHER ACTIONS
            DelegateInitApp.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted. Only the first permission's
        // result is checked.
        switch (requestCode) {
            case 6:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The JSON is copied out of the Realm entity before the Realm instance closes.
                    String jsonContacs = null;
                    try (Realm realm = Realm.getDefaultInstance()) {
                        ContactsStringRealmEntity contactsString = ContactsStringDAO.getContactsStringByUserId(realm, UserDAO.getLoggedUserId());
                        if (contactsString != null && contactsString.getJsonContacs() != null) {
                            jsonContacs = contactsString.getJsonContacs();
                        }
                    }
                    // Cached contacts for the logged user are filtered again from the cache.
                    // Without a non-empty cache, the contacts loader runs instead.
                    if (null != jsonContacs && !jsonContacs.isEmpty()) {
                        filterContactsForMicroCreditTransfer(null, "RELOAD");
                    } else {
                        handleContactsLoader();
                    }
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries the machine search once location permission is granted.
                    onClickSearchVMEvent(null);
                }
                break;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //what to do if user accept camera permission
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The photo is written to the URI supplied by NewProfileFragment.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, NewProfileFragment.getOutputMediaFileUri(this));
                    // Nothing is launched when no app can handle the capture intent.
                    if (intent.resolveActivity(this.getPackageManager()) != null) {
                        if (mNavHostFragment.getChildFragmentManager().getFragments().get(0) == null)
                            return;

                        // The profile fragment launches the capture itself. Any other top fragment
                        // starts it with request 100, so the result goes back to that fragment.
                        if (mNavHostFragment.getChildFragmentManager().getFragments().get(0) instanceof NewProfileFragment) {
                            NewProfileFragment newProfileFragment = (NewProfileFragment) mNavHostFragment.getChildFragmentManager().getFragments().get(0);
                            newProfileFragment.launchIntent(intent);
                        } else {
                            Fragment navHost = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
                            navHost.startActivityForResult(intent, 100);
                        }
                    }
                } else {
                    if (mNavHostFragment.getChildFragmentManager().getFragments().get(0) == null)
                        return;
                    NewProfileFragment newProfileFragment =
                            (NewProfileFragment) mNavHostFragment.getChildFragmentManager().getFragments().get(0);

                    // On denial, the profile fragment explains why the camera is needed.
                    newProfileFragment.showAlertToUseCamera();
                }
                break;
        }
    }

    private void startSendMicroCreditFragment(FilterContactsResponse messaggio, Boolean fromHistory) {
        Bundle bundle = new Bundle();
        // fromHistory is passed under the ARG_WITHOUT_WALLET key.
        bundle.putBoolean("ARG_WITHOUT_WALLET", fromHistory);
        bundle.putInt("section_number", 1);
        bundle.putSerializable("FRIENDS_LIST", (Serializable) messaggio.getContacts());

        // The second nav item is marked checked and loading is hidden before navigating, so the
        // bar matches the destination.
        bottomNavigationView.getMenu().getItem(1).setChecked(true);
        showLoading(false);
        mNavHostFragment.getNavController().navigate(R.id.sendMicroCreditFragment, bundle);
    }

    private void startSendMicroCreditActivity() {
        Intent sendIntent = new Intent(this, SendMicroCreditActivity.class);
        if (isFromHistory) {
            sendIntent.putExtra("FROM_HISTORY", true);
        }
        // Uses request 14, whose result clears the home page overlay.
        startActivityForResult(sendIntent, FROM_SEND_MICROCREDIT);
    }


    private void setHomeSection() {
        // Navigation failures are reported to Crashlytics instead of being thrown. If navigate
        // throws, the home item is not re-checked.
        try {
            mNavHostFragment.getNavController().navigate(R.id.homePage);
            bottomNavigationView.getMenu().getItem(0).setChecked(true);
        } catch (Exception exception) {
            CrashlyticsManager.INSTANCE.reportException(exception);
        }


    }

    private void setSettingSection() {
        // Only navigates; the bottom navigation selection is left as it is.
        mNavHostFragment.getNavController().navigate(R.id.setting);
    }

    private void setAdditionalService() {
        startActivity(AdditionalServicesActivity.getNavigationIntent(this));
    }

    @Subscribe
    public void onSendProfileImgConsentEvent(SendProfileImgConsentEvent event) {
        setProfileImgConsent();
    }

    private void setProfileImgConsent() {
        // When offline, no request is made. Retry calls this method again, so the check repeats
        // until there is a connection or the user leaves the dialog.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, getString(R.string.no_connection_alert_desc), R.string.retry, () -> {
                setProfileImgConsent();
                return Unit.INSTANCE;
            }, null, null, null, null);
            return;
        }
        // subscribeOn affects the source wherever it sits in the chain, so the request runs on the
        // io scheduler and every callback below runs on the main thread. The loading indicator
        // shows on subscribe and hides on completion or on error.
        disposables.add(SmartVendingClient.INSTANCE.setProfileImgConsent(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .doOnError(throwable -> showLoading(false))
                .subscribe(profileImgResponseModel -> {
                    // The consent time is saved before the event is posted, so whoever handles
                    // OpenProfileImgDialog already sees the new consent.
                    UserDAO.saveProfileImgConsentTime(profileImgResponseModel.getProfileImgConsent());
                    BusManager.getInstance().post(new OpenProfileImgDialog());
                }, throwable -> AlertDialogManager.INSTANCE.showGenericErrorAlert(this)));
    }

    @Subscribe
    public void onOpenCreditNotificationInPending(OpenCreditNotificationInPending event) {
        // The "shown" flag is saved only when the dialog button is pressed. Dismissing the dialog
        // any other way leaves it unset.
        AlertDialogManager.INSTANCE.showCommunicationDialog(this, R.string.credit_notifications_title,
                R.string.credit_notifications_message,
                R.string.credit_notifications_button,
                (dialog, which) -> SharedPreferenceManager.get().save("COMPLETE_CREDIT_NOTIFICATIONS_SHOWN", true));
    }

    @Subscribe
    public void onGoToTermsAndConditionsClicked(GoToTermsAndConditionsEvent event) {
        Intent intent = new Intent(this, PrivacyAndTermsActivity.class);
        intent.putExtra("ABOUT_INFO", true);
        String walletBrand = UserWalletDAO.getCurrentWalletBrand();
        // The brand is passed only when its legal content was already accepted. Otherwise the
        // activity opens without WALLET_BRAND.
        if (walletBrand != null) {
            // try-with-resources closes the default Realm instance once the lookup is done.
            try (Realm realm = Realm.getDefaultInstance()) {
                PrivacyAndTermsRealmEntity privacyAndTerms = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(walletBrand, realm);
                if (privacyAndTerms != null && privacyAndTerms.getLegalContentAccepted()) {
                    intent.putExtra("WALLET_BRAND", walletBrand);
                }
            }
        }
        // Request code 19 identifies this screen's result in onActivityResult.
        startActivityForResult(intent, FROM_MENU_PRIVACY_AND_TERMS);
    }

    @Subscribe
    public void onGoToPrivacyPolicyClicked(GoToPrivacyPolicyEvent event) {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        intent.putExtra("HAVE_TO_ACCEPT", false);
        startActivity(intent);
    }

    @Subscribe
    public void onGoToTutorialEventClicked(GoToTutorialEvent event) {
        if (!OSUtils.hasInternetConnection(this)) {
            AlertDialogManager.INSTANCE.showNewAlertDialog(this, new Alert.FullscreenWithMessage(R.string.notice_dialog_title, getString(R.string.error_no_internet_connection),R.string.generic_close, null, null, null, null), null);
            return;
        }
        Intent intent = new Intent(this, SlideTutorialActivity.class);
        intent.putExtra("SCREEN_TYPE", "APP_TUTORIAL");
        // The app and loyalty tutorials share request code 9. Only the SCREEN_TYPE extra tells
        // them apart.
        startActivityForResult(intent, FROM_TUTORIAL);
    }

    @Subscribe
    public void onGoToLoyaltyTutorialEventClicked(GoToLoyaltyRulesEvent event) {
        if (!OSUtils.hasInternetConnection(this)) {
            AlertDialogManager.INSTANCE.showNewAlertDialog(this, new Alert.FullscreenWithMessage(R.string.notice_dialog_title, getString(R.string.error_no_internet_connection),R.string.generic_close, null, null, null, null), null);
            return;
        }
        Intent intent = new Intent(this, SlideTutorialActivity.class);
        intent.putExtra("SCREEN_TYPE", "LOYALTY_TUTORIAL");
        startActivityForResult(intent, FROM_TUTORIAL);
    }

    @Subscribe
    public void onGoToTake5RulesEventClicked(GoToTake5RulesEvent event) {
        // Touch is re-enabled before the connectivity check, so the offline path also leaves the
        // view touchable.
        ViewUtil.enableDisableTouchInView(this, true);
        if (!OSUtils.hasInternetConnection(this)) {
            AlertDialogManager.INSTANCE.showNewAlertDialog(this, new Alert.FullscreenWithMessage(R.string.notice_dialog_title, getString(R.string.error_no_internet_connection),R.string.generic_close, null, null, null, null), null);
            return;
        }
        Intent intent = new Intent(this, SlideTutorialActivity.class);
        intent.putExtra("SCREEN_TYPE", "TAKE5_TUTORIAL");
        // Unlike the other tutorials, the request code comes from the event, so the sender decides
        // how the result is routed.
        startActivityForResult(intent, event.getRequestCode());
    }

    @Subscribe
    public void onShowCreditProblemActivity(OnShowCreditProblemActivity event) {
        showLoading(true);
        recoveryTransactionManager.makeRecoveryCall(false, this, new RecoveryTransactionManager.RecoveryTransactionCallback() {
            @Override
            public void onRecoverySuccess(Activity context) {
                showLoading(false);
                launchCreditProblemActivity();
            }

            @Override
            public void successWithNoNfcOrTransaction(Activity context) {
                showLoading(false);
                launchCreditProblemActivity();
            }

            @Override
            public void onMoveToHome() {
                showLoading(false);
            }
        });

        showLoading(false);
    }

    private void launchCreditProblemActivity() {
        Intent intent = new Intent(this, ReportCreditProblemActivity.class);
        intent.putExtra("FROM_XPAY_ERROR", false);
        startActivityForResult(intent, 4);
    }

    @Subscribe
    public void onTimeChangeEvent(TimeChangeEvent event) {
        // The tag lookup keeps repeated time-change events from stacking several copies of the
        // same dialog.
        if (getSupportFragmentManager().findFragmentByTag("CHANGE_TIME_ON_CONNECTION") == null) {
            ErrorDialog.newInstance(getString(R.string.change_date_on_connection_message), getString(R.string.notice_dialog_title)).show(getSupportFragmentManager(), "CHANGE_TIME_ON_CONNECTION");
        }
    }

    @Subscribe
    public void onFastDisconnectionEvent(FastDisconnectionEvent event) {
        // The null check has to come first: comparing the boxed type with 6 unboxes it. Type 6
        // gets its own message, but it uses the same fragment tag as fastDisconnectionDialog, so
        // at most one of the two messages is on screen at a time.
        if (event.getVmType() != null && event.getVmType() == 6) {
            if (getSupportFragmentManager().findFragmentByTag("FAST_DISCONNECTION_DIALOG") == null) {
                ErrorDialog.newInstance(getString(R.string.reverse_vm_error_message), getString(R.string.generic_something_went_wrong_error)).show(getSupportFragmentManager(), "FAST_DISCONNECTION_DIALOG");
            }
        } else {
            fastDisconnectionDialog();
        }
    }

    @Subscribe
    public void onXpayDeviceRooted(XpayDeviceRooted event) {
        moveToHomeTab();
    }

    public void fastDisconnectionDialog() {
        if (getSupportFragmentManager().findFragmentByTag("FAST_DISCONNECTION_DIALOG") == null) {
            ErrorDialog.newInstance(getString(R.string.fast_disconnection), getString(R.string.notice_dialog_title)).show(getSupportFragmentManager(), "FAST_DISCONNECTION_DIALOG");
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering comes before super.onDestroy so the HTTP manager stops calling back into
        // this activity before it is torn down.
        HttpManager.getInstance().unregisterHttpManager(this);
        // Pending requests are dropped first, so any request added while stopping the scan is
        // disposed as soon as it is added.
        disposables.dispose();
        stopScan(false, null);
        super.onDestroy();
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.i(TAG, "Login Facebook onSuccess");
        // The id is cached here because setFacebookAccount stores it only after the server call
        // succeeds.
        mFbAccessToken = AccessToken.getCurrentAccessToken().getToken();
        mFbId = AccessToken.getCurrentAccessToken().getUserId();
        // There are three outcomes. With no linked account, the token is sent to the server. With
        // the gift or microcredit flag set, the friend list is fetched. Otherwise nothing else
        // happens.
        if (!UserDAO.getHasFBAccount()) {
            setFacebookAccount(AccessToken.getCurrentAccessToken().getToken());
        } else if (SharedPreferenceManager.get().getBoolean("FB_LOGIN_TO_SEND_MICROCREDIT_OR_CLUB_GIFT", false)) {
            FacebookManager.getInstance().getFriendList(new FacebookManager.FacebookManagerUserFriendsListener() {
                @Override
                public void onFacebookFriendListError(String error) {
                    // Only these two errors clear the cached friends and reload contacts. Any
                    // other error leaves the list and the loader untouched.
                    if ("FB_NOT_CONNECTED".equals(error)
                            || "FB_USER_ERROR".equals(error)) {
                        mFBFriendsList.clear();
                        handleContactsLoader();
                    }
                }

                @Override
                public void onFacebookFriendListSuccess(ArrayList<ContactInfo> list) {
                    Log.d(TAG, "FriendList");

                    Gson gson = new Gson();
                    // The fetched list replaces the previous one and is also saved as JSON, so
                    // contacts can be rebuilt without another fetch.
                    mFBFriendsList = list;
                    ContactsStringDAO.saveContactsFBString(gson.toJson(list));
                    handleContactsLoader();
                }

                @Override
                public void doFacebookLogin() {
                }

                @Override
                public void syncOnlyPhoneNumbers() {
                }
            }, MainPageActivity.this);
        }
    }

    private void setFacebookAccount(String accessToken) {
        disposables.add(SmartVendingClient.INSTANCE.setFacebookAccount(this, accessToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .doOnError(throwable -> showLoading(false))
                .doOnComplete(() -> showLoading(false))
                .subscribe(() -> {
                    UserDAO.updateHasFBAccount(true);
                    // mFbId is only written during login success, so it can still be null here. In
                    // that case the stored id is not changed.
                    if (mFbId != null)
                        UserDAO.updateFBId(mFbId);

                    BusManager.getInstance().post(new OpenFbSyncDialogEvent());
                }, throwable -> {
                    // Only HTTP failures reach the user, passed along with their status code.
                    // Other failures end silently after the loading indicator is hidden.
                    if (throwable instanceof HttpException)
                        showFbConnectionError(((HttpException) throwable).code());
                }));
    }

    @Override
    public void onConfirm() {
        try (Realm realm = Realm.getDefaultInstance()) {
            List<LogRealmEntity> logRealmEntities = LogDAO.getLogEntries(realm);
            List<EventModel> eventModels = EventsLog.INSTANCE.eventModelAdapter(logRealmEntities);
            // The ticket type is fixed to SOLD_OUT and forced open. It uses the address and
            // problem info held in the activity's fields.
            openTicket("SOLD_OUT", mBleAddressToSend, mProblemInfoToSend, eventModels, true);
            // The dialog instance is reused for the whole activity. Checking both isShowing and
            // the tag keeps it from being shown twice while a previous show is still pending in
            // the fragment manager.
            if (!mProgressDialog.isShowing() && getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG) == null)
                mProgressDialog.show(getSupportFragmentManager(), ProgressDialog.TAG);
        }
    }

    private void openTicket(String type, String bleAddress, CreditProblemInfo problemInfo, List<EventModel> eventModels, boolean isForceOpening) {

        disposables.add(SmartVendingClient.INSTANCE.openTicketForCreditProblem(this, bleAddress, type, problemInfo,isForceOpening, eventModels)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    SupportHistoryManager.INSTANCE.updateWalletHasTicketHistory();
                    // The stored log entries are cleared only after the ticket is accepted. On
                    // failure they stay, so a later attempt sends them again.
                    LogDAO.clearTable();
                    if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
                    ErrorDialog.newInstance(getString(R.string.report_success_alert_title),
                            getString(R.string.notice_dialog_title))
                            .show(getSupportFragmentManager(), "OPEN_REFUND_TICKET_RESULT_TAG");

                }, throwable -> {
                    if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
                    if(throwable instanceof HttpException) {
                        HttpException error = (HttpException) throwable;
                        // Only an HTTP 400 whose body text equals TICKET_ALREADY_OPENED gets the
                        // dedicated dialog. Any other HTTP error gets the generic send error.
                        // Errors that are not HttpException only close the progress dialog.
                        if (error.code() == 400 && ErrorCodes.TICKET_ALREADY_OPENED.toString().equals(error.response().errorBody().string())) {
                            if(getSupportFragmentManager().findFragmentByTag(TicketAlredyOpenedDialog.TAG) == null) {
                                new TicketAlredyOpenedDialog().show(getSupportFragmentManager(), TicketAlredyOpenedDialog.TAG);
                            }
                        } else {
                            ErrorDialog.newInstance(getString(R.string.error_ticket_send),
                                    getString(R.string.notice_dialog_title))
                                    .show(getSupportFragmentManager(), "OPEN_REFUND_TICKET_RESULT_TAG");
                        }
                    }
                }));
    }

    @Override
    public void onCancel() {
        Log.d(TAG, "Login Facebook onCancel");
        // A cancelled login only resumes contact loading when it was started for sending
        // microcredit or a club gift. Otherwise the cancel is just logged.
        if (SharedPreferenceManager.get().getBoolean("FB_LOGIN_TO_SEND_MICROCREDIT_OR_CLUB_GIFT", false)) {
            handleContactsLoader();
        }
    }

    @Override
    public void onError(FacebookException error) {
        Log.d(TAG,"Login Facebook onError: "+error.getMessage());
        if (SharedPreferenceManager.get().getBoolean("FB_LOGIN_TO_SEND_MICROCREDIT_OR_CLUB_GIFT", false)) {
            // When the login was for gifts or microcredit, contacts load without the Facebook
            // friends. Otherwise the user sees an offline message or a connection error, both
            // under one tag so only one is shown.
            handleContactsLoader();
        }
        else if(!OSUtils.hasInternetConnection(this)) {
            if(getSupportFragmentManager().findFragmentByTag("SYNC_FB_ERROR_TAG")==null) {
                ErrorDialog.newInstance(getString(R.string.no_internet_connection_for_sync_fb),
                        getString(R.string.notice_dialog_title))
                        .show(getSupportFragmentManager(), "SYNC_FB_ERROR_TAG");
            }
        } else {
            if(getSupportFragmentManager().findFragmentByTag("SYNC_FB_ERROR_TAG")==null) {
                ErrorDialog.newInstance(getString(R.string.connect_error_fb),
                        getString(R.string.notice_dialog_title))
                        .show(getSupportFragmentManager(), "SYNC_FB_ERROR_TAG");
            }
        }
    }

	@Override
	public void onBackPressed() {
		showLoading(false);
		// Back is handled per destination. A destination that is not listed here ignores the back
		// press entirely.
		switch (mNavController.getCurrentDestination().getId()) {
			case R.id.homePage:
				// On the home page the task is sent to the background instead of finishing the
				// activity.
				moveTaskToBack(true);
				break;
			case R.id.profile:
            case R.id.callfriend_send_code_destination :
			case R.id.promoFragment :
			case R.id.newTransactionHistoryFragment :
			case R.id.nfcCard :
			case R.id.add_nfc_card :
			case R.id.setting :
			case R.id.securityFragment:
			case R.id.deleteProfileFragment:
			case R.id.deleteProfileFragmentFromHome:
			case R.id.faqSupport :
			case R.id.allArgumentTutorialPage :
			case R.id.goToTutorial :
			case R.id.freeVendFragment:
				super.onBackPressed();
				loadProfileImage(bottomNavigationView);
				bottomNavigationView.setVisibility(View.VISIBLE);
				// The account badge is visible only when the survey number is present and above
				// zero. Null or zero hides it.
				if (UserWalletDAO.getSurveyNumber() != null &&
						UserWalletDAO.getSurveyNumber() > 0){
					imageAccountView.setVisibility(View.VISIBLE);
				} else{
					imageAccountView.setVisibility(View.GONE);
				}
				break;
			case R.id.accountFragment :
			case R.id.servicesFragment :
			case R.id.sendMicroCreditFragment:
			case R.id.supportFragment :
				loadProfileImage(bottomNavigationView);
				// These top-level tabs return to the home page instead of popping the back stack.
				// Menu item 0 is checked so the bottom bar selection matches.
				mNavHostFragment.getNavController().navigate(R.id.homePage);
				bottomNavigationView.getMenu().getItem(0).setChecked(true);
				break;
			case R.id.ecommerceReportChoice:
			case R.id.ecommerceReportPO:
			case R.id.ecommerceReportPurchase:
			case R.id.editPhoneNumberFragment:
			case R.id.promoDetailsFragment:
			case R.id.faqQuestion:
				super.onBackPressed();
				break;
			case R.id.notificationsFragment:
				// Back is honoured here only while the notifications fragment has backEnabled set;
				// otherwise the press does nothing. This assumes the nav host holds at least one
				// child fragment.
				Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
				if(fragment instanceof NotificationsFragment &&
						((NotificationsFragment) fragment).backEnabled){
					super.onBackPressed();
					loadProfileImage(bottomNavigationView);
					bottomNavigationView.setVisibility(View.VISIBLE);
					if (UserWalletDAO.getSurveyNumber() != null &&
							UserWalletDAO.getSurveyNumber() > 0){
						imageAccountView.setVisibility(View.VISIBLE);
					} else{
						imageAccountView.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.reports:
				super.onBackPressed();
				// The fragment is read after the pop, so the check applies to the screen being
				// returned to.
				Fragment fragment1 = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
				if(fragment1 instanceof ConnectToVmTutorialFragment){
					bottomNavigationView.setVisibility(View.GONE);
					imageAccountView.setVisibility(View.GONE);
				} else {
					bottomNavigationView.setVisibility(View.VISIBLE);
					loadProfileImage(bottomNavigationView);
					if (UserWalletDAO.getSurveyNumber() != null &&
							UserWalletDAO.getSurveyNumber() > 0) {
						imageAccountView.setVisibility(View.VISIBLE);
					} else {
						imageAccountView.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.connectionTutorial:
			case R.id.fridgeTutorial:
			case R.id.promoTutorial:
			case R.id.mealVouchersTutorial:
			case R.id.ecommerceTutorial:
			case R.id.pagoPaTutorial:
			case R.id.onlineRechargeTutorial:
			case R.id.giftCardTutorial:
			case R.id.callFriendTutorial:
			case R.id.LoyaltyTutorial:
				Fragment fragmentInActivity = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
				// Both branches pop. They differ only in whether the bottom bar and badge are
				// shown for the screen underneath.
				if(fragmentInActivity instanceof FaqSupportFragment ||
						fragmentInActivity instanceof AllArgumentTutorialFragment) {
					bottomNavigationView.setVisibility(View.GONE);
					imageAccountView.setVisibility(View.GONE);
					super.onBackPressed();
				} else {
					bottomNavigationView.setVisibility(View.VISIBLE);
					if (UserWalletDAO.getSurveyNumber() != null &&
							UserWalletDAO.getSurveyNumber() > 0) {
						imageAccountView.setVisibility(View.VISIBLE);
					} else {
						imageAccountView.setVisibility(View.GONE);
					}
					super.onBackPressed();
				}
				break;
		}
	}

	public void showBottomBarAfterNotifications() {
		showLoading(false);
		Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
		if(fragment instanceof NotificationsFragment &&
				((NotificationsFragment) fragment).backEnabled){
			loadProfileImage(bottomNavigationView);
			bottomNavigationView.setVisibility(View.VISIBLE);
			if (UserWalletDAO.getSurveyNumber() != null &&
					UserWalletDAO.getSurveyNumber() > 0){
				imageAccountView.setVisibility(View.VISIBLE);
			} else{
				imageAccountView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onOk(FbSyncCheckDialog dialog) {
		if(OSUtils.hasInternetConnection(this)) {
			try {
				// The sync proceeds only when the current Facebook session belongs to the stored
				// Facebook user; otherwise a session error is shown.
				if (AccessToken.getCurrentAccessToken() != null &&
						AccessToken.getCurrentAccessToken().getUserId().equals(UserDAO.getFBId())) {
					FacebookManager.getInstance().getProfileInfo((object, response) -> {
						try (Realm realm = Realm.getDefaultInstance()) {
							UserRealmEntity userRealmEntity = UserDAO.getUser(realm);

							UserProfile profile = FacebookManager.getInstance().syncProfileInfoOnDB(object, userRealmEntity, mFbId, mFbAccessToken);

							type = UpdateType.FOR_SYNC;

							updateProfile(profile, type);
						} catch (UserNotFoundException e) {
							e.printStackTrace();
						}
					});

				} else
					showErrorCheckFacebookSession();
			} catch (Exception e) {
				e.printStackTrace();
				HttpManager.getInstance().doRequest().doLogoutWithToast(R.string.refresh_expired);
			}
		} else {
			// Listeners are told the update finished even without a connection, the same as on
			// cancel.
			BusManager.getInstance().post(new UpdateProfileInfoSuccess());
			showNoInternetErrorDialog();
		}

	}

	/**
	 * Forwards the dialog's purchase details unchanged to bus listeners.
	 */
	@Override
	public void onOneClickPositiveButton( String otcId, String purchaseType, String currency_code, int amount,
										  String credit, boolean isBestCredit, String stock_description) {
		BusManager.getInstance().post(new OneClickPayPalConfirmEvent(otcId, purchaseType, currency_code, amount,
				credit, isBestCredit, stock_description));
	}

	@Override
	public void onOneClickNegativeButton() {
		BusManager.getInstance().post(new OneClickPayPalCancelEvent());
	}

	/**
	 * The type parameter shadows the field of the same name and decides how success and failure
	 * are handled.
	 */
	private void updateProfile(UserProfile profile, MainPageActivity.UpdateType type){
		this.disposables.add(SmartVendingClient.INSTANCE
				.updateProfileForEditing(this, UpdateProfileUtil.INSTANCE.generateProfileFromUser(profile), UserDAO.getOAuthTokens().get("accessToken"))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.doOnSubscribe(d->{
					showLoading(true);
				})
				.doOnTerminate(()->{
					showLoading(false);
				})
				.doOnError(e -> {
					showLoading(false);
				})
				.subscribe(s -> {
					switch (type){
						case FOR_SYNC:
							// Header pictures are refreshed only once the header views exist.
							if (mHeaderProfilePicture != null) {
								getProfilePicture(mHeaderProfilePicture,mHeaderBackgroundProfilePicture);
							}
							updateNavigationViewUI();
							BusManager.getInstance().post(new UpdateProfileInfoSuccess());
							break;
						// The stored microcredit setting is updated only after the server accepts
						// the change. The spinner is removed directly only when the settings
						// screen is current, and the cast assumes the first child fragment is then
						// a SettingsFragment.
						case FOR_GIFT:
							UserDAO.updateMicroCreditFunctionality(mLastGiftSettedState);
							Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
							if (R.id.setting == mNavController.getCurrentDestination().getId()){
								((SettingsFragment)fragment).removeLoadingSpinner();
							}
						// FOR_GIFT falls through to here and needs no further work.
						case FOR_SOCIAL:

							break;
					}
				}, e->{
					// Any failure on a sync is shown as a connectivity error. Gift and social
					// updates only ask listeners to drop their spinner.
					switch (type){
						case FOR_SYNC:
							showNoInternetErrorDialog();
							break;
						case FOR_GIFT:
						case FOR_SOCIAL:
							BusManager.getInstance().post(new RemoveLoadingSpinnerEvent());
							break;
					}
				}));
	}

	@Override
	public void onCancel(FbSyncCheckDialog dialog) {
		BusManager.getInstance().post(new UpdateProfileInfoSuccess());
	}

	@Override
	public void onDeleteProfileOk(DeleteProfileImgDialog dialog) {
		BusManager.getInstance().post(new DeleteProfileImgEvent());
	}

    private void showGenericErrorDialog(){
        Alert generalErrorDialog = new Alert.Simple(
                R.string.generic_something_went_wrong_error,
                R.string.generic_temporary_error_retry,
                R.string.generic_close,
                null,
                null,
                null
        );
        AlertDialogManager.INSTANCE.showNewAlertDialog(this, generalErrorDialog, null);
    }

	private void showTransCorrectlySentDialog(){
		// The tag lookup keeps a second copy of the dialog from stacking while one is already
		// showing.
		if(getSupportFragmentManager().findFragmentByTag("CORRECTLY_SENT_TAG") == null){
			ErrorDialog errorDialog = ErrorDialog.newInstance(getString(R.string.transaction_correctly_sent_message), getString(R.string.transaction_correctly_sent_title));
			errorDialog.show(getSupportFragmentManager(), "CORRECTLY_SENT_TAG");
		}
	}

	private void sendStartUpStats () {
		// The end time must be set before the amount is read. Non-positive durations are not
		// logged.
		StartUpStats.INSTANCE.setEndStartUpTime();
		Long startUpTimeMillis = StartUpStats.INSTANCE.getStartUpTimeAmount();
		if (startUpTimeMillis > 0) {
			EventsLog.INSTANCE.logEvent(LoggableEvents.Events.START_UP_TIME_IN_MILLIS, new  StartUpTimeData(startUpTimeMillis));
		}
	}

	public void checkRecoveryTransactionsAndProceed(Integer userId, String oAuth) {
		RecoveryTransactionManager recoveryTransactionManager = new RecoveryTransactionManager();
		try (Realm realm = Realm.getDefaultInstance()) {
			var recoveryTransactionArray = recoveryTransactionManager.getTransactionArray(userId, realm);
			disposables.add(SmartVendingClient.INSTANCE
					.sendRecoveryTransactionsPostLogin(
							this,
							userId.toString(),
							oAuth,
							recoveryTransactionArray)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.doOnSubscribe(d -> {
						// The Realm is closed as soon as the request subscribes, so the
						// transaction array has to be read from it before this point. The
						// try-with-resources block closes the same instance again on exit.
						realm.close();
						showLoading(true);
						EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_START, new RecoverySuccessData(recoveryTransactionArray));
					})
					.doOnTerminate(() -> {
						showLoading(false);
					})
					.doOnError(e -> {
						EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(recoveryTransactionArray, e.getMessage()));
						showLoading(false);
						if (e instanceof HttpException){
							int code = ((HttpException)e).code();
							// A 503 gets its own full-screen dialog and returns early. Any other
							// HTTP status falls through and only the spinner is hidden.
							if (code == 503) {
								AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
										this,
										R.string.server_generic_error_title,
										getString(R.string.server_generic_error_on_token_login),
										R.string.generic_close,
										() -> Unit.INSTANCE,
										null,
										null,
										"1013",
										null
								);
								return;
							}
							// This check sits inside the HttpException branch, and its result in
							// code is not read after this point. Any non-503 error is only logged
							// and has the spinner hidden.
							if (e instanceof CompositeException && !((CompositeException) e).getExceptions().isEmpty() && ((CompositeException) e).getExceptions().get(0) instanceof HttpException) {
								code = ((HttpException) ((CompositeException) e).getExceptions().get(0)).code();
							}
						}
					})
					.subscribe(response -> {
						showLoading(true);
						// Recovered transactions are saved only after the server accepts them.
						recoveryTransactionManager.saveTransaction();
						List<UserWallet> userWallets = response.getUserWallets();
						RecoveryManager.INSTANCE.updateWalletAfterAutoAcceptAutologin(userWallets);
						// The last wallet in the response decides the current wallet. It is
						// switched only when that entry and its brand are non-null and the brand
						// differs from the stored one. A null or empty list leaves the current
						// wallet unchanged.
						if (userWallets != null && !userWallets.isEmpty() &&
                                userWallets.get(userWallets.size() - 1) != null &&
                                userWallets.get(userWallets.size() - 1).getWalletBrand() != null &&
								!userWallets.get(userWallets.size() - 1).getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand())) {
							MultiWalletManager.saveCurrentWalletWithUserId(userWallets.get(userWallets.size() - 1).getWalletBrand(), UserDAO.getUserId(), false, SwitchWalletType.USER_CHANGE_WALLET, null, false);
						}
						EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_SUCCESS, new RecoverySuccessData(recoveryTransactionArray));
						onRefreshWalletInfoAfterAutologin();
						showLoading(false);
					}, e -> {
						EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(recoveryTransactionArray, e.getMessage()));
					})
			);
		}
	}

	public void onRefreshWalletInfoAfterAutologin() {
		// The refresh runs only for a logged-in user while the nav host is attached. Each step
		// rechecks isAdded, so if the home fragment is detached partway, the remaining updates are
		// skipped.
		if (UserDAO.isUserLoggedIn() && mNavHostFragment.isAdded()){
			Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
			if (fragment instanceof HomePageFragment){
				if (fragment.isAdded())
					((HomePageFragment)fragment).setCreditAmount();
				if (fragment.isAdded())
					((HomePageFragment)fragment).setHandleGiftCounter();
				if (fragment.isAdded())
					((HomePageFragment)fragment).refreshImageAndServices();
			}
		}
	}

    private void performAutoLogin(NfcManager nfcStartUp, UserRealmEntity lastLoggedUser){
        // Loading is shown on subscribe and hidden on termination or error. The subscription is
        // kept in disposables.
        var disposable = SmartVendingClient.INSTANCE.loginWithCredentials(
                        SmartVendingApplication.appContext,
                        lastLoggedUser.getMobile(),
                        lastLoggedUser.getPinCode(),
                        nfcStartUp.getNfcStatus() != 0,
                        false,
                        true,
                        lastLoggedUser.getIsoCode()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(res -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .doOnError((e) -> showLoading(false))
                .subscribe((successResponse) -> {
                            // Loading is switched on again while the success handling runs. Every
                            // path ends by switching it off.
                            showLoading(true);
                            handleAutomaticLoginSuccessResponse(successResponse);
                            checkRecoveryTransactionsAndProceed(successResponse.getUserProfile().getUserId(),
                                    successResponse.getAccessToken());
                            hasAutologinBeenPerformed = true;
                            // Everything below needs the nav host to be attached, including the
                            // startup stats and the NFC follow-up.
                            if (mNavHostFragment.isAdded()) {
                                // This assumes the nav host has at least one child fragment,
                                // because get(0) throws on an empty list. Home-only refreshes run
                                // only when that first fragment is HomePageFragment.
                                Fragment appFragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
                                if (appFragment instanceof HomePageFragment) {
                                    HomePageFragment homePageFragment = (HomePageFragment) appFragment;
                                    homePageFragment.refreshNotificationDot();
                                    homePageFragment.getPromoPreview();
                                    showLoading(false);
                                }
                                sendStartUpStats();
                                // After an NFC tap the connection flow resumes only after login
                                // succeeds, and only if the tap supplied a BLE address.
                                if(autoLoginType == AutoLoginType.AFTER_TAP_NFC) {
                                    if(mBleAddressFromNfc != null)
                                        checkPermissionForScanAndProceed(mBleAddressFromNfc, mIntentFromNfc);
                                }
                                showLoading(false);
                            }
                            showLoading(false);
                        },
                        (error) -> handleAutoLoginException(error));
        // Tracked so that disposing the activity's subscriptions also stops this login.
        disposables.add(disposable);
    }

    // Same flow as performAutoLogin, but it authenticates with the stored Facebook token and does
    // not check whether the nav host is attached.
    private void performAutoLoginWithFacebook(NfcManager nfcStartUp, UserRealmEntity lastLoggedUser){
        var disposable = SmartVendingClient.INSTANCE.loginWithFacebook(
                        this,
                        lastLoggedUser.getFbAccessToken(),
                        nfcStartUp.getNfcStatus() != 0,
                        true,
                        false
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(res -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .doOnError((e) -> showLoading(false))
                .subscribe((successResponse) -> {
                            showLoading(true);
                            handleAutomaticLoginSuccessResponse(successResponse);
                            checkRecoveryTransactionsAndProceed(successResponse.getUserProfile().getUserId(),
                                    successResponse.getAccessToken());
                            hasAutologinBeenPerformed = true;
                            Fragment appFragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);
                            if (appFragment instanceof HomePageFragment) {
                                HomePageFragment homePageFragment = (HomePageFragment) appFragment;
                                homePageFragment.refreshNotificationDot();
                                homePageFragment.getPromoPreview();
                                showLoading(false);
                            }
                            sendStartUpStats();
                            if(autoLoginType == AutoLoginType.AFTER_TAP_NFC) {
                                if(mBleAddressFromNfc != null)
                                    checkPermissionForScanAndProceed(mBleAddressFromNfc, mIntentFromNfc);
                            }
                            showLoading(false);
                        },
                        (error) -> handleAutoLoginException(error));
        disposables.add(disposable);
    }



    // AUTOMATIC LOGIN ERROR HANDLER
    public void handleAutoLoginException(Throwable error) throws IOException {
        if (error instanceof HttpException) {
            HttpException errorHttp = ((HttpException) error);
            String errorBodyString;

            // A 401 is handled only when its body parses into an ErrorResponse with a description.
            // The codes are tested in this order: user not found, misaligned credit, forced
            // logout, and only then session expiry. A 401 that matches none of these, with a
            // session that has not expired, does nothing.
            if (errorHttp.code() == 401) {
                if(errorHttp.response() == null || errorHttp.response().errorBody() == null) {
                    return;
                }
                // string() consumes the error body, so it is read once and kept here. It can throw
                // IOException, which is why this method declares it.
                errorBodyString = errorHttp.response().errorBody().string();
                ErrorResponse errorResponse = new Gson().fromJson(errorBodyString, ErrorResponse.class);
                // Gson yields null for an empty body, so both the object and its description must
                // be checked before comparing codes.
                if(errorResponse == null || errorResponse.getError_description() == null){
                    return;
                }
                if(errorResponse.getError_description().equals(ErrorCodes.USER_NOT_FOUND.toString())){
                    HttpManager.getInstance().doRequest().doLogoutWithToast(R.string.user_not_found_code_error);
                    return;
                } else if(errorResponse.getError_description().equals(ErrorCodes.MISALIGNED_CREDIT.toString())){
                    Toast.makeText(getApplicationContext() ,
                            R.string.disalignement_credit_message, Toast.LENGTH_LONG).show();
                    HttpManager.getInstance().doRequest().doLogout(false);
                    return;
                } else if(errorResponse.getError_description().equals(ErrorCodes.FORCE_LOGOUT.toString())){
                    Toast.makeText(getApplicationContext() ,
                            R.string.refresh_expired, Toast.LENGTH_LONG).show();
                    HttpManager.getInstance().doRequest().doLogout(false);
                    return;
                } else if(OSUtils.checkTimeExpired(UserDAO.getExpiresIn(), this)){
                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.EXPIRED_SESSION, new ExpiredSessionData());
                    HttpManager.getInstance().doRequest().doLogout(false);
                    return;
                }
            } else if(errorHttp.code() == 507) {
                try(Realm realm = Realm.getDefaultInstance()) {
                    UserRealmEntity user = RealmManager.INSTANCE.getLastLoggedUser(realm);
                    realm.executeTransaction( newRealm -> {
                        user.setLoggedIn(true);
                        newRealm.copyToRealmOrUpdate(user);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Subscribe
    public void onHttpLoginResponseError(LoginRequestFailed loginErrored) {
        // The flag defaults to true when absent. Any login failure clears it.
        if (SharedPreferenceManager.get().getBoolean("FIRST_PROMO_DOWNLOAD", true))
            SharedPreferenceManager.get().save("FIRST_PROMO_DOWNLOAD", false);

        // The checks run in this order: user not found, session expiry, misaligned credit, forced
        // logout. The first match wins, and an error that matches none causes no action.
        if (checkUserNotFoundOnAutoLogin(loginErrored)) {
            HttpManager.getInstance().doRequest().doLogoutWithToast(R.string.user_not_found_code_error);
        } else if(OSUtils.checkTimeExpired(UserDAO.getExpiresIn(), this)){ // session expired
            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.EXPIRED_SESSION, new ExpiredSessionData());
            HttpManager.getInstance().doRequest().doLogout(false);
        } else if(isMisalignedCredit(loginErrored)) {
            Toast.makeText(getApplicationContext() ,
                    R.string.disalignement_credit_message, Toast.LENGTH_LONG).show();
            HttpManager.getInstance().doRequest().doLogout(false);
        } else if(isForceLogout(loginErrored)) {
            Toast.makeText(getApplicationContext() ,
                    R.string.refresh_expired, Toast.LENGTH_LONG).show();
            HttpManager.getInstance().doRequest().doLogout(false);
        }
    }

    @Subscribe
    /**
     * Checks the location permissions and the Bluetooth state before opening the connection screen.
     */
    public void onClickSearchVMEvent(MainPageActivity.OnSearchVMEvent onSearchVMEvent) {
        String[] permissionListRequest = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        hasMultiplePermission = hasMultiplePermission();
        isBleOn = checkBluetoothStatus();
        // Permissions are checked before Bluetooth. When both are missing, only permissions are
        // requested, and enabling Bluetooth is asked on a later tap.
        if (hasMultiplePermission && isBleOn) {
            // The first argument is true when location mode is 0, airplane mode is on, or there is
            // no internet connection.
            if (SettingsHelper.getLocationMode(this) == 0 || isAeroModeOn() || !OSUtils.hasInternetConnection(this))
                goToConnectionActivity(true, false);
            else
                goToConnectionActivity(false, false);
        } else if (!hasMultiplePermission) {
            locationPermissionRequest.launch(permissionListRequest);
        } else if (!isBleOn) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            bleLaucherRequest.launch(intent);
        }
    }

    boolean isAeroModeOn() {
        // Any non-zero value counts as on. A missing setting reads as 0, meaning off.
        return Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Subscribe
    /*
     * Refreshes the local credit shown in the UI after the last transaction
     */
    public void onRefreshTransactionUI(RefreshUILastTransaction refreshUILastTransaction) {
        refreshUILocalCredit();
    }

    @Subscribe
    public void onShowFirstConnectionEvent(ShowFirstConnectionEvent event) {
        FirstConnectionDialog firstConnectionDialog = FirstConnectionDialog.newInstance(getString(R.string.show_first_connection_dialog),
                getString(R.string.notice_dialog_title), true);
        // Dialogs are not shown here. They are queued, and the queue notifies this activity
        // through OnFirstEventQueueListener.
        mFirstEventsDialogsQueue.add(firstConnectionDialog);
    }

    @Subscribe
    /*
     * Dialog that display after the first purchase
     */
    public void onShowFirstPurchaseEvent(FirstVMPurchase event) {
        AfterPurchaseDialog firstPurchaseDialog = new AfterPurchaseDialog();
        firstPurchaseDialog.setSoundAndRing(true);
        mFirstEventsDialogsQueue.add(firstPurchaseDialog);
    }

    @Subscribe
    public void onPrivacyTermsChangeEvent(ReceiverManager.PrivacyTermsChangeEvent event){
        // Acts only when the legal terms are not accepted. The receiver's stored status is cleared
        // before the terms screen is shown.
        if(!event.isLegalAccepted){
            if(mReceiveManager != null)
                mReceiveManager.cleanStatusPrivacyTermsChanged();
            showPrivacyAndTermsConditions();
        }
    }

    @Subscribe
    public void onShowSelectVMForReportActivity(OnShowSelectVMForReportActivity showSelectVMForReportActivity) {
        Intent reportIntent = new Intent(this, ReportSelectVMActivity.class);
        if (showSelectVMForReportActivity.fromEnableBluetooth)
            reportIntent.putExtra("EXTRA_FROM_ENABLE_BLUETOOTH", true);
        // The extra name comes from the event itself and is always set to true.
        reportIntent.putExtra(showSelectVMForReportActivity.extra, true);
        reportIntent.putExtra("EXTRA_IS_BLUETOOTH_ENABLED", showSelectVMForReportActivity.isBluetoothEnabled);
        // Both report screens use request code 4, so a result with that code does not tell which
        // of them was opened.
        startActivityForResult(reportIntent, 4);
    }

    @Subscribe
    public void onShowReportFaultActivityEvent(OpenReportFaultActivityEvent openReportFaultActivityEvent) {
        startActivityForResult(new Intent(this, ReportFaultActivity.class), 4);
    }

    /*
    Notifications
     */
    @Subscribe
    /*
     * Get notification when send the pull to refresh event
     */
    public void onPullToRefreshNotificationEvent(PullToRefreshNotificationEvent getNewNotificationEvent) {
        getNotificationsEvent();
    }

    /*
     * Downloads the notifications older than the given start id
     */
    @Subscribe
    public void onGetOlderNotifications(NotificationsFragment.GetOlderNotifications getOlderNotifications) {
        if (getOlderNotifications != null) {
            if (getOlderNotifications.startId != null) {
                // Stored before the request so the error path can report which page failed.
                // Integer.parseInt throws NumberFormatException on a non-numeric id.
                mOlderStartId = getOlderNotifications.startId;
                // Asks for 10 notifications in the UP direction, starting from the given id.
                getNotifications(Integer.parseInt(getOlderNotifications.startId), 10, TypeListNotificationDirection.UP);
            }
        }
    }

    private void getNotifications(Integer startId, int limit, TypeListNotificationDirection direction) {
        var disposable = SmartVendingClient.INSTANCE.getNotifications(this, startId, limit, direction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((res) -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .subscribe((notificationsResponse) -> {
                    // Saved locally before the event is posted, so subscribers reading the DAO
                    // already see the new entries.
                    NotificationsDAO.saveListNotificationEntry(notificationsResponse.getNotifications());
                    BusManager.getInstance().post(new AddOlderNotificationsEvent(notificationsResponse));
                }, (error) -> {
                    // On failure subscribers get the start id as an offline event. This reads the
                    // field, so it holds the most recently requested id.
                    BusManager.getInstance().post(new AddOlderOfflineNotificationsEvent(mOlderStartId));
                });
        disposables.add(disposable);
    }

    @Subscribe
    public void onUpdateViewNotificationStatus(NotificationsFragment.UpdateViewNotificationStatus updateViewNotificationStatus) {
        // Kept in a field so the success handler of updateNotificationsState can mark these ids as
        // viewed locally.
        mIdNewNotificationsArray = updateViewNotificationStatus.idNotificationsArray;
        updateNotificationsState("VIEW",
                updateViewNotificationStatus.idNotificationsArray);
    }

    @Subscribe
    public void onUpdateReadNotificationStatus(NotificationsFragment.UpdateReadNotificationStatus updateReadNotificationStatus) {
        // Kept in a field so the success handler of updateNotificationsState can mark these ids as
        // read locally.
        mIdReadNotSendNotificationsArray = updateReadNotificationStatus.idReadedNotSendNotificationsArray;
        updateNotificationsState("READ",
                updateReadNotificationStatus.idReadedNotSendNotificationsArray);
    }

    // On success the fields are used, not the idNotificationsArray argument. If a newer event
    // replaced a field before this response arrives, the newer ids are the ones marked locally.
    private void updateNotificationsState(String notificationState, int[] idNotificationsArray) {
        var disposable = SmartVendingClient.INSTANCE
                .updateNotificationStatus(this, notificationState, idNotificationsArray)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((updateNotificationsStateResponse) -> {
                    switch(notificationState) {
                        case "READ":
                            if (mIdReadNotSendNotificationsArray != null)
                                NotificationsDAO.updateReadNotificationsStatus(mIdReadNotSendNotificationsArray);
                            break;

                        case "VIEW":
                            if(mIdNewNotificationsArray != null)
                                NotificationsDAO.updateViewNotificationsStatus(mIdNewNotificationsArray);
                            // Only the VIEW update asks for the new-notifications counter to be
                            // refreshed.
                            BusManager.getInstance().post(new RefreshNewNotificationsCounter());
                            break;
                    }
                },(error) -> { });
        disposables.add(disposable);
    }


    @Subscribe
    public void onNewNotification(NewNotificationEvent newNotificationEvent) {
        // Nothing happens when the launching intent has no extras. With extras, it navigates
        // unless NOTIFICATION_TYPE is EMAIL_CONFIRMED.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("NOTIFICATION_TYPE")) {
                String notificationType = getIntent().getExtras().getString("NOTIFICATION_TYPE");
                if (!notificationType.equals("EMAIL_CONFIRMED")) {
                    moveToNotificationsWithNavController();
                }
            } else {
                moveToNotificationsWithNavController();
            }
        }
    }

    @Subscribe
    public void onNewPromoEvent(NewPromoEvent newNotificationEvent) {
        moveToHomeTab();
    }

    @Subscribe
    public void onRefreshPromoEvent(RefreshPromoEvent refreshPromoEvent) {
        // Switches the current wallet to the promo's brand for the logged user and records the
        // switch as a promo push notification.
        MultiWalletManager.saveCurrentWalletWithUserId(
                refreshPromoEvent.brand,
                UserDAO.getLoggedUserId(),
                false,
                SwitchWalletType.PROMO_PUSH_NOTIFICATION,
                this,
                true
        );
    }

    @Subscribe
    public void onTransHistActionMenuYetClosed(TransactionsHistoryFragment.TransHistActionMenuYetClosed transHistActionMenuYetClosed) {
        setHomeSection();
    }


    /**
     * Opens the micro-credit flow. Without internet only an error dialog is shown. Without a
     * current wallet the send fragment opens at once with an empty contact response.
     */
    @Subscribe
    public void onOpenSendMicroCreditActivityEvent(OpenSendMicroCreditActivityEvent event) {

        final String walletBrand = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId());

        if (OSUtils.hasInternetConnection(MainPageActivity.this)) {

            try (Realm db = Realm.getDefaultInstance()) {

                final WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(db);
                PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(walletBrand, db);
                if (currentWallet == null) {
                    startSendMicroCreditFragment(new FilterContactsResponse(), true);
                } else {

                    // Bus events go through a main-looper Handler so they are posted from the main
                    // thread whatever thread delivered this event.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(true)));

                    SharedPreferenceManager.get().save("FB_LOGIN_TO_SEND_MICROCREDIT_OR_CLUB_GIFT", false);
                    // This dialog is not shown here. It is handed to the permission manager, which
                    // uses it with request code 6 when asking for READ_CONTACTS.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Runtime_Dialogs).setCancelable(true);
                    builder.setTitle(R.string.disclaimer_contacts_title);
                    builder.setMessage(WidgetUtil.setFontRomanOnString(R.string.disclaimer_contacts, MainPageActivity.this));
                    builder.setNegativeButton(R.string.not_now_button, (dialog, which) -> dialog.dismiss());
                    builder.setPositiveButton(getString(R.string.continue_btn), (dialog, which) -> {
                        dialog.dismiss();
                        handler.post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(false)));
                    });
                    // Any dismissal, whichever button closed the dialog, hides the loading
                    // indicator.
                    builder.setOnDismissListener(dialogInterface -> {
                        dialogInterface.dismiss();
                        showLoading(false);
                    });


                    //permesso da chiedere sui contatti
                    if (RuntimePermissionManager.requestPermissions(Manifest.permission.READ_CONTACTS, this, 6, builder)) {

                        ContactsStringRealmEntity contactsString = ContactsStringDAO.getContactsStringByUserId(db, UserDAO.getLoggedUserId());
                        String jsonString = (contactsString != null) ? contactsString.getJsonContacs() : "";

                        // A missing or empty cached contacts JSON for the logged user triggers a
                        // fresh load through the loader. Otherwise the cached copy is filtered
                        // again with "RELOAD".
                        if (jsonString == null || jsonString.isEmpty()) {
                            handleContactsLoader();
                        } else {
                            filterContactsForMicroCreditTransfer(null, "RELOAD");
                        }
                    }
                }

            }

        } else {
            showNoInternetErrorDialog();
        }
    }


    @Subscribe
    public void onOpenDiscountsAndPromoActivityEvent(OpenDiscountsAndPromoActivityEvent event) {
        Intent intent = new Intent(this, DiscountsAndPromoActivity.class);
        startActivity(intent);
    }

    @Subscribe
    public void onShowStartConnectionError(ShowStartConnectionError e) {

        // The tag lookup keeps repeated events from stacking several copies of the same error
        // dialog.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("START_VM_CONNECTION");
        if (fragment == null) {
            ErrorDialog.newInstance(getString(R.string.onboarding_no_internet_connection), getString(R.string.notice_dialog_title)).show(getSupportFragmentManager(), "START_VM_CONNECTION");
        }
    }

    private void moveToNotificationsTabFromLoyalty() {
        mNavHostFragment.getNavController().navigate(R.id.notificationsFragment);
    }

    private void moveToNotificationsWithNavController() {
        mNavHostFragment.getNavController().navigate(R.id.notificationsFragment);
    }

    /**
     * type must not be null. BEGIN_SURVEY never opens the detail activity. It switches to the
     * notifications tab only when the home page is the current destination, and does nothing
     * anywhere else.
     */
    private void moveToNotificationsDetail(String id, String type) {

        if (!type.equalsIgnoreCase("BEGIN_SURVEY")) {
            Intent intent = new Intent(this, NewNotificationDetailActivity.class);
            intent.putExtra("NOTIFICATION_ID", id);
            intent.putExtra("NOTIFICATION_TYPE", type);
            startActivity(intent);
        } else {
            if (R.id.homePage == mNavController.getCurrentDestination().getId()) {
                mNavHostFragment.getNavController().navigate(R.id.notificationsFragment);
            }
        }
    }


    public void moveToHomeTabFromActivity() {

        setHomeSection();
    }


    /**
     * Sends every stored log entry. With an empty list nothing is sent or deleted. On logout the
     * table is cleared right after the send is started, without waiting for its result.
     */
    private void sendEventLog(boolean onLogout) {

        List<EventModel> eventModels;
        List<LogRealmEntity> entities;

        try (Realm db = Realm.getDefaultInstance()) {

            entities = LogDAO.getLogEntries(db);

            eventModels = EventsLog.INSTANCE.eventModelAdapter(entities);

            if (!eventModels.isEmpty()) {
                sendLogEvent(eventModels);

                if (onLogout)
                    deleteLogTable();
            }
        }
    }

    /**
     * Chiamata per l'invio delle chiamate di log
     */
    private void sendLogEvent(List<EventModel> eventModels) {

        NfcManager nfcManager = new NfcManager(this);

        // On success the whole log table is deleted; on failure only the last 100 entries are
        // kept, so the table stays bounded while sending keeps failing. The NFC flag is true for
        // any status other than 0.
        disposables.add(SmartVendingClient.INSTANCE
                .sendLogEvents(this, eventModels, nfcManager.getNfcStatus() != 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::deleteLogTable,
                        error -> LogDAO.retainLast100Logs()));

    }

    /**
     * One-shot auto-login. It runs only when a user, a current wallet and the doAutomaticLogin
     * flag are all present. If the flag is set but the user or wallet is missing, neither branch
     * runs and the flag stays set.
     */
    private void doAutomaticLogin() {

        NfcManager nfcManager = new NfcManager(this);

        try (Realm db = Realm.getDefaultInstance()) {

            UserRealmEntity userEntity = null;
            try {

                userEntity = UserDAO.getUser(db);

            } catch (UserNotFoundException e) {
                e.printStackTrace();
            }

            WalletRealmEntity mWalletCurrentEntity = UserWalletDAO.getCurrentWallet(db);

            if (userEntity != null && doAutomaticLogin && mWalletCurrentEntity != null) {
                // The flag is cleared before any work, so later calls skip this branch and go to
                // the terms check instead.
                doAutomaticLogin = false;
                if (OSUtils.hasInternetConnection(getApplicationContext())) {

                    //log evento per l'app che riparte
                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.APP_INIT, new AppInitData(true, false,
                                    mWalletCurrentEntity != null ? mWalletCurrentEntity.getWalletCredit().floatValue() : null, mWalletCurrentEntity != null ? mWalletCurrentEntity.getWalletBrand() : null,
                                    SmartVendingApplication.Companion.getStartCheckEnv()));

                    //controllo la non invio del microcredito
                    UserDAO.getDeltaCreditNotSent();

                    // The Facebook path needs both the "fb" marker and a non-empty Facebook access token.
                    // Any other user takes the credential path.
                    if ("fb".equalsIgnoreCase(userEntity.getFbPinCode()) && userEntity.getFbAccessToken() != null && !userEntity.getFbAccessToken().isEmpty()) {
                        performAutoLoginWithFacebook(nfcManager, userEntity);
                    } else {
                        showLoading(true);
                        performAutoLogin(nfcManager, userEntity);
                        showLoading(false);
                    }

                } else {

                    // The second AppInitData flag is true here and false in the online branch,
                    // marking an offline start.
                    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.APP_INIT, new AppInitData(true, true,
                                    mWalletCurrentEntity != null ? mWalletCurrentEntity.getWalletCredit().floatValue() : null, mWalletCurrentEntity != null ? mWalletCurrentEntity.getWalletBrand() : null,
                                    SmartVendingApplication.Companion.getStartCheckEnv()));

                    // Offline with an expired session: log it and log out. Otherwise register the
                    // broadcast receivers.
                    if (OSUtils.checkTimeExpired(UserDAO.getExpiresIn(), MainPageActivity.this)) {

                        //log evento per la sessione scaduta
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.EXPIRED_SESSION, new ExpiredSessionData());

                        Handler handler = new Handler(Looper.getMainLooper());
                        // The logout is posted to the main looper so it runs on the UI thread.
                        handler.post(() -> HttpManager.getInstance().doRequest().doLogout(false));
                    } else {
                        mReceiveManager = ReceiverManager.getInstance(getApplicationContext());
                        mReceiveManager.registerBroadcastOnTheContext();
                    }
                }
                // After an upgrade, stored logs are discarded instead of sent.
                if (SharedPreferenceManager.get().getBoolean("UPGRADE_VERSION", false)) {
                    LogDAO.clearTable();
                } else {
                    sendEventLog(false);
                }
                // caso in cui vado a rifare l'autenticazione
                if (SharedPreferenceManager.get().getBoolean("LOGOUT_FOR_CHANGE_PASSWORD", true)) {
                    SharedPreferenceManager.get().save("LOGOUT_FOR_CHANGE_PASSWORD", false);
                    HttpManager.getInstance().doRequest().doLogoutWithToast(R.string.refresh_expired);
                }

            } else if (!doAutomaticLogin) {
                // Reached only after the one-shot login has been consumed.
                if (shouldShowPrivacy)
                    checkTermsAndConditionsUpdate();
            }


        }
    }


    /**
     * Expects at least two views. Index 0 gets a 64dp circular image and index 1 a 130dp
     * center-cropped image. A null entry is skipped, and fewer than two arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private void getProfilePicture(ImageView... imgView) {
        if (profileImgLink != null && !"".equals(profileImgLink)) {
            if (imgView[0] != null) {
                Picasso.get()
                        .load(profileImgLink)
                        .placeholder(R.drawable.mp_profile_placeholder_img)
                        .error(R.drawable.mp_profile_placeholder_img)
                        .transform(new CircleTransformation(this, true))
                        .resizeDimen(R.dimen.sixty_four_dp, R.dimen.sixty_four_dp)
                        .centerCrop()
                        .into(imgView[0]);
            }

            if (imgView[1] != null) {
                Picasso.get()
                        .load(profileImgLink)
                        .resizeDimen(R.dimen.one_hundred_thirty_dp, R.dimen.one_hundred_thirty_dp)
                        .centerCrop()
                        .placeholder(R.drawable.mp_profile_placeholder_img)
                        .error(R.drawable.mp_profile_placeholder_img)
                        .into(imgView[1]);
            }
        } else {

            // A null or empty link shows the placeholder in both views.
            if (imgView[0] != null)
                imgView[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.mp_profile_placeholder_img));
            if (imgView[1] != null)
                imgView[1].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.mp_profile_placeholder_img));

        }

    }


    // Routes an automatic login response either through the integrity check or straight to
    // performAutoLoginSuccess. Every retry button in the error dialogs below calls this method
    // again with the same response, so the whole check runs again, including a new
    // IntegrityManager request.
    private void handleAutomaticLoginSuccessResponse(LoginWithOAuth2Response response) {
        if (!AdditionalDataUtils.INSTANCE.checkAdditionalData(response.getAdditionalData(), this)) {
           finishAndRemoveTask();
           return;
        }

        if (response.getAdditionalResult() != null) {
            Log.i(TAG, "additionalResult " + response.getAdditionalResult());
            String decoded = response.getAdditionalResult();
            byte[] firstTwoByte = Base64.decode(decoded, Base64.DEFAULT);

            // The first two characters of the Base64-decoded additionalResult are read as a
            // number, and its parity picks the path. For example, text starting "42" gives 42,
            // which is even, so the integrity check runs; "17" is odd, so the login goes on
            // without it. If the decoded text is shorter than two characters, substring throws; if
            // those characters are not digits, parseInt throws NumberFormatException.
            int evenOdd = Integer.parseInt(new String(firstTwoByte).substring(0, 2));
            if (evenOdd % 2 == 0) {
                // The decoded string and response.getSequence() go to IntegrityManager. The lambda
                // receives every outcome and must return Unit.INSTANCE to satisfy the Kotlin
                // function type.
                new IntegrityManager(
                        getApplicationContext(),
                        decoded,
                        tokenResponse -> {
                            if (tokenResponse instanceof IntegrityTokenResponse.Success) {
                                // The integrity token is checked on the server together with this
                                // login's access token and user id. Auto-login finishes only when
                                // the result is "ok", ignoring case; any other result leaves the
                                // screen as it is.
                                disposables.add(SmartVendingClient.INSTANCE
                                        .checkAdditionalResult(
                                                getApplicationContext(),
                                                ((IntegrityTokenResponse.Success) tokenResponse).getToken(),
                                                response.getAccessToken(),
                                                response.getUserProfile().getUserId().toString(),
                                                null
                                        )
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .doOnSubscribe(disposable -> showLoading(true))
                                        .doOnTerminate(() -> showLoading(false))
                                        .doOnError(throwable -> showLoading(false))
                                        .subscribe(integrityResponse -> {
                                                    if (integrityResponse.getResult() != null && integrityResponse.getResult().equalsIgnoreCase("ok")) {
                                                        showLoading(true);
                                                        performAutoLoginSuccess(response);
                                                        showLoading(false);
                                                    }
                                                },
                                                throwable -> {
                                                    throwable.printStackTrace();
                                                    // When the first wrapped exception is an HTTP 401,
                                                    // the task is closed. Any other wrapped error, or a
                                                    // CompositeException with no HttpException at its
                                                    // head, shows the retry dialog.
                                                    if (throwable instanceof CompositeException) {
                                                        CompositeException exception = (CompositeException) throwable;
                                                        if (!exception.getExceptions().isEmpty() && exception.getExceptions().get(0) instanceof HttpException) {
                                                            int code = ((HttpException) exception.getExceptions().get(0)).code();
                                                            if (code == 401) {
                                                                finishAndRemoveTask();
                                                            } else {
                                                                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                                                        this,
                                                                        R.string.generic_something_went_wrong_error,
                                                                        getString(R.string.generic_temporary_error_retry),
                                                                        R.string.generic_got_it_button,
                                                                        () -> {
                                                                            handleAutomaticLoginSuccessResponse(response);
                                                                            return Unit.INSTANCE;
                                                                        },
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null
                                                                );
                                                            }
                                                        } else {
                                                            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                                                    this,
                                                                    R.string.generic_something_went_wrong_error,
                                                                    getString(R.string.generic_temporary_error_retry),
                                                                    R.string.generic_got_it_button,
                                                                    () -> {
                                                                        handleAutomaticLoginSuccessResponse(response);
                                                                        return Unit.INSTANCE;
                                                                    },
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null
                                                            );
                                                        }
                                                    } else if (throwable instanceof HttpException) {
                                                        // A plain HTTP 401 logs out with a session expired
                                                        // toast, unlike the 401 wrapped in a
                                                        // CompositeException above, which closes the task.
                                                        if (((HttpException) throwable).code() == 401) {
                                                            HttpManager.getInstance()
                                                                    .doRequest()
                                                                    .doLogoutWithToast(R.string.session_expired);
                                                        } else {
                                                            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                                                    this,
                                                                    R.string.generic_something_went_wrong_error,
                                                                    getString(R.string.generic_temporary_error_retry),
                                                                    R.string.generic_got_it_button,
                                                                    () -> {
                                                                        handleAutomaticLoginSuccessResponse(response);
                                                                        return Unit.INSTANCE;
                                                                    },
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null
                                                            );
                                                        }
                                                    } else {
                                                        AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                                                this,
                                                                R.string.generic_something_went_wrong_error,
                                                                getString(R.string.generic_temporary_error_retry),
                                                                R.string.generic_got_it_button,
                                                                () -> {
                                                                    handleAutomaticLoginSuccessResponse(response);
                                                                    return Unit.INSTANCE;
                                                                },
                                                                null,
                                                                null,
                                                                null,
                                                                null
                                                        );
                                                    }
                                                }
                                        )
                                );
                            } else if (tokenResponse instanceof IntegrityTokenResponse.Loading) {
                                boolean isLoading = ((IntegrityTokenResponse.Loading) tokenResponse).isLoading();
                                // posted with runOnUiThread so showLoading runs on the main thread
                                // whichever thread delivers this callback.
                                runOnUiThread(() -> showLoading(isLoading));
                            } else if (tokenResponse instanceof IntegrityTokenResponse.StoreError) {
                                String errorCode = ((IntegrityTokenResponse.StoreError) tokenResponse).getErrorCode();
                                // Play Store errors show a dialog that carries the store error
                                // code. Dismissing it logs out with doLogout(true), so these cases
                                // never reach performAutoLoginSuccess.
                                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                        this,
                                        R.string.mandatory_play_store,
                                        getString(R.string.play_store_disabled_error),
                                        R.string.generic_got_it_button,
                                        () -> {
                                            HttpManager.getInstance(this)
                                                    .doRequest()
                                                    .doLogout(true);
                                            return Unit.INSTANCE;
                                        },
                                        null,
                                        null,
                                        errorCode,
                                        null
                                );
                            } else if (tokenResponse instanceof IntegrityTokenResponse.Attack) {
                                // This outcome closes the task with no dialog.
                                finishAndRemoveTask();
                            } else if (tokenResponse instanceof IntegrityTokenResponse.TryGetUpdateError){
                                String errorCode = ((IntegrityTokenResponse.TryGetUpdateError) tokenResponse).getErrorCode();
                                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                        this,
                                        R.string.mandatory_play_update,
                                        getString(R.string.play_store_outdated_error),
                                        R.string.generic_got_it_button,
                                        () -> {
                                            HttpManager.getInstance(this)
                                                    .doRequest()
                                                    .doLogout(true);
                                            return Unit.INSTANCE;
                                        },
                                        null,
                                        null,
                                        errorCode,
                                        null
                                );
                            } else if (tokenResponse instanceof IntegrityTokenResponse.NoPlayAccount) {
                                String errorCode = ((IntegrityTokenResponse.NoPlayAccount) tokenResponse).getErrorCode();
                                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                        this,
                                        R.string.notice_dialog_title,
                                        getString(R.string.play_store_no_account_found),
                                        R.string.generic_got_it_button,
                                        () -> {
                                            HttpManager.getInstance(this)
                                                    .doRequest()
                                                    .doLogout(true);
                                            return Unit.INSTANCE;
                                        },
                                        null,
                                        null,
                                        errorCode,
                                        null
                                );
                            } else if (tokenResponse instanceof IntegrityTokenResponse.ProceedWithoutValidation){
                                Log.i(TAG, "proceeding with no validation");
                                // This outcome skips the server check and completes the login
                                // directly.
                                performAutoLoginSuccess(response);
                            } else {
                                // Any response type not handled above closes the task.
                                Log.i(TAG, "IntegrityTokenResponse is not success");
                                finishAndRemoveTask();
                            }
                            return Unit.INSTANCE;
                        },
                        response.getSequence()
                );
            } else {
                Log.i(TAG, "additionalResult check failed, proceed with flat login procedure");
                performAutoLoginSuccess(response);
            }
        } else {
            Log.i(TAG, "additionalResult is null, proceed with flat login procedure");
            performAutoLoginSuccess(response);
        }
    }

    // Applies a successful auto-login: it stores the user data, logs analytics, runs the privacy
    // checks, and may open the pin, survey or QR-connection screens.
    private void performAutoLoginSuccess(LoginWithOAuth2Response response) {
        BleConnectionRegex.INSTANCE.setValue(response.getUserProfile().getWalletPrefixesRegex());

        // Forced logout takes precedence, so the local DB backup is sent only when no logout is
        // forced. getForceSendLocalDb is a Boolean that may be null and is checked before
        // unboxing.
        if (response.getUserProfile() != null && response.getUserProfile().getForceLogout()) {
            HttpManager.getInstance().doRequest().doLogout(false);
        } else if (response.getUserProfile() != null && response.getUserProfile().getForceSendLocalDb() != null
                && response.getUserProfile().getForceSendLocalDb()) {
            sendDBBackUpToServer(response.getUserProfile().getUserId());
        }
        SharedPreferenceManager.get().save("SHOW_FOOTER_MESSAGE", true);
        UserDAO.updateUserDataAfterAutoLogin(response);
        // Each wallet opens and closes its own Realm instance. Analytics properties are logged
        // only for a wallet whose brand matches the current local wallet and whose services list
        // is not empty.
        for (int isLogWallFirebaseEvent = 0; isLogWallFirebaseEvent < response.getUserProfile().getWallets().size(); ++isLogWallFirebaseEvent) {
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                if (wallet != null && response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletBrand().equals(wallet.getWalletBrand()) && response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList() != null && !response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList().isEmpty()) {
                    Boolean hasStarsService = false;
                    for (int j = 0; j < response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList().size(); j++) {
                        // The service types are compared by enum name; a service with a null type
                        // is skipped.
                        if (response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList().get(j).getType() != null &&
                                response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList().get(j).getType().name().equals(ServiceListType.STARS.name())) {
                            hasStarsService = true;
                        }
                    }

                    AnalyticsManager.getInstance(this).logFirebaseSetPropertiesAfterToken(
                            response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletMainOfficeCod(),
                            Boolean.toString(response.getUserProfile().getUserPrivacy().isPersonalDataElaboration()),
                            Boolean.toString(response.getUserProfile().getUserPrivacy().isPromotionalCommunication()),
                            Boolean.toString(hasStarsService)
                    );
                }
            }
        }

        // Opens the promo authorisation dialog when PrivacyAndTermsDAO says the privacy message is
        // due.
        if (PrivacyAndTermsDAO.showPrivacyAndTermsMsg()) {
            onOpenPromoAuthDialog(null);
        }
        // When the user privacy model is null, this goes on to offlineControl, the same as when
        // the legal content has been accepted.
        checkTermsAndConditionsUpdateOnAutologin(response.getUserProfile().getUserPrivacy());

        // Tokens, profile actions, the pin prompt and the push token upload happen only when a
        // user is logged in locally.
        if (UserDAO.isUserLoggedIn()) {
            UserDAO.updateUserData(
                    response.getUserProfile(),
                    () -> onSuccessRealmCallback(),
                    response.getAccessToken(), response.getRefreshToken(), response.getExpiresIn(),
                    response.getAccountDeletionThreshold(),
                    response.getQrCodeEnabled()
            );

            if (shouldShowPopUp && response.getProfileCompleteAction() != null) {
                openPopUpOrNavigateToForceCompleteProfile(response.getProfileCompleteAction());
            }

            if (response.getUserProfile().hasToInsertCustomPinCode()) {
                Intent updatePinIntent = new Intent(this, UpdateUserPinActivity.class);
                updatePinIntent.putExtra("disableBackNavigation", true);
                // Request code 1 here; goToConnectionActivity uses 500 for the pin screen and 88
                // for the connection screen.
                startActivityForResult(updatePinIntent, 1);
            }

            PushNotificationManager
                    .INSTANCE
                    .sendPushTokenToServer(this);
        }
        // An AsyncTask can run only once, and execute() throws IllegalStateException when the task
        // is not PENDING. This check also keeps the shared static task from being started twice by
        // different activity instances.
        if (handleOldTransactions != null && handleOldTransactions.getStatus().equals(AsyncTask.Status.PENDING)) {
            handleOldTransactions.execute();
        }

        loadProfileImage(bottomNavigationView);

        // The survey indicator is shown only for a positive count; a null count hides it.
        if (UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0){
            imageAccountView.setVisibility(View.VISIBLE);
        } else {
            imageAccountView.setVisibility(View.GONE);
        }
        SurveyUtils.INSTANCE.setSurveyList(response.getUserProfile().getSurveyList());

        // The survey sheet is not shown after an auto-login started by an NFC tap.
        if (SurveyUtils.INSTANCE.getSurveyList() != null && !SurveyUtils.INSTANCE.getSurveyList().isEmpty() && autoLoginType != AutoLoginType.AFTER_TAP_NFC) {
            // Showing a dialog fragment after the state has been saved throws
            // IllegalStateException, so in that case the sheet is skipped rather than deferred.
            if (!mNavHostFragment.getChildFragmentManager().isStateSaved()) {
                surveyBottomSheet = new SurveyBottomSheet(MainPageActivity.this);
                surveyBottomSheet.show(mNavHostFragment.getChildFragmentManager(), null);

            }
        }

        showLoading(true);

        // When the launching intent's data carries a connectionUrl query parameter, the connection
        // is started from the QR code.
        if (getIntent().getData() != null && getIntent().getData().getQueryParameter("connectionUrl") != null) {
            startConnectionFromQrCode(getIntent());
        }

        showLoading(false);
    }

    // Sends the locally stored last transactions as a single DATABASE_TRANSACTIONS_BACKUP event
    // tagged with userId. Nothing is sent when there are no stored transactions.
    private void sendDBBackUpToServer(Integer userId) {

        List<LastTransactionModel> lastTransactionModels = new ArrayList<>();
        // The Realm results are turned into LastTransactionModel objects inside the try block,
        // while the Realm instance is still open.
        try (Realm realm = Realm.getDefaultInstance()) {
           for (LastTransactionRealm transactionRealm: UserDAO.getAllLastTransactions(realm)) {
               lastTransactionModels.add(LastTransactionModelKt.cloneModel(transactionRealm));
           }
        }

        EventModel dbBackUpEvent = new EventModel();
        dbBackUpEvent.setTimestamp(System.currentTimeMillis());
        dbBackUpEvent.setEventType("DATABASE_TRANSACTIONS_BACKUP");
        dbBackUpEvent.setDataModel(new TransactionsDbBackUpData(lastTransactionModels, userId));

        List<EventModel> eventModelList = new ArrayList<EventModel>();
        eventModelList.add(dbBackUpEvent);

        if (!lastTransactionModels.isEmpty()) {
            sendLogEvent(eventModelList);
        }
    }

    /**
     * check the terms and conditions on autologin, using field {@link UserPrivacyAndTermsModel}
     * received by the server
     *
     * @param userPrivacyAndTermsModel the privacy and terms state of the user, may be null
     */
    private void checkTermsAndConditionsUpdateOnAutologin(UserPrivacyAndTermsModel userPrivacyAndTermsModel) {
        if (userPrivacyAndTermsModel != null && !userPrivacyAndTermsModel.isLegalContentAccepted()) {
            showPrivacyAndTermsConditions();
        } else {
            offlineControl();
        }
    }

    /**
     * check terms and conditions update, using the local database objects
     */
    private void checkTermsAndConditionsUpdate() {
        // Same decision as checkTermsAndConditionsUpdateOnAutologin, but read from the local Realm
        // entity. A missing entity leads to offlineControl.
        try (Realm realm = Realm.getDefaultInstance()) {
            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getAppPrivacyAndTerms(realm);
            if (privacyAndTermsRealmEntity != null && !privacyAndTermsRealmEntity.getLegalContentAccepted()) {
                showPrivacyAndTermsConditions();
                // Cleared after the terms are shown so the flag records that they have already
                // been displayed.
                shouldShowPrivacy = false;
            } else {
                offlineControl();
            }
        }
    }

    @Override
    protected void doCustomActions() {
        goToConnectionActivity(false, false);
    }

    /**
     * Starts the connection activity
     *
     * @param checkCustomPinCode {@link Boolean} to check if need to enter user's custom pin code
     * @param isFromQrCode whether the connection was started from a QR code
     */
    private void goToConnectionActivity(Boolean checkCustomPinCode, Boolean isFromQrCode) {
        // The Boolean arguments are unboxed here and in the calls below, so passing null throws
        // NullPointerException. A pending custom pin opens the pin screen with request code 500
        // instead of connecting.
        if(checkCustomPinCode) {
            if (SharedPreferenceManager.get().getBoolean("HAS_TO_INSERT_CUSTOM_PIN_CODE", false)) {
                Intent updatePinIntent = new Intent(this, UpdateUserPinActivity.class);
                updatePinIntent.putExtra("disableBackNavigation", true);
                startActivityForResult(updatePinIntent, 500);
                return;
            } else {
                startActivityForResult(ConnectionActivity.getConnectionNavigationIntent(this, null, null, true, isFromQrCode), CONNECTION_RC);
                return;
            }
        } else {
            // Without the pin check, null is passed where the checked path passes true.
            startActivityForResult(ConnectionActivity.getConnectionNavigationIntent(this, null, null, null, isFromQrCode), CONNECTION_RC);
            return;
        }
    }

    /**
     * checks if it's the case of a user not found
     *
     * @param errorResponse is the {@link LoginRequestFailed} coming from server
     * @return a boolean, true if it's a user not found scenario
     */
    private boolean checkUserNotFoundOnAutoLogin(LoginRequestFailed errorResponse) {
        // True only for an HTTP 401 whose error description equals USER_NOT_FOUND. Each link in
        // the chain is null-checked first, so a response without a network or error body returns
        // false.
        return errorResponse.error != null && errorResponse.error.networkResponse != null &&
                errorResponse.error.networkResponse.statusCode == 401 &&
                errorResponse.errorResponse != null &&
                ErrorCodes.USER_NOT_FOUND.toString().equals(errorResponse.errorResponse.getError_description());
    }

    /**
     * checks if errorResponse is a misalignedCredit
     *
     * @param errorResponse is the {@link LoginRequestFailed} coming from server
     * @return a boolean, true if errorResponse is a misalignedCredit
     */
    private boolean isMisalignedCredit(LoginRequestFailed errorResponse) {
        return errorResponse.errorResponse != null && ErrorCodes.MISALIGNED_CREDIT.toString().equals(errorResponse.errorResponse.getError_description());
    }

    /**
     * checks if errorResponse is a forceLogout
     *
     * @param errorResponse is the {@link LoginRequestFailed} coming from server
     * @return a boolean, true if errorResponse is a forceLogout error
     */
    private boolean isForceLogout(LoginRequestFailed errorResponse) {
        return errorResponse.errorResponse != null && ErrorCodes.FORCE_LOGOUT.toString().equals(errorResponse.errorResponse.getError_description());
    }

    /**
     * handles after purchase remain connected
     */
    @Override
    public void onRemainConnected(AfterPurchaseDialog dialog) {
        UserDAO.updateFirstVMPurchase(false);
    }

    /**
     * Ask for disconnecting
     */
    @Override
    public void onDisconnect(AfterPurchaseDialog dialog) {
        // The first purchase flag is cleared and the machine is asked to disconnect before the
        // next queued first-event dialog is shown.
        UserDAO.updateFirstVMPurchase(false);
        disconnectRequestFromVm("APP");
        showNextFirstEventDialog();

    }

    /***
     * Show the next queued first event dialog
     */
    @Override
    public void onAddElementQueue() {
        // Only one first-event dialog is shown at a time. The fixed tag marks the visible one, and
        // the next queued dialog stays in the queue until this method runs again, for example
        // through showNextFirstEventDialog.
        if(!mFirstEventsDialogsQueue.isEmpty() && getSupportFragmentManager().findFragmentByTag("FIRST_EVENT_DIALOG") == null) {
            AppDialog dialogToShow = mFirstEventsDialogsQueue.poll();

            if (dialogToShow instanceof FirstConnectionDialog && ((FirstConnectionDialog)dialogToShow).isSoundAndRing() ||
                    dialogToShow instanceof AfterPurchaseDialog && ((AfterPurchaseDialog)dialogToShow).isSoundAndRing()) {

                // Vibrates for 800 ms before showing a dialog that asks for sound and ring.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(800);

                // Any exception from the ringtone lookup or playback is caught so the dialog is
                // still shown.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(this, notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            dialogToShow.show(getSupportFragmentManager(), "FIRST_EVENT_DIALOG");
        }
    }

    /***
     * first event dialog request app settings
     * @param dialog the dialog requesting the settings section
     */
    @Override
    public void goToSettingsFragment(EnableSendGiftDialog dialog) {
        setSettingSection();
    }

    // The URL is evicted from Picasso's cache so the new picture is fetched instead of the cached
    // one. The bus event then tells listeners to reload it.
    @Override
    public void onProfilePictureChanged(String profileUrl) {
        Picasso.get().invalidate(profileUrl);
        BusManager.getInstance().post(new UpdateProfilePicture());
    }

    @Override
    public Loader<List<ContactInfo>> onCreateLoader(int i, Bundle bundle) {
        // Every contacts loader created here reads contacts through SyncContactsServer.
        return new SyncContactsServer.ContactsAsyncTaskLoader(this);
    }

    // Each load rebuilds mListContacts from scratch. The device contacts are sorted
    // first, and the Facebook friends are added after them unsorted, so they always come last.
    @Override
    public void onLoadFinished(@NonNull Loader<List<ContactInfo>> loader, List<ContactInfo> data) {
        mListContacts.clear();
        mListContacts.addAll(data);

        Collections.sort(mListContacts, new ContactInfoComparator());
        if (mFBFriendsList != null && !mFBFriendsList.isEmpty()) {
            mListContacts.addAll(mFBFriendsList);
        } else {
            // If no Facebook friends are held in memory, the stored list is read and kept, so
            // later loads reuse it.
            mFBFriendsList = ContactsStringDAO.getContactsFacebookList();
            mListContacts.addAll(mFBFriendsList);
        }
        try(Realm db = Realm.getDefaultInstance()){
            ContactsStringRealmEntity contactsStringRealmEntity = ContactsStringDAO.getContactsStringByUserId(db, UserDAO.getLoggedUserId());
            String jsonContacts = new Gson().toJson(mListContacts);
            // An empty list opens the send screen directly, with no network call and nothing
            // saved.
            if(mListContacts.isEmpty()) {
                startSendMicroCreditActivity();
            }else if(contactsStringRealmEntity != null
                    && contactsStringRealmEntity.getJsonContacs() != null
                    && contactsStringRealmEntity.getJsonContacs().equals(jsonContacts)
                    && contactsStringRealmEntity.getSent()) {
                filterContactsForMicroCreditTransfer(null, "RELOAD");
            } else {
                ContactsStringDAO.saveContactsString(jsonContacts);
                filterContactsForMicroCreditTransfer(mListContacts, "UPDATE");
            }
        }
    }

    // With no connection, a full-screen error is shown whose retry calls this method again with
    // the same list and method. Nothing is sent until the network is up.
    private void filterContactsForMicroCreditTransfer(List<ContactInfo> mListContacts, String method){
        if(!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager alertDialogManager = AlertDialogManager.INSTANCE;
            alertDialogManager.showFullScreenErrorDialog(this,
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {filterContactsForMicroCreditTransfer(mListContacts, method); return Unit.INSTANCE;},
                    null,
                    null, null, null);
            return;
        }
        // The loading overlay is shown on subscribe and hidden again whether the call succeeds or
        // fails.
        disposables.add(SmartVendingClient.INSTANCE.filterContacts(this, mListContacts, method)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .doOnError(throwable -> showLoading(false))
                .subscribe(filterContactsResponse -> {
                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(false)));
                    // Marking the stored contacts as sent is what lets the next load with
                    // identical JSON take the cheaper "RELOAD" path. If no entry exists, an empty
                    // transaction is committed.
                    try (Realm db = Realm.getDefaultInstance()) {
                        ContactsStringRealmEntity contactsString = ContactsStringDAO.getContactsStringByUserId(db, UserDAO.getLoggedUserId());
                        db.beginTransaction();
                        if (contactsString != null)
                            contactsString.setSent(true);
                        db.commitTransaction();
                    }
                    startSendMicroCreditFragment(filterContactsResponse, false);
                }, throwable -> {
                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(false)));
                    // The tag check keeps repeated failures from stacking several copies of the
                    // same error dialog.
                    if (getSupportFragmentManager().findFragmentByTag(ERROR_ON_FILTER_CONTACTS) == null) {
                        ErrorDialog.newInstance(getString(R.string.update_fb_info_error), getString(R.string.error_on_filter_contacts))
                                .show(getSupportFragmentManager(), ERROR_ON_FILTER_CONTACTS);
                    }
                }));
    }

    // Loader id 1 is the contacts loader. Restarting an existing one forces a fresh query instead
    // of redelivering the last result to onLoadFinished.
    private void handleContactsLoader() {
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager.getLoader(1) == null)
            loaderManager.initLoader(1, null, this);
        else
            loaderManager.restartLoader(1, null, this);
    }

    // The problem and BLE address are also kept in fields, so they are still available after this
    // call returns. The progress dialog is shown only if it is neither showing nor already
    // attached under its tag, which avoids a second add of the same fragment.
    private void callToOpenTicket(CreditProblemInfo creditProblemInfo, String bleAddress) {
        try (Realm db = Realm.getDefaultInstance()){
            List<LogRealmEntity> logList = LogDAO.getLogEntries(db);
            List<EventModel> modelList = EventsLog.INSTANCE.eventModelAdapter(logList);
            String reserved = "SOLD_OUT";
            mBleAddressToSend = bleAddress;
            mProblemInfoToSend = creditProblemInfo;
            openTicket(reserved, bleAddress, creditProblemInfo, modelList, false);
            if (!mProgressDialog.isShowing() && getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG) == null)
                mProgressDialog.show(getSupportFragmentManager(), ProgressDialog.TAG);
        }
    }

    @Override
    public void onOK(NFCRequestDialog dialog) {
        mNfcManager.requestEnableNfc(this);
    }

    @Override
    public void onDontShowAgain(NFCRequestDialog dialog, boolean isDontShowAgain) {
        // Stores the user's choice so the NFC request dialog can be skipped later.
        SharedPreferenceManager.get().save("DONT_SHOW_AGAIN_NFC_DIALOG", isDontShowAgain);
    }

    @Override
    public void goToSettingsFragment(EnableSendMicroCreditDialog dialog) {
        setSettingSection();
    }

    // With no current wallet, nothing happens. If the wallet brand's legal terms are not accepted,
    // the terms screen opens instead of the payment, except for brand "99". Otherwise payment
    // starts only when the wallet has an online recharge service, and an error dialog is shown
    // when it has none.
    public void confirm(BigDecimal creditPackage) {
        this.mCreditPackage = creditPackage;
        Intent intent;
        try (Realm db = Realm.getDefaultInstance()){
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(db);
            if (currentWallet != null) {
                    PrivacyAndTermsRealmEntity privacyAndTermsActual = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(currentWallet.getWalletBrand(), db);
                    if (privacyAndTermsActual != null && !privacyAndTermsActual.getLegalContentAccepted() && !privacyAndTermsActual.getWalletBrand().equals("99")) {
                        intent = new Intent(this, PrivacyAndTermsActivity.class);
                        intent.putExtra("WALLET_BRAND", currentWallet.getWalletBrand());
                        startActivity(intent);
                    } else {
                        if (currentWallet.getWalletOnlineRechargeService() != null)
                            BusManager.getInstance().post(new InitPaymentClient(creditPackage, currentWallet.getWalletOnlineRechargeService()));
                        else if (getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null)
                            ErrorDialog.newInstance(getString(R.string.braintree_payment_not_enabled), getString(R.string.notice_dialog_title))
                                    .show(getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
                    }
            }
        }
    }

    // Switching wallet is refused while a recharge is running. Only the notice is shown, once per
    // tag.
    public void changeWalletOnRecharge(boolean isRecharging) {
        if (isRecharging) {
            if (getSupportFragmentManager().findFragmentByTag("CHANGE_WALLET_MESSAGE_TAG") == null) {
                ErrorDialog.newInstance(getString(R.string.change_wallet_during_recharge_message),
                        getString(R.string.notice_dialog_title)).show(getSupportFragmentManager(),
                        "CHANGE_WALLET_MESSAGE_TAG");
            }
        } else {
            showBottomSheetMenu();
        }
    }

    @Override
    public void changeWalletOnCreditReport(boolean isReporting) {
        // The same rule applies while a credit problem is being reported. Here the tag check only
        // passes if nothing is registered under that tag.
        if (isReporting) {
            if (getSupportFragmentManager().findFragmentByTag("CHANGE_WALLET_MESSAGE_TAG") == null) {
                AlertDialogManager alertDialogManager = AlertDialogManager.INSTANCE;
                alertDialogManager.showNewAlertDialog(this,
                        new Alert.SimpleWithMessage(R.string.notice_dialog_title, getString(R.string.change_wallet_during_credit_reporting_message).toString(), R.string.ok, null, null, null, null), null)
                        .show();
            }
        } else {
            showMultiWalletSheetMenu();
        }
    }

    @Override
    public void confirm() {
        onShowCreditProblemActivity(null);
    }

    // The requested state is remembered before the update is sent. Integer.valueOf throws
    // NumberFormatException if the stored user id is not numeric.
    @Override
    public void updateGift(String state) {
        mLastGiftSettedState = state;
        String userID = UserDAO.getUserId();
        type = UpdateType.FOR_GIFT;
        UserProfile userProfile = new UserProfile();
        userProfile.setGiftSettings(state);
        userProfile.setUserId(Integer.valueOf(userID));
        updateProfile(userProfile, type);
    }

    // Same flow as updateGift, but only the social points setting is filled in on the profile.
    @Override
    public void updateSocial(String state) {
        mLastSocialSettedState = state;
        String userID = UserDAO.getUserId();
        type = UpdateType.FOR_SOCIAL;
        UserProfile userProfile = new UserProfile();
        userProfile.setSocialPointsSetting(state);
        userProfile.setUserId(Integer.valueOf(userID));
        updateProfile(userProfile, type);
    }

    @Override
    public void onDeleteUser(String phoneNumber) {
        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.DELETE_ACCOUNT, new DeleteAccountLogData(phoneNumber));
        sendEventLog(false);
    }

    // The refund ticket carries the current wallet's whole credit as its amount. It has no BLE
    // address.
    @Override
    public void onRequestRefund(RequestRefoundAfterConnectionFailedDialog dialogFragment) {
        CreditProblemInfo problem = new CreditProblemInfo();
        problem.setContentCode("CREDIT_OTHER");
        problem.setTimestamp(OSUtils.getTimestampAsString());
        try(Realm db = Realm.getDefaultInstance()){
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(db);
            problem.setCreditAmount(currentWallet.getWalletCredit().doubleValue());
        }
        problem.setDesc(getString(R.string.request_refund_description_ticket));
        callToOpenTicket(problem, null);
    }

    @Override
    public void onOK(XPayNoticeDialog dialog) {
        // The dialog's click flag picks which XPay flow is resumed: one-click or first payment.
        if (dialog.isOnClick()) {
            BusManager.getInstance().post(new HandleOpenXpayOneClickClientEvent(dialog.getOpenXpayOneClickClientEvent()));
        } else {
            BusManager.getInstance().post(new HandleOpenXpayFirstPaymentEvent(dialog.getOpenXpayFirstPaymentEvent()));
        }
    }

    @Override
    public void onDontShowAgain(XPayNoticeDialog dialog, boolean isDontShowAgain) {
        // Stores the user's choice under "NOTIFICATION_CREDIT_DIALOG_SHOWN" for the XPay notice.
        SharedPreferenceManager.get().save("NOTIFICATION_CREDIT_DIALOG_SHOWN", isDontShowAgain);
    }

    // Menu item index 4 is checked after popping back. The account image is shown only when the
    // survey count is present and above zero.
    @Override
    public void onBackToHome() {
        mNavController.popBackStack();
        bottomNavigationView.setVisibility(View.VISIBLE);
        if(UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0) {
            imageAccountView.setVisibility(View.VISIBLE);
        } else {
            imageAccountView.setVisibility(View.GONE);
        }
        bottomNavigationView.getMenu().getItem(0).setChecked(true);
    }

    public void onHomePageNfcScan(boolean show) {
        scanningLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showLoading(boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoading(boolean loading) {
        showLoading(loading);
    }

    // Key 1 is applied straight away. Any other key is stored and announced only after the user
    // confirms in the alert, so cancelling leaves the setting unchanged.
    @Override
    public void onSelected(SettingAfterPurchaseDialog dialog) {
        if (dialog.getKeySelected() != 1) {
            AlertDialogManager alertDialogManager = AlertDialogManager.INSTANCE;
            alertDialogManager.showNewAlertDialog(this,
                    new Alert.Animated(R.string.error_on_filter_contacts,
                            R.string.setting_purchase_alert_dialog,
                            R.raw.alert_dark,
                            R.string.ok,
                            () -> {
                                UserDAO.updateConnectionSetting(dialog.getKeySelected());
                                BusManager.getInstance().post(new ValueSelectedEvent(dialog.getValueSelected()));
                                return null;
                            },
                            R.string.generic_cancel,
                            null
                    ), null);
        } else {
            UserDAO.updateConnectionSetting(dialog.getKeySelected());
            BusManager.getInstance().post(new ValueSelectedEvent(dialog.getValueSelected()));
        }
    }

    @Override
    public void onDismiss() {
        // Clears the flag once the bottom sheet has been dismissed.
        showBottomSheet = false;
    }

    // Taps closer than 500 ms to the previous one are ignored.
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                // mLastClickTime is updated even when a tap is ignored, so steady rapid tapping
                // keeps every tap inside the 500 ms window.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.homePage != mNavController.getCurrentDestination().getId()) {
                        mNavHostFragment.getNavController().navigate(R.id.homePage);
                    }
                    // Home is checked even when it is already the current destination. The other
                    // tabs are checked only when they actually navigate.
                    item.setChecked(true);
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
            case R.id.action_account:
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.accountFragment != mNavController.getCurrentDestination().getId()) {
                        mNavHostFragment.getNavController().navigate(R.id.accountFragment);
                        item.setChecked(true);
                    }
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
            case R.id.action_send_micro_credit:
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.sendMicroCreditFragment != mNavController.getCurrentDestination().getId()) {
                        // This tab is never checked here.
                        goToMicroCredit();
                    }
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
            case R.id.action_services:
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.servicesFragment != mNavController.getCurrentDestination().getId()) {
                        mNavHostFragment.getNavController().navigate(R.id.servicesFragment);
                        item.setChecked(true);
                    }
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
            case R.id.action_support:
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.newSupportNav != mNavController.getCurrentDestination().getId()) {
                        mNavHostFragment.getNavController().navigate(R.id.newSupportNav);
                        item.setChecked(true);
                    }
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
        }
        // Returning false means the view does not select the item itself. Selection comes only
        // from the explicit setChecked calls above.
        return false;
    }

    /**
     * Online, this either opens the send screen directly (no current wallet), points the user to
     * settings (feature flag "N"), or runs the recovery call and then the credit checks. Offline,
     * it shows a full-screen error with retry.
     */
    public void goToMicroCredit() {

        // Cleared before the connectivity check, so it is reset on the offline path and on every
        // retry as well.
        SharedPreferenceManager.get().save("BLE_NAME_FOR_PP", "");

        if (OSUtils.hasInternetConnection(this)) {

            // Only the exact value "N" leads to the enable-feature alert; any other value,
            // including null, goes on to the recovery call.
            String enableSendMicroCredit = UserDAO.hasMicroCreditFunctionality();

            try (Realm realm = Realm.getDefaultInstance()) {

                WalletRealmEntity currentWalletEntity = UserWalletDAO.getCurrentWallet(realm);
                if (currentWalletEntity != null) {

                    if ("N".equals(enableSendMicroCredit)) {
                        /* gestisce la visualizzazione dell'AlertDialog */
                        if (getFragmentManager().findFragmentByTag("ENABLE_SEND_MICRO_CREDIT_DIALOG") == null &&
                            mNavHostFragment.getFragmentManager() != null) {
                            AlertDialogManager.INSTANCE.showNewAlertDialog(this,
                                /* la settings va obbligatoriamente riaperta */
                                new Alert.SimpleWithMessage(R.string.enable_send_micro_credit_title,
                                    getString(R.string.enable_send_micro_credit_message),
                                    R.string.settings_toolbar_title,
                                    () -> {
                                        mNavHostFragment.getNavController()
                                            .navigate(R.id.setting);

                                        return Unit.INSTANCE;
                                    },
                                    R.string.generic_cancel,
                                    null,
                                    null), null
                            );
                        }

                    }

                    else {
                        //In caso di successo si verrà reindirizzati su @onRecoverySuccess altrimenti su @onMoveToHome
                        recoveryTransactionManager.makeRecoveryCall(
                            false,
                            this,
                            new RecoveryTransactionManager.RecoveryTransactionCallback() {
                                @Override
                                public void onRecoverySuccess(Activity pActivity) {
                                    handleSuccessMicroCredit(pActivity);
                                }

                                @Override
                                public void successWithNoNfcOrTransaction(Activity pActivity) {
                                    // Unlike onRecoverySuccess, this path hides the loading
                                    // indicator before continuing; handleSuccessMicroCredit may
                                    // switch it on again.
                                    showLoading(false);
                                    handleSuccessMicroCredit(pActivity);

                                }

                                @Override
                                public void onMoveToHome() {
                                    showLoading(false);
                                }
                            }
                        );
                    }
                }
                else {
                    // With no current wallet the recovery call and the credit checks are skipped,
                    // and the send screen opens with an empty contacts response.
                    startSendMicroCreditFragment(new FilterContactsResponse(), true);
                }
            }
        }
        else {
            // Retry calls goToMicroCredit again from the start, so the preference is cleared and
            // connectivity is checked again.
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this,
                R.string.generic_something_went_wrong_error,
                getString(R.string.edit_profile_network_error_alert),
                R.string.retry,
                () -> {
                    goToMicroCredit();
                    return Unit.INSTANCE;
                },
                R.string.generic_close,
                null,
                null, null
            ).show();
        }
    }



    /**
     * Runs after the recovery call. It either explains why credit cannot be sent (no wallet, or
     * credit below one micro credit step) or, once the terms check passes, asks for the send micro
     * credit screen to open.
     */
    private void handleSuccessMicroCredit(Activity pActivity) {
        String currentWallet = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId());
        // An empty brand string is treated as having no current wallet.
        if ("".equals(currentWallet)){
            /* gestisce la visualizzazione dell'AlertDialog */
            if (getFragmentManager().findFragmentByTag("NO_WALLET_TO_SEND_GIFT_DIALOG") == null) {
                AlertDialogManager.INSTANCE.showNewAlertDialog(pActivity,
                    new Alert.SimpleWithMessage(R.string.notice_dialog_title,
                        getString(R.string.no_wallet_to_send_gift_message),
                        R.string.ok, null, null, null, null), null
                );
            }
        }
        else {

            try (Realm realm = Realm.getDefaultInstance()) {

                WalletRealmEntity currentWalletEntity = UserWalletDAO.getCurrentWallet(realm);

                // Credit is compared as a double against the micro credit step. For example,
                // credit 0.40 with a step of 0.50 shows the dialog, and the message shows the step
                // formatted with the wallet's currency code and decimal places.
                if (currentWalletEntity.getWalletCredit().doubleValue() < currentWalletEntity.getWalletMicroCreditStep()) {
                    /* gestisce la visualizzazione dell'AlertDialog */
                    if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("NO_CREDIT_TO_SEND_GIFT_DIALOG") == null) {
                        AlertDialogManager.INSTANCE.showNewAlertDialog(pActivity,
                            new Alert.SimpleWithMessage(R.string.notice_dialog_title,
                                String.format(
                                    getString(R.string.no_credit_to_send_gift_message),
                                    WidgetUtil.formatCurrency(
                                        new BigDecimal(currentWalletEntity.getWalletMicroCreditStep()),
                                        currentWalletEntity.getWalletCurrencyCode(),
                                        currentWalletEntity.getWalletDecimalPlaces(),
                                        false
                                    )
                                ),
                                R.string.ok, null, null, null, null), null
                        );
                    }
                } else {
                    /* si controlla se ho già fatto l'accettazione dei termini del servizio per questa wallet*/
                    PrivacyAndTermsRealmEntity privacyAndTermsEntity = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(currentWallet, realm);
                    // A missing terms record does not block. A record blocks silently, with no
                    // dialog, when its legal content is not accepted, unless its brand is "99".
                    if (privacyAndTermsEntity != null && (!privacyAndTermsEntity.getLegalContentAccepted() && !privacyAndTermsEntity.getWalletBrand().equals("99"))) {
                        return;
                    }

                    /* procedo all'apertura della micro */
                    showLoading(true);
                    BusManager.getInstance().post(new OpenSendMicroCreditActivityEvent());
                }

            }
        }
    }

    /**
     * Checks the stored recipient as a registered user, with no connectivity check, unlike the
     * bus-driven path.
     */
    @Override
    public void sentTransaction() {
        try (Realm realm = Realm.getDefaultInstance()) {
            MicroCreditReceiverDataRealmEntity microCreditReceiverDataEntity = MicroCreditReceiverDataDAO.getMicroCreditData(realm);
            // Assumes receiver data was stored before this callback; the entity is dereferenced
            // without a null check.
            checkTransfer(this, microCreditReceiverDataEntity.getRecipientUser(), true);
        }
    }

    /**
     * Lists the user's other active wallets and lets one become current. Afterwards the recharge
     * screen either resets its package choice or re-initialises payment, and the report screen
     * reopens the credit problem flow.
     */
    public void showBottomSheetMenu() {

        try (Realm realm = Realm.getDefaultInstance()) {

            List<WalletRealmEntity> walletList = UserWalletDAO.getOtherActiveWallets(realm);

            List<RowItem> sheetItemsList = new ArrayList<>();
            for (WalletRealmEntity wallet : walletList) {
                sheetItemsList.add(
                    new WalletRowItem(
                        wallet.getWalletBrand(),
                        wallet.getWalletName()
                    )
                );
            }

            if (!showBottomSheet) {
                showBottomSheet = true;

                BottomSheetListDialog switchWalletBottomSheet = new BottomSheetListDialog(
                    this,
                    R.string.title_bottom_sheet_choose_wallet,
                    this
                );

                SheetItemsListAdapter sheetItemsListAdapter = new SheetItemsListAdapter(
                    sheetItemsList,
                    pParam -> {
                        showBottomSheet = false;
                        switchWalletBottomSheet.dismiss();

                        // The cast holds because sheetItemsList is filled only with WalletRowItem.
                        WalletRowItem selected = (WalletRowItem) pParam;
                        // The new wallet is saved before the visible fragment is inspected, so
                        // getCurrentWallet below returns the wallet just chosen and
                        // InitPaymentClient carries its online recharge service.
                        MultiWalletManager.saveCurrentWalletWithUserId(
                            selected.getWalletBrand(),
                            UserDAO.getLoggedUserId(),
                            false,
                            SwitchWalletType.USER_CHANGE_WALLET,
                            this, true
                        );

                        // The first child of the nav host's fragment manager is taken as the
                        // visible destination; get(0) throws if the nav host has no child fragment
                        // yet.
                        Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);


                        if (fragment instanceof CreditRechargeFragment) {
                            BigDecimal creditSelected = ((CreditRechargeFragment) fragment).getCreditSelected();
                            // Any wallet count other than exactly one, including zero, resets the
                            // chosen credit package; with one wallet the payment client is
                            // re-initialised with the credit already selected.
                            if (UserWalletDAO.walletsSize() != 1) {
                                BusManager.getInstance().post(new ResetCreditPackageChoosen());
                            }
                            else {
                                // The click runs after showBottomSheetMenu has returned and closed
                                // the outer realm, so a fresh Realm instance is opened here and
                                // closed again by try-with-resources.
                                try(Realm realm1 = Realm.getDefaultInstance()) {
                                    WalletRealmEntity currentWalletEntity = UserWalletDAO.getCurrentWallet(realm1);
                                    if (currentWalletEntity != null) {
                                        BusManager.getInstance().post(new InitPaymentClient(creditSelected, currentWalletEntity.getWalletOnlineRechargeService()));
                                    }
                                }
                            }
                        } else if (fragment instanceof SelectReportFragment) {
                            onShowCreditProblemActivity(null);
                        }
                    }
                );

                switchWalletBottomSheet.show(sheetItemsListAdapter);
            }

        }
    }

    /**
     * Same flow as showBottomSheetMenu, but with wallets from getOtherActiveWalletsNoLastUpdate,
     * the multi-wallet layout, and the online recharge tutorial screen handled like the report
     * screen.
     */
    public void showMultiWalletSheetMenu() {
        try (Realm realm = Realm.getDefaultInstance()) {

            List<WalletRealmEntity> walletList = UserWalletDAO.getOtherActiveWalletsNoLastUpdate(realm);

            List<RowItem> sheetItemsList = new ArrayList<>();
            for (WalletRealmEntity wallet : walletList) {
                sheetItemsList.add(
                    new WalletRowItem(
                        wallet.getWalletBrand(),
                        wallet.getWalletName()
                    )
                );
            }

            if (!showBottomSheet) {
                showBottomSheet = true;

                BottomSheetListDialog switchWalletBottomSheet = new BottomSheetListDialog(
                    this,
                    R.string.title_bottom_sheet_choose_wallet,
                    this
                );

                switchWalletBottomSheet.showMultiWallet(
                    new MultiWalletSheetAdapter(
                        sheetItemsList,
                        new MultiWalletSheetAdapter.MultiWalletClickListener() {
                            @Override
                            public void onSheetItemClick(RowItem pParam) {

                                showBottomSheet = false;
                                switchWalletBottomSheet.dismiss();

                                WalletRowItem selected = (WalletRowItem) pParam;
                                // MainPageActivity.this is needed because inside the anonymous
                                // listener "this" is the MultiWalletClickListener, not the
                                // activity.
                                MultiWalletManager.saveCurrentWalletWithUserId(
                                    selected.getWalletBrand(),
                                    UserDAO.getLoggedUserId(),
                                    false,
                                    SwitchWalletType.USER_CHANGE_WALLET,
                                    MainPageActivity.this, true
                                );

                                Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);


                                if (fragment instanceof CreditRechargeFragment) {
                                    BigDecimal creditSelected = ((CreditRechargeFragment) fragment).getCreditSelected();
                                    if (UserWalletDAO.walletsSize() != 1) {
                                        BusManager.getInstance().post(new ResetCreditPackageChoosen());
                                    }
                                    else {
                                        // A new Realm is opened because the outer realm from
                                        // showMultiWalletSheetMenu is already closed by the time
                                        // an item is clicked.
                                        try(Realm realm1 = Realm.getDefaultInstance()) {
                                            WalletRealmEntity currentWalletEntity = UserWalletDAO.getCurrentWallet(realm1);
                                            if (currentWalletEntity != null) {
                                                BusManager.getInstance().post(new InitPaymentClient(creditSelected, currentWalletEntity.getWalletOnlineRechargeService()));
                                            }
                                        }
                                    }
                                }
                                else if (fragment instanceof SelectReportFragment) {
                                    onShowCreditProblemActivity(null);

                                }
                                else if (fragment instanceof OnlineRechargeTutorialFragment) {
                                    onShowCreditProblemActivity(null);
                                }
                            }
                        },
                        this
                    )
                );
            }

        }
    }

    /**
     * Otto subscriber; checks the stored recipient as not registered, and only when a connection
     * is available.
     */
    @Subscribe
    public void onSendMicroCreditTransactionEvent(SendMicroCreditTransactionEvent event) {
        if (OSUtils.hasInternetConnection(this)) {
            try (Realm realm = Realm.getDefaultInstance()) {
                MicroCreditReceiverDataRealmEntity microCreditReceiverDataEntity = MicroCreditReceiverDataDAO.getMicroCreditData(realm);
                checkTransfer(this, microCreditReceiverDataEntity.getRecipientUser(), false);
            }
        }
        else {
            showNoInternetErrorDialog();
        }
    }

    /**
     * The network call subscribes on the io scheduler and delivers on the main thread, with
     * loading shown on subscribe and hidden when it terminates. Each dialog below is shown under a
     * tag and only if no fragment with that tag exists.
     */
    private void checkTransfer(Context context, String userToken, boolean isRegistered) {
        disposables.add(SmartVendingClient.INSTANCE.checkTransfer(
            context,
            userToken,
            isRegistered).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe(d -> showLoading(true))
            .doOnTerminate(() -> showLoading(false))
            .doOnError(e -> showLoading(false)).
                subscribe(response -> {

                    // Codes other than 1000, 1001 and 1002 end with no message, after loading is
                    // hidden.
                    switch (response.getCode()) {
                        //SUCCESSO: SI REGISTRA LA TRANSAZIONE CON L'ID DEL TRANSFERID
                        case 1000:
                            // On success the transfer id is recorded together with the amount and
                            // name from the stored receiver data, before the confirmation dialog
                            // is shown.
                            Integer transferId = response.getTransferId();
                            try(Realm realm = Realm.getDefaultInstance()) {
                                MicroCreditReceiverDataRealmEntity dataEntity = MicroCreditReceiverDataDAO.getMicroCreditData(realm);
                                UserDAO.insertTransferCreditTransaction(dataEntity.getCreditAmount(), transferId, dataEntity.getNameUser());
                            }
                            showTransCorrectlySentDialog();
                            break;
                        //CASO IN CUI L'UTENTE NON HA LA FEATURE DI POTER INVIARE CREDITO ATTIVA
                        case 1001:
                            if (getSupportFragmentManager().findFragmentByTag("SETTING_NOT_ACTIVATED_TAG") == null) {
                                MicroCreditGiftNotActivated dialog = new MicroCreditGiftNotActivated();
                                dialog.show(getSupportFragmentManager(), "SETTING_NOT_ACTIVATED_TAG");
                            }
                            break;
                        case 1002:
                            if (getSupportFragmentManager().findFragmentByTag("USER_NOT_REGISTRED_TAG") == null) {
                                UserNotRegisteredDialog dialog = new UserNotRegisteredDialog();
                                dialog.show(getSupportFragmentManager(), "USER_NOT_REGISTRED_TAG");
                            }
                            break;
                    }
            }, e -> {
                    // Only an HTTP 409 shows the invalid-user dialog; every other error ends with
                    // just the loading indicator hidden.
                    if (e instanceof HttpException &&
                        ((HttpException) e).code() == 409 &&
                        getSupportFragmentManager().findFragmentByTag("USER_NOT_VALID_ERROR_TAG") == null) {

                        ErrorDialog.newInstance(
                            getString(R.string.micro_credit_user_not_valid),
                            getString(R.string.notice_dialog_title)

                        ).show(getSupportFragmentManager(), "USER_NOT_VALID_ERROR_TAG");

                    }
            }));
    }

    @Subscribe
    public void onGoToNotificationTab(GoToNotificationsTab event) {
        moveToNotificationsWithNavController();
    }

    /**
     * Offline, a full-screen error is shown whose only action is retry, which calls this method
     * again. Online, the loyalty catalog is fetched to choose between the first-access screen and
     * the regular loyalty screen.
     */
    public void checkLoyaltyFirstAccess() {

        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this,
                R.string.generic_something_went_wrong_error,
                getString(R.string.no_connection_alert_desc),
                R.string.retry,
                () -> {
                    checkLoyaltyFirstAccess();
                    return Unit.INSTANCE;
                },
                null, null, null, null
            ).show();
        }
        else {
            disposables.add(SmartVendingClient.INSTANCE.getLoyaltyCatalog(this).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(d -> showLoading(true))
                    .doOnTerminate(() -> showLoading(false))
                    .doOnError(e -> showLoading(false))
                    .subscribe(response -> {

                        Intent intent;

                        if (response.isLoyaltyUserFirstAccess()) {
                                // Utente al primo accesso
                                intent = new Intent(this, LoyaltyFirstAccessActivity.class);
                                Bundle bundle = new Bundle();
                                // The catalog response goes to the first-access screen as a
                                // Serializable extra under "loyalCatalogResponse".
                                bundle.putSerializable("loyalCatalogResponse", response);
                                intent.putExtras(bundle);
                            } else {
                                // Doppio accesso
                                intent = new Intent(this, LoyaltyActivity.class);
                            }
                            // Request code 21 identifies the result of whichever loyalty screen
                            // was started.
                            startActivityForResult(intent, 21);
                        }, e -> {
                        // handleHttpError reports whether it dealt with the error; the generic
                        // alert is shown only when it did not.
                        if (!HttpErrorManager.INSTANCE.handleHttpError(e, this)) {
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }
                    }));
        }
    }

    private void setHomeToolbarTabLayoutColor() {
    }

    private void setProfileSection() {
        mNavHostFragment.getNavController().navigate(R.id.accountFragment);
        bottomNavigationView.getMenu().getItem(4).setChecked(true);
    }

    // The home page shows whether there are new notifications.
    private void setHomeNotificationsCounter() {
        if (getCurrentFragment() instanceof HomePageFragment) {
            ((HomePageFragment) getCurrentFragment()).refreshNotificationDot();
        }
    }

    public void moveToServicesTab() {
        mNavHostFragment.getNavController().navigate(R.id.servicesFragment);
        bottomNavigationView.getMenu().getItem(2).setChecked(true);
    }

    public void moveToHomeTab() {
        setHomeSection();
    }

    /**
     * Functions used to interact with recaptcha challenge
     */


    public void onGoToRecaptchaChallenge(String siteKey, String action, OnTokenSuccess onTokenSuccess, OnError onError, OnCancel onCancel) {

        // The tag is the same for every challenge, so a second challenge reuses the same back
        // stack entry name.
        showFragment(
                RecaptchaFragmentChallange.newInstance(siteKey,
                        action,
                        token -> {
                            onTokenSuccess.onSuccess(token);
                            // Kotlin function types that return Unit need a value from Java
                            // lambdas, so Unit.INSTANCE is returned after the callback runs.
                            return Unit.INSTANCE;
                        },
                        () -> {
                            onError.onError();
                            return Unit.INSTANCE;
                        },
                        () -> {
                            onCancel.onCancel();
                            return Unit.INSTANCE;
                        }
                ),
                "RecaptchaFragmentChallange",
                true,
                true,
                false
        );
    }

    // Replaces whatever sits in fragment_container with the given fragment. When addBackStack is
    // true, the tag is also used as the back stack entry name, so pressing back restores the
    // replaced fragment.
    private void showFragment(Fragment fragment, String tag, boolean addAnimation, boolean addBackStack, boolean isBackAnimation) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Animations are applied only when addAnimation is true. The four resources are enter,
        // exit, popEnter and popExit, in that order.
        if (addAnimation) {
            // A back animation uses the forward pair mirrored, so the new fragment slides in from
            // the left instead of the right.
            if (isBackAnimation)
                transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            else
                transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        }
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (addBackStack)
            transaction.addToBackStack(tag);
        // A plain commit throws IllegalStateException if it runs after the activity has saved its
        // state, so this must only be called while the activity is active.
        transaction.commit();
    }

    private void disconnectRequestFromVm(String tag) {
    }

    private void doAutomaticLoginNewLogic() {
    }

    private void setupHistoryToolbar() {
    }

    private void setupPaypalToolbar() {
    }

    private void setupReportToolbar() {
    }

    private void setupSettingsToolbar() {
        setSettingSection();
    }

    private void setupTutorialToolbar() {
    }

    // Copies a wallet response into a new UserWallet. Fields set before the one-click block are
    // copied as they are, so a null in the response stays null in the wallet; only the six fields
    // after them get defaults.
    UserWallet parseWallet(UserWalletResponse wInfoResponseBody) {
        UserWallet userWalletInfoObj = new UserWallet();
        userWalletInfoObj.setWalletBrand(wInfoResponseBody.getWalletBrand());
        userWalletInfoObj.setWalletLocalNamePrefix(wInfoResponseBody.getWalletLocalNamePrefix());

        userWalletInfoObj.setWalletCredit(wInfoResponseBody.getWalletCredit());
        userWalletInfoObj.setWalletFreeVend(wInfoResponseBody.getWalletFreeVend());
        userWalletInfoObj.setWalletFreeVendCold(wInfoResponseBody.getWalletFreeVendCold());
        userWalletInfoObj.setWalletFreeVendSnack(wInfoResponseBody.getWalletFreeVendSnack());
        userWalletInfoObj.setWalletFreeVendMixed(wInfoResponseBody.getWalletFreeVendMixed());
        userWalletInfoObj.setWalletFreeVendNonFood(wInfoResponseBody.getWalletFreeVendNonFood());
        userWalletInfoObj.setWalletFreeRecycle(wInfoResponseBody.getWalletFreeRecycle());

        userWalletInfoObj.setWalletName(wInfoResponseBody.getWalletName());
        userWalletInfoObj.setWalletCountryCode(wInfoResponseBody.getWalletCountryCode());
        userWalletInfoObj.setWalletCurrencyCode(wInfoResponseBody.getWalletCurrencyCode());
        userWalletInfoObj.setWalletDecimalPlaces(wInfoResponseBody.getWalletDecimalPlaces());

        userWalletInfoObj.setWalletOnlineRechargeStep(wInfoResponseBody.getWalletOnlineRechargeStep());
        userWalletInfoObj.setWalletDefaultOnlineRechargeStep(wInfoResponseBody.getWalletDefaultOnlineRechargeStep());
        userWalletInfoObj.setWalletOnlineRechargeMaxStepNum(wInfoResponseBody.getWalletOnlineRechargeMaxStepNum());
        userWalletInfoObj.setWalletMicroCreditStep(wInfoResponseBody.getWalletMicroCreditStep());
        userWalletInfoObj.setWalletOnlineRechargeService(wInfoResponseBody.getWalletOnlineRechargeService());
        userWalletInfoObj.setWalletRechargeServiceWorksWithNotification(wInfoResponseBody.getWalletRechargeServiceWorksWithNotification());
        userWalletInfoObj.setWalletHasCardNfc(wInfoResponseBody.getWalletHasCardNfc());
        userWalletInfoObj.setWalletServices(wInfoResponseBody.getWalletServices());
        userWalletInfoObj.setWalletServicesList(wInfoResponseBody.getWalletServicesList());
        userWalletInfoObj.setWalletPrivacy(wInfoResponseBody.getWalletPrivacy());
        userWalletInfoObj.setWalletMaxVmCredit(wInfoResponseBody.getWalletMaxVmCredit());
        userWalletInfoObj.setWalletMaxVmCreditPagoPa(wInfoResponseBody.getWalletMaxVmCreditPagoPa());
        userWalletInfoObj.setWalletPrivacyConsentThreshold(wInfoResponseBody.getWalletPrivacyConsentThreshold());
        userWalletInfoObj.setWalletHasCallFriendSession(wInfoResponseBody.getWalletHasCallFriendSession());

        userWalletInfoObj.setWalletMainOfficeCod(wInfoResponseBody.getWalletMainOfficeCod());
        userWalletInfoObj.setWalletBrandLogoUrl(wInfoResponseBody.getWalletBrandLogoUrl());

        //fridge services
        userWalletInfoObj.setWalletFridgeReservationMode(wInfoResponseBody.getWalletFridgeReservationMode());
        userWalletInfoObj.setWalletCurrentFridgeReservationId(wInfoResponseBody.getWalletCurrentFridgeReservationId());
        userWalletInfoObj.setWalletPromoCounter(wInfoResponseBody.getWalletPromoCounter());

        //ticketAutomation
        userWalletInfoObj.setWalletTicketAutomationEnabled(wInfoResponseBody.getWalletTicketAutomationEnabled());
        userWalletInfoObj.setWalletTicketAutomationRequestTimeout(wInfoResponseBody.getWalletTicketAutomationRequestTimeout());
        userWalletInfoObj.setWalletTicketAutomationNetworkIssueThreshold(wInfoResponseBody.getWalletTicketAutomationNetworkIssueThreshold());

        //one_click_payment
        if (wInfoResponseBody.getWalletOnlineRechargeServiceSupportOneClick() != null)
            userWalletInfoObj.setWalletOnlineRechargeServiceSupportOneClick(wInfoResponseBody.getWalletOnlineRechargeServiceSupportOneClick());
        else
            userWalletInfoObj.setWalletOnlineRechargeServiceSupportOneClick(false);

        //ticket history
        if (wInfoResponseBody.getWalletHasTicketHistory() != null)
            userWalletInfoObj.setWalletHasTicketHistory(wInfoResponseBody.getWalletHasTicketHistory());
        else
            userWalletInfoObj.setWalletHasTicketHistory(false);

        //survey
        if (wInfoResponseBody.getWalletSurveyFromAccountNumber() != null)
            userWalletInfoObj.setWalletSurveyFromAccountNumber(wInfoResponseBody.getWalletSurveyFromAccountNumber());
        else
            userWalletInfoObj.setWalletSurveyFromAccountNumber(0);

        //ticket real time refund
        if (wInfoResponseBody.getWalletOnlineRechargeServiceSupportTicketRealTimeRefund() != null)
            userWalletInfoObj.setWalletOnlineRechargeServiceSupportTicketRealTimeRefund(wInfoResponseBody.getWalletOnlineRechargeServiceSupportTicketRealTimeRefund());
        else
            userWalletInfoObj.setWalletOnlineRechargeServiceSupportTicketRealTimeRefund(false);

        //max amount recharging
        if (wInfoResponseBody.getWalletMaxAmount() != null)
            userWalletInfoObj.setWalletMaxAmount(wInfoResponseBody.getWalletMaxAmount());
        else
            userWalletInfoObj.setWalletMaxAmount(new BigDecimal(-1));

        //AC Vm Service
        if (wInfoResponseBody.getWalletPrefixesRegex() != null)
            userWalletInfoObj.setWalletPrefixesRegex(wInfoResponseBody.getWalletPrefixesRegex());
        else
            userWalletInfoObj.setWalletPrefixesRegex("");

        return userWalletInfoObj;
    }


    // The destination the nav host shows; null before it has one.
    public Fragment getCurrentFragment() {
        List<Fragment> fragments = mNavHostFragment.getChildFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(0);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    // Otto delivers posted events only to public methods annotated with @Subscribe that take
    // exactly one parameter, which is the event type.
    @Subscribe
    public void onRefreshNotificationsCounter(SyncNewNotificationsServer.RefreshNotificationsCounter event) {
        setHomeNotificationsCounter();
    }

    @Subscribe
    public void onUpdateNotificationsCounter(SyncNewNotificationsServer.ScheduledRefreshNotificationsCounter event) {
        setHomeNotificationsCounter();
    }

    @Subscribe
    public void onRefreshNotificationEvent(RefreshNotificationEvent event) {
        setHomeNotificationsCounter();
    }

    @Subscribe
    public void onRefreshWalletInfo(RefreshWalletInfoEvent event) {
        onRefreshWalletInfoAfterAutologin();
    }

    // The user's promos are queued and shown one after the other (loadPromoAdv).
    @Subscribe
    public void onShowAdvPromoEvent(ShowAdvPromosEvent event) {
        try (Realm realm = Realm.getDefaultInstance()) {
            for (PromoRealmEntity promo : UserPromoDAO.getAllPromo(realm)) {
                mAdvPromoQueueToSee.add(new PromoClone(promo.getPromoId(), promo.getPromoType()));
            }
        }
        loadPromoAdv();
    }

    // Layout that must contain R.id.fragment_container, which showFragment replaces into.
    protected int getLayoutResId() {
        return R.layout.activity_main_container;
    }

    @Override
    protected Activity getActivityForDispatch() {
        return this;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onCancel(EnableSendGiftDialog dialog) {
    }

    @Override
    public void onCancel(EnableSendMicroCreditDialog dialog) {
    }

    @Override
    public void onCancel(NFCRequestDialog dialog) {
    }

    @Override
    public void onCancel(SettingAfterPurchaseDialog dialog) {
    }

    @Override
    public void onDeleteProfileCancel(DeleteProfileImgDialog dialog) {
    }

    @Override
    public void onFinishButtonClicked(AddPhoneNumCreditTransferDialog dialog) {
    }

    @Override
    public void onIsEmptyQueue() {
    }

    @Override
    public void onLoaderReset(Loader<List<ContactInfo>> loader) {
    }

    @Override
    public void onOK(RequestRefoundAfterConnectionFailedDialog dialog) {
    }

    @Override
    public void onOk(PromoRefusedDialog dialog, InteractiveNotificationEvent event) {
    }

    // Bus event that carries the locally stored credit to subscribers.
    public class CurrentCreditEvent {
        public BigDecimal currentCredit;

        public CurrentCreditEvent(BigDecimal currentCredit) {
            this.currentCredit = currentCredit;
        }
    }


    // As an inner class, each event instance is tied to an enclosing activity instance.
    public class GetNotificationsEvent {

        public GetNotificationsEvent() {
        }
    }

	/**
	 * Posted both on a successful sync and when the sync is cancelled or impossible, so listeners
	 * can stop waiting.
	 */
	public class UpdateProfileInfoSuccess {}

	public class DeleteProfileImgEvent {}

    // These inner classes are not static, so creating an instance needs an instance of this
    // activity. They carry no data and are used as bus event types.
    public class OnSearchVMEvent {
    }

    public class RefreshNewNotificationsCounter {
    }

    // Carries one downloaded page of older notifications to the notifications list.
    public class AddOlderNotificationsEvent {
        public NotificationsResponse notificationsResponse;

        public AddOlderNotificationsEvent(NotificationsResponse notificationsResponse) {
            this.notificationsResponse = notificationsResponse;
        }
    }

    // Posted when older notifications could not be downloaded, with the start id that was
    // requested.
    public class AddOlderOfflineNotificationsEvent {
        public String mOlderStartId;
        public AddOlderOfflineNotificationsEvent(String olderStartId) {
            mOlderStartId = olderStartId;
        }
    }

    public class UpdateProfilePicture { }
    // Java-side callbacks for the recaptcha outcome. They are wrapped in Kotlin lambdas in
    // onGoToRecaptchaChallenge.
    public interface OnTokenSuccess {
        void onSuccess(String token);
    }

    public interface OnError {
        void onError();
    }

    public interface OnCancel {
        void onCancel();
    }

    public class OnRefreshLastItemScrollListener {
    }

    public class RemoveSpinnerFromRecyclerEvent {
    }

    public class AddSpinnerToRecyclerEvent {
    }

    public class HandleBackPressEvent {
    }
}
