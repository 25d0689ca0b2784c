package com.renrafen.vending.ui.activity;
import android.Manifest;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.NfcManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.FirstVMPurchase;
import com.renrafen.vending.manager.eventbus.event.NewNotificationEvent;
import com.renrafen.vending.manager.eventbus.event.NewPromoEvent;
import com.renrafen.vending.manager.eventbus.event.OnShowSelectVMForReportActivity;
import com.renrafen.vending.manager.eventbus.event.OpenReportFaultActivityEvent;
import com.renrafen.vending.manager.eventbus.event.PullToRefreshNotificationEvent;
import com.renrafen.vending.manager.eventbus.event.RefreshPromoEvent;
import com.renrafen.vending.manager.eventbus.event.RefreshUILastTransaction;
import com.renrafen.vending.manager.eventbus.event.ShowFirstConnectionEvent;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.errors.ErrorCodes;
import com.renrafen.vending.manager.network.http.errors.ErrorResponse;
import com.renrafen.vending.manager.network.http.messages.LoginRequestFailed;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.receiver.ReceiverManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.TypeListNotificationDirection;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.NotificationsResponse;
import com.renrafen.vending.persistence.dao.NotificationsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.NotificationsFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.fragment.TransactionsHistoryFragment;
import com.renrafen.vending.ui.main_page.home.HomePageFragment;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener;
import com.renrafen.vending.ui.widget.dialogs.AddPhoneNumCreditTransferDialog;
import com.renrafen.vending.ui.widget.dialogs.AfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.AppDialog;
import com.renrafen.vending.ui.widget.dialogs.ConfirmOneClickDialog;
import com.renrafen.vending.ui.widget.dialogs.DeleteProfileImgDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendGiftDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendMicroCreditDialog;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.FbSyncCheckDialog;
import com.renrafen.vending.ui.widget.dialogs.FirstConnectionDialog;
import com.renrafen.vending.ui.widget.dialogs.NFCRequestDialog;
import com.renrafen.vending.ui.widget.dialogs.PromoRefusedDialog;
import com.renrafen.vending.ui.widget.dialogs.ReportCreditProblemOnCurrentWalletDialog;
import com.renrafen.vending.ui.widget.dialogs.RequestRefoundAfterConnectionFailedDialog;
import com.renrafen.vending.ui.widget.dialogs.SettingAfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.UserNotRegisteredDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.ExpiredSessionData;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.os.SettingsHelper;
import com.squareup.otto.Subscribe;

import dagger.hilt.android.AndroidEntryPoint;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.io.IOException;
import java.util.List;
import java.util.Queue;

import retrofit2.HttpException;

@AndroidEntryPoint
public class MainPageActivity extends Hilt_MainPageActivity implements
        XPayErrorDialog.XPayErrorDialogListener,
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
        ConfirmOneClickDialog.ConfirmOneClickDialogListener, NewProfileFragment.ProfileChangesListener,
        NFCRequestDialog.NFCRequestDialogListener,
        XPayNoticeDialog.XPayNoticeDialogListener, CardNfcFragment.CardNfcListener, BaseLoadingListener,
        TicketAlredyOpenedDialog.TicketAlredyOpenedListener,
        SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener,
        BottomSheetListDialog.OnBottomSheetListDialogListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
        UserNotRegisteredDialog.UserNotRegisteredDialogListener{

    /*
    Variables
     */
    private int[] mIdNewNotificationsArray;
    private int[] mIdReadNotSendNotificationsArray;
    public NavHostFragment mNavHostFragment;
    private String mOlderStartId;

    private ReceiverManager mReceiveManager;

    // The queue is built with this activity as its listener, so adding a dialog reaches the
    // activity's queue callback.
    public Queue<AppDialog> mFirstEventsDialogsQueue = new LinkedListFirstEventNotifier<AppDialog>(this);

    private enum AutoLoginType {
        NORMAL, AFTER_TAP_NFC
    }

    /*
    Bluetooth
     */
    private boolean hasMultiplePermission = false;
    private boolean isBleOn = false;
    
    // Set only after an automatic login succeeds.
    public boolean hasAutologinBeenPerformed = false;

    // AFTER_TAP_NFC makes a successful automatic login continue into the BLE connection flow.
    private AutoLoginType autoLoginType = AutoLoginType.NORMAL;

    // Read only after an automatic login succeeds. A null value skips the NFC follow-up.
    private String mBleAddressFromNfc = null;
    private boolean mIntentFromNfc = false;


    // Holds every network subscription started by this activity so they can be disposed together.
    private final CompositeDisposable disposables = new CompositeDisposable();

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


}
