package com.renrafen.vending.ui.activity;
import android.Manifest;
import android.app.LoaderManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.NfcManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.OpenDiscountsAndPromoActivityEvent;
import com.renrafen.vending.manager.eventbus.event.OpenSendMicroCreditActivityEvent;
import com.renrafen.vending.manager.eventbus.event.SetOverlayOnRecyclerViewHomePage;
import com.renrafen.vending.manager.eventbus.event.ShowStartConnectionError;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.receiver.ReceiverManager;
import com.renrafen.vending.manager.runtimepermissions.RuntimePermissionManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.FilterContactsResponse;
import com.renrafen.vending.persistence.dao.ContactsStringDAO;
import com.renrafen.vending.persistence.dao.LogDAO;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.ContactsStringRealmEntity;
import com.renrafen.vending.persistence.entity.LogRealmEntity;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.notificationDetail.NewNotificationDetailActivity;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.utils.CircleTransformation;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener;
import com.renrafen.vending.ui.widget.dialogs.AddPhoneNumCreditTransferDialog;
import com.renrafen.vending.ui.widget.dialogs.AfterPurchaseDialog;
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
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.AppInitData;
import com.renrafen.vending.util.logger.logdatamodel.EventModel;
import com.renrafen.vending.util.logger.logdatamodel.ExpiredSessionData;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import dagger.hilt.android.AndroidEntryPoint;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.util.List;

@AndroidEntryPoint
public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener, ErrorDialog.ErrorDialogListener, FacebookCallback<LoginResult>, FbSyncCheckDialog.FbSyncCheckDialogListener, DeleteProfileImgDialog.DeleteProfileImgDialogListener, AfterPurchaseDialog.AfterPurchaseDialogListener, LinkedListFirstEventNotifier.OnFirstEventQueueListener, EnableSendGiftDialog.EnableSendGiftDialogListener, EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener, SettingsFragment.UpdateSettingInterface, ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener, LoaderManager.LoaderCallbacks<List<ContactInfo>>, PromoRefusedDialog.PromoRefusedDialogListener, RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener, ConfirmOneClickDialog.ConfirmOneClickDialogListener, NewProfileFragment.ProfileChangesListener, NFCRequestDialog.NFCRequestDialogListener, XPayNoticeDialog.XPayNoticeDialogListener, CardNfcFragment.CardNfcListener, BaseLoadingListener, TicketAlredyOpenedDialog.TicketAlredyOpenedListener, SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener, BottomSheetListDialog.OnBottomSheetListDialogListener, BottomNavigationView.OnNavigationItemSelectedListener, AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener, UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    /**
     * Starts true, so the terms check runs unless something turns it off.
     */
    private boolean shouldShowPrivacy = true;

    private boolean doAutomaticLogin;

    public NavHostFragment mNavHostFragment;

    NavController mNavController;

    private String profileImgLink;


    /**
     * Holds the log-send subscription so it can be disposed together with the others.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    private ReceiverManager mReceiveManager;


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

                    // The Facebook path needs both the "fb" marker and a non-empty access token.
                    // Any other user takes the credential path.
                    if ("fb".equalsIgnoreCase(userEntity.getFbPinCode()) && !userEntity.getAccessToken().isEmpty()) {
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


}
