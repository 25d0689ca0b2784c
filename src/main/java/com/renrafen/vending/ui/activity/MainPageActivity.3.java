package com.renrafen.vending.ui.activity;

import android.app.LoaderManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.HttpErrorManager;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.receiver.NotificationTrampolineReceiver;
import com.renrafen.vending.manager.receiver.NotificationsReceiver;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.missing_data_request.CompleteProfileActivity;
import com.renrafen.vending.ui.onboarding.OnboardingActivity;
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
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
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import notification.PushNotificationManager;

import retrofit2.HttpException;

public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener,
        ErrorDialog.ErrorDialogListener, FacebookCallback<LoginResult>, FbSyncCheckDialog.FbSyncCheckDialogListener,
        DeleteProfileImgDialog.DeleteProfileImgDialogListener, AfterPurchaseDialog.AfterPurchaseDialogListener,
        LinkedListFirstEventNotifier.OnFirstEventQueueListener, EnableSendGiftDialog.EnableSendGiftDialogListener,
        EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener, SettingsFragment.UpdateSettingInterface,
        ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener,
        LoaderManager.LoaderCallbacks<List<ContactInfo>>,
        PromoRefusedDialog.PromoRefusedDialogListener,
        RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener,
        ConfirmOneClickDialog.ConfirmOneClickDialogListener, NewProfileFragment.ProfileChangesListener,
        NFCRequestDialog.NFCRequestDialogListener, XPayNoticeDialog.XPayNoticeDialogListener,
        CardNfcFragment.CardNfcListener, BaseLoadingListener, TicketAlredyOpenedDialog.TicketAlredyOpenedListener,
        SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener,
        BottomSheetListDialog.OnBottomSheetListDialogListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
        UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    // Bus event that carries the locally stored credit to subscribers.
    public class CurrentCreditEvent {
        public BigDecimal currentCredit;

        public CurrentCreditEvent(BigDecimal currentCredit) {
            this.currentCredit = currentCredit;
        }
    }


    BottomNavigationView bottomNavigationView;
    private boolean doAutomaticLogin;
    public ImageView imageAccountView;
    NavController mNavController;
    NavGraph mNavGraph;

    private String profileImgLink;
    private boolean shouldShowPopUp = true;
    public NavHostFragment mNavHostFragment;
    private final CompositeDisposable disposables = new CompositeDisposable();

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

                            // The cast applies to density alone, so it is truncated before the
                            // multiply: a density of 2.75 gives 2 * 24 = 48 px, not 66, and 1.5
                            // gives 24 px.
                            int targetHeight = (int) getResources().getDisplayMetrics().density * 24;
                            int targetWidth = (int) getResources().getDisplayMetrics().density * 24;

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
            String mAccessToken = (String) UserDAO.getOAuthTokens().get("accessToken");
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
}
