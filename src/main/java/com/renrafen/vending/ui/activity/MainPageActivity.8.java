package com.renrafen.vending.ui.activity;

import android.app.LoaderManager;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.accessibility.SmartVendingAccessibilityManager;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.HandleProgressBarInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.InitPaymentClient;
import com.renrafen.vending.manager.eventbus.event.ResetCreditPackageChoosen;
import com.renrafen.vending.manager.eventbus.event.ResetSwitchEvent;
import com.renrafen.vending.manager.facebook.FacebookManager;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.receiver.NotificationsReceiver;
import com.renrafen.vending.manager.thread.SyncCreditWithServerNew;
import com.renrafen.vending.manager.thread.SyncNewNotificationsServer;
import com.renrafen.vending.manager.thread.custom.ResubmittingScheduledThreadPoolExecutor;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.CardNfcInfo;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.persistence.dao.NotificationsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.CreditRechargeFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.new_nfc_card_binding.BindNfcCardFragment;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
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
import com.renrafen.vending.ui.widget.dialogs.PromoRefusedDialog;
import com.renrafen.vending.ui.widget.dialogs.ReportCreditProblemOnCurrentWalletDialog;
import com.renrafen.vending.ui.widget.dialogs.RequestRefoundAfterConnectionFailedDialog;
import com.renrafen.vending.ui.widget.dialogs.SettingAfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.UserNotRegisteredDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.logger.logdatamodel.SyncCreditLogData;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import login_activity.LoginActivity;

public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener,
        ErrorDialog.ErrorDialogListener, FacebookCallback<LoginResult>, FbSyncCheckDialog.FbSyncCheckDialogListener,
        DeleteProfileImgDialog.DeleteProfileImgDialogListener, AfterPurchaseDialog.AfterPurchaseDialogListener,
        LinkedListFirstEventNotifier.OnFirstEventQueueListener,
        EnableSendGiftDialog.EnableSendGiftDialogListener,
        EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener, SettingsFragment.UpdateSettingInterface,
        ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener,
        LoaderManager.LoaderCallbacks<List<ContactInfo>>,
        PromoRefusedDialog.PromoRefusedDialogListener, RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener,
        ConfirmOneClickDialog.ConfirmOneClickDialogListener,
        NewProfileFragment.ProfileChangesListener,
        NFCRequestDialog.NFCRequestDialogListener,
        XPayNoticeDialog.XPayNoticeDialogListener,
        CardNfcFragment.CardNfcListener,
        BaseLoadingListener,
        TicketAlredyOpenedDialog.TicketAlredyOpenedListener,
        SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener,
        BottomSheetListDialog.OnBottomSheetListDialogListener,
        BottomNavigationView.OnNavigationItemSelectedListener, AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
        UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    private static ScheduledExecutorService scheduler;

    private static ScheduledExecutorService schedulerNewNotificationTask;
    private static ScheduledExecutorService schedulerSyncTask;
    public static boolean mFromCamera;
    public static final String TAG = MainPageActivity.class.getSimpleName();

    private TextView mHeaderLocalCredit;
    private Menu mMenu;
    private boolean shouldShowPopUp=true;

    public Queue<AppDialog> mFirstEventsDialogsQueue = new LinkedListFirstEventNotifier<>(this);
    public NavHostFragment mNavHostFragment;
    BottomNavigationView bottomNavigationView;
    public static Map<CardNfcInfo, Boolean> cardInfo;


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
        // static field so the static stopScheduledServerTask can shut it down.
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
        startActivityForResult(intent, 2);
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

    // As an inner class, each event instance is tied to an enclosing activity instance.
    public class GetNotificationsEvent {

        public GetNotificationsEvent() {
        }
    }

    public class CurrentCreditEvent {

        public BigDecimal currentCredit;

        public CurrentCreditEvent(BigDecimal currentCredit) {
            this.currentCredit = currentCredit;
        }

    }

}
