package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.util.Log;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.FastDisconnectionEvent;
import com.renrafen.vending.manager.eventbus.event.GoToLoyaltyRulesEvent;
import com.renrafen.vending.manager.eventbus.event.GoToPrivacyPolicyEvent;
import com.renrafen.vending.manager.eventbus.event.GoToTake5RulesEvent;
import com.renrafen.vending.manager.eventbus.event.GoToTermsAndConditionsEvent;
import com.renrafen.vending.manager.eventbus.event.GoToTutorialEvent;
import com.renrafen.vending.manager.eventbus.event.OnShowCreditProblemActivity;
import com.renrafen.vending.manager.eventbus.event.OpenCreditNotificationInPending;
import com.renrafen.vending.manager.eventbus.event.OpenFbSyncDialogEvent;
import com.renrafen.vending.manager.eventbus.event.OpenProfileImgDialog;
import com.renrafen.vending.manager.eventbus.event.TimeChangeEvent;
import com.renrafen.vending.manager.eventbus.event.XpayDeviceRooted;
import com.renrafen.vending.manager.facebook.FacebookManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.errors.ErrorCodes;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager;
import com.renrafen.vending.model.CreditProblemInfo;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.persistence.dao.ContactsStringDAO;
import com.renrafen.vending.persistence.dao.LogDAO;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.LogRealmEntity;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener;
import com.renrafen.vending.ui.widget.dialogs.AddPhoneNumCreditTransferDialog;
import com.renrafen.vending.ui.widget.dialogs.AfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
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
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.logdatamodel.EventModel;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;

import retrofit2.HttpException;

/**
 * This is the main screen. It handles bus events for navigation and error dialogs, Facebook login
 * callbacks, and credit-problem ticket submission, and it hosts the listeners for its many dialogs
 * and fragments.
 */
public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener, ErrorDialog.ErrorDialogListener,
        FacebookCallback<LoginResult>, FbSyncCheckDialog.FbSyncCheckDialogListener, DeleteProfileImgDialog.DeleteProfileImgDialogListener,
        AfterPurchaseDialog.AfterPurchaseDialogListener, LinkedListFirstEventNotifier.OnFirstEventQueueListener, EnableSendGiftDialog.EnableSendGiftDialogListener,
        EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener, SettingsFragment.UpdateSettingInterface, ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener, LoaderManager.LoaderCallbacks<List<ContactInfo>>, PromoRefusedDialog.PromoRefusedDialogListener, RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener,
        ConfirmOneClickDialog.ConfirmOneClickDialogListener, NewProfileFragment.ProfileChangesListener, NFCRequestDialog.NFCRequestDialogListener, XPayNoticeDialog.XPayNoticeDialogListener,
        CardNfcFragment.CardNfcListener, BaseLoadingListener, TicketAlredyOpenedDialog.TicketAlredyOpenedListener, SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener, BottomSheetListDialog.OnBottomSheetListDialogListener, BottomNavigationView.OnNavigationItemSelectedListener, AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener, UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    public static final String TAG;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private String mFbId;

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
        startActivityForResult(intent, 19);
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
        startActivityForResult(intent, 9);
    }

    @Subscribe
    public void onGoToLoyaltyTutorialEventClicked(GoToLoyaltyRulesEvent event) {
        if (!OSUtils.hasInternetConnection(this)) {
            AlertDialogManager.INSTANCE.showNewAlertDialog(this, new Alert.FullscreenWithMessage(R.string.notice_dialog_title, getString(R.string.error_no_internet_connection),R.string.generic_close, null, null, null, null), null);
            return;
        }
        Intent intent = new Intent(this, SlideTutorialActivity.class);
        intent.putExtra("SCREEN_TYPE", "LOYALTY_TUTORIAL");
        startActivityForResult(intent, 9);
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

    private String mFbAccessToken;
    private String mBleAddressToSend;
    private CreditProblemInfo mProblemInfoToSend;
    private List<ContactInfo> mFBFriendsList =new ArrayList<>();
    /**
     * A single dialog instance is created with the activity and reused for every ticket
     * submission.
     */
    private ProgressDialog mProgressDialog = ProgressDialog.newInstance(R.string.please_wait);
    private final RecoveryTransactionManager recoveryTransactionManager = new RecoveryTransactionManager();

    @Override
    protected void onDestroy() {
        // Unregistering comes before super.onDestroy so the HTTP manager stops calling back into
        // this activity before it is torn down.
        HttpManager.getInstance().unregisterHttpManager(this);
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
}
