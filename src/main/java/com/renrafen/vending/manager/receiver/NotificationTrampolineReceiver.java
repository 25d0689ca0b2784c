/*
 * Decides where a tapped push notification leads, based on the logged-in state, the
 * NOTIFICATION_TYPE extra, and the activity LifecycleManager reports as current. With no logged-in
 * user nothing happens. With ConnectionActivity on top, only a preference flag is saved. With
 * ActivityFrontOfficeQP on top, the notification is dropped. When MainPageActivity is visible, the
 * type chooses between the main page, a promo bus event, the loyalty screen and the detail flow.
 * Otherwise the choice also depends on whether a current activity exists and what it is, and
 * EMAIL_CONFIRMED reads the logged user's registration status from Realm to choose between
 * confirming user info and the main page. Every screen is started with FLAG_ACTIVITY_NEW_TASK so
 * the application context can launch it.
 */
package com.renrafen.vending.manager.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.NewPromoEvent;
import com.renrafen.vending.manager.lifecycle.LifecycleManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.model.type.ServiceListType;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.activity.ConfirmUserInfoActivity;
import com.renrafen.vending.ui.activity.LoyaltyActivity;
import com.renrafen.vending.ui.activity.MainPageActivity;
import com.renrafen.vending.ui.connection.ConnectionActivity;
import com.renrafen.vending.ui.fragment.NotificationsFragment;
import com.renrafen.vending.ui.notificationDetail.NewNotificationDetailActivity;
import com.renrafen.vending.ui.notificationDetail.utils.NotificationManager;
import com.renrafen.vending.ui.onboarding.OnboardingActivity;

import io.realm.Realm;

import it.evroza.xpay.webviews.ActivityFrontOfficeQP;

import java.util.List;

public class NotificationTrampolineReceiver {

    /**
     * Extra key set on main page intents this class builds, marking them as coming from a
     * notification.
     */
    public static String FROM_NOTIFICATION_RECEIVER = "FROM_NOTIFICATION_RECEIVER";

    /**
     * These keys are read from the incoming notification intent and written again on the intents
     * this class starts.
     */
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String NOTIFICATION_BRAND = "NOTIFICATION_BRAND";
    public static final String NOTIFICATION_TAB_DIRECTION = "NOTIFICATION_TAB_DIRECTION";
    public static final String NOTIFICATION_DETAIL_DIRECTION = "NOTIFICATION_DETAIL_DIRECTION";

    public static final String TAG = "NotificationTrampolineReceiver";

    public static void handleNotificationTrampoline(Context context, Intent intent) {

        Log.d(TAG, "Push notification received");

        // Without a logged-in user the notification is dropped and no screen opens.
        if (UserDAO.isUserLoggedIn()) {

            String notificationType = intent.getStringExtra(NOTIFICATION_TYPE);
            // May be null when no activity is tracked; the else branch further down handles that
            // case.
            Activity currentActivity = LifecycleManager.get((SmartVendingApplication) context.getApplicationContext()).getmCurrentActivity();
            if (currentActivity instanceof ConnectionActivity) {
                // Only the preference is written; no screen is opened while the connection screen
                // is in front.
                SharedPreferenceManager.get().save("PROMO_DOWNLOAD_FROM_CONN_ACTIVITY", true);
            } else if (!(currentActivity instanceof ActivityFrontOfficeQP)) {
                // The visible main page can take the notification in place, so most types avoid
                // building a new task stack here.
                if (LifecycleManager.get((SmartVendingApplication) context.getApplicationContext()).isMainPageActivityVisible()) {
                    switch (notificationType) {
                        case "EMAIL_CONFIRMED":
                            // This path and the BEGIN_SURVEY path both go through
                            // goToMainPageActivity, which always tags the intent with type
                            // EMAIL_CONFIRMED.
                            goToMainPageActivity(context, UserDAO.getUserId());
                            break;
                        case "BEGIN_SURVEY":
                            goToMainPageActivity(context, UserDAO.getUserId());
                            break;
                        case "PROMO":
                            // A promo only posts a NewPromoEvent on the bus; no activity is
                            // started.
                            BusManager.getInstance().post(new NewPromoEvent());
                            break;
                        case "LOYALTY_GENERAL":
                            // The loyalty screen opens only if the current wallet has the notified
                            // brand and offers the STARS service; otherwise nothing happens.
                            startLoyaltyActivityIfPresent(context, intent.getStringExtra(NOTIFICATION_BRAND));
                            break;
                        case "GENERAL":
                        case "STANDARD":
                        case "MERGE_PROFILE_REQUEST":
                        case "PAGOPA":
                        // The named types share the default path, so any unlisted type also opens
                        // the notification detail flow.
                        default:
                            startNotificationDetailActivity(context, intent);
                            break;
                    }
                } else {
                    if (currentActivity != null) {
                        // This is checked before the onboarding test, so a loyalty notification is
                        // handled even while onboarding is in front.
                        if (notificationType.equals("LOYALTY_GENERAL")) {
                            startLoyaltyActivityIfPresent(context, intent.getStringExtra(NOTIFICATION_BRAND));
                        } else if (!(currentActivity instanceof OnboardingActivity)) {
                            // The main page is current here but not visible (the visible case was
                            // handled above), so the detail flow is used.
                            if (currentActivity instanceof MainPageActivity) {
                                startNotificationDetailActivity(context, intent);
                            } else if (canNavigateToMainPage(notificationType)) {
                                Intent i = new Intent(currentActivity, MainPageActivity.class);
                                i.putExtra(FROM_NOTIFICATION_RECEIVER, true);
                                i.putExtra(NOTIFICATION_TYPE, notificationType);
                                currentActivity.startActivity(i);
                                // The previous activity is finished after the start, so Back does
                                // not return to it.
                                currentActivity.finish();
                            } else {
                                // LOYALTY_PROMO and CREDIT reach the detail flow here; only
                                // EMAIL_CONFIRMED goes to the registration status check.
                                if (!notificationType.equals("EMAIL_CONFIRMED")) {
                                    startNotificationDetailActivity(context, intent);
                                } else {
                                    try (Realm realm = Realm.getDefaultInstance()) {
                                        UserRealmEntity user = RealmManager.INSTANCE.getLoggedUser(realm);
                                        if (user != null && user.getRegistrationStatus() != null) {
                                            // Only these two statuses lead anywhere; a missing
                                            // user, a null status or any other status starts no
                                            // screen.
                                            switch (user.getRegistrationStatus()) {
                                                case "USER_INFO_NOT_CONFIRMED":
                                                    // Starting Confirm user into info
                                                    startOnConfirmUserInfo(context, UserDAO.getUserId());
                                                    break;
                                                case "REGISTRATION_COMPLETED":
                                                    goToMainPageActivity(context, UserDAO.getUserId());
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // With no tracked activity, every type except EMAIL_CONFIRMED, including
                        // PROMO and LOYALTY_GENERAL, goes to the detail flow.
                        if (notificationType.equals("EMAIL_CONFIRMED")) {
                            try (Realm realm = Realm.getDefaultInstance()) {
                                UserRealmEntity user = RealmManager.INSTANCE.getLoggedUser(realm);
                                if (user != null && user.getRegistrationStatus() != null) {
                                    switch (user.getRegistrationStatus()) {
                                        case "USER_INFO_NOT_CONFIRMED":
                                            // Starting Confirm user into info
                                            startOnConfirmUserInfo(context, UserDAO.getUserId());
                                            break;
                                        case "REGISTRATION_COMPLETED":
                                            goToMainPageActivity(context, UserDAO.getUserId());
                                            break;
                                    }
                                }
                            }
                        } else {
                            startNotificationDetailActivity(context, intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the unconfirmed-email preference, records ONBOARDING_CREATE_WALLET in analytics and
     * in the user's Realm registration status, then opens onboarding on fragment index 0.
     */
    private void startOnBoarding(Context context, String userId) {
        //RESETTING SHARED PREFERENCES FOR USER IS NOT CONFIRMED
        if (!SharedPreferenceManager.get().getString("USER_EMAIL_NOT_CONFIRMED", "null").equals(""))
            SharedPreferenceManager.get().save("USER_EMAIL_NOT_CONFIRMED", "");

        AnalyticsManager.getInstance(context).logFirebaseOnBoardingStatus("ONBOARDING_CREATE_WALLET");
        RealmManager.INSTANCE.setUserRegistration(userId, "ONBOARDING_CREATE_WALLET");
        Intent intentOnboarding = new Intent(context, OnboardingActivity.class);
        intentOnboarding.putExtra("frgToLoad", 0);
        intentOnboarding.putExtra("FROM_NOTIFICATION_MULTI_WALLET", true);
        intentOnboarding.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentOnboarding);
    }

    /**
     * Clears the unconfirmed-email preference the same way, then opens ConfirmUserInfoActivity
     * with the user id under USER_ID_KEY.
     */
    public static void startOnConfirmUserInfo(Context context, String userId) {
        //RESETTING SHARED PREFERENCES FOR USER IS NOT CONFIRMED
        if (!SharedPreferenceManager.get().getString("USER_EMAIL_NOT_CONFIRMED", "null").equals(""))
            SharedPreferenceManager.get().save("USER_EMAIL_NOT_CONFIRMED", "");
        Intent intentConfirm = new Intent(context, ConfirmUserInfoActivity.class);
        intentConfirm.putExtra("USER_ID_KEY", userId);
        intentConfirm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentConfirm);
    }

    /**
     * Fixed extras turn off automatic login and connecting, mark legal content as accepted and a
     * first access, and label the intent as an EMAIL_CONFIRMED notification whatever the caller's
     * type was.
     */
    public static void goToMainPageActivity(Context context, String userId) {
        //RESETTING SHARED PREFERENCES FOR USER IS NOT CONFIRMED
        if (!SharedPreferenceManager.get().getString("USER_EMAIL_NOT_CONFIRMED", "null").equals(""))
            SharedPreferenceManager.get().save("USER_EMAIL_NOT_CONFIRMED", "");
        Intent intentMain = new Intent(context, MainPageActivity.class);
        intentMain.putExtra("doAutomaticLogin", false);
        intentMain.putExtra("LEGAL_CONTENT_ACCEPTED", true);
        intentMain.putExtra("EXTRA_DO_NOT_CONNECT", true);
        intentMain.putExtra("FIRST_ACCESS", true);
        intentMain.putExtra(FROM_NOTIFICATION_RECEIVER, true);
        intentMain.putExtra(NOTIFICATION_TYPE, "EMAIL_CONFIRMED");
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentMain);
    }

    /**
     * Returns the name of the last wallet whose brand equals the argument, because the loop never
     * breaks; with no match it returns "". Example: wallets (brand X, "a") then (brand X, "b")
     * give "b".
     */
    private String getMoreBrandInfo(String brand) {
        try (Realm realm = Realm.getDefaultInstance()) {
            String userId = UserDAO.getLoggedUserId();
            String walletName = "";
            List<WalletRealmEntity> wallets = RealmManager.INSTANCE.getWalletListByUser(realm, userId);
            for (int i = 0; i < wallets.size(); i++) {
                if (wallets.get(i).getWalletBrand().equals(brand)) {
                    walletName = wallets.get(i).getWalletName();
                }
            }
            return walletName;
        }
    }

    /**
     * Opens the loyalty screen only when all three nested conditions hold: a current wallet
     * exists, its brand matches, and its priority services include STARS.
     */
    private static void startLoyaltyActivityIfPresent(Context context, String brand) {
        try (Realm realmInstance = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
            if (currentWallet != null && currentWallet.getWalletBrand().equals(brand))
                if (currentWallet.getWalletServicePriorityItems() != null)
                    if (currentWallet.getWalletServicePriorityItems().stream().anyMatch(e -> e.getServiceType().equals(ServiceListType.STARS.name()))) {
                        Activity currentActivity = LifecycleManager.get((SmartVendingApplication) context.getApplicationContext()).getmCurrentActivity();
                        // Skips the start when the loyalty screen is already current, so no second
                        // copy is stacked.
                        if (!(currentActivity instanceof LoyaltyActivity)) {
                            Intent intent = new Intent(context, LoyaltyActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
        }
    }

    /**
     * Chooses between opening the detail screen directly and opening the main page with a request
     * to show the detail.
     */
    private static void startNotificationDetailActivity(Context context, Intent intent) {
        try (Realm realmInstance = Realm.getDefaultInstance()) {
            LifecycleManager lifeCycleManager = LifecycleManager.get((SmartVendingApplication) context.getApplicationContext());
            Activity currentActivity = lifeCycleManager.getmCurrentActivity();

            // When a detail screen is already in front, the new notification opens nothing.
            if (!(currentActivity instanceof NewNotificationDetailActivity)) {
                Intent i;

                // The && binds first: a true result needs either the main page as current activity
                // while the app is in the background, or the main page visible.
                if ((lifeCycleManager.isInBackground() && currentActivity instanceof MainPageActivity || lifeCycleManager.isMainPageActivityVisible())) {
                    // Types that isGeneralOrStandard rejects open the detail screen directly;
                    // accepted types go through the main page.
                    if (!NotificationManager.INSTANCE.isGeneralOrStandard(intent.getStringExtra(NOTIFICATION_TYPE))) {
                        i = new Intent(context, NewNotificationDetailActivity.class);
                        i.putExtra(NotificationsFragment.NOTIFICATION_OBJ, intent.getSerializableExtra(NotificationsFragment.NOTIFICATION_OBJ));
                        i.putExtra(NOTIFICATION_ID, intent.getStringExtra(NOTIFICATION_ID));
                        i.putExtra(NOTIFICATION_TYPE, intent.getStringExtra(NOTIFICATION_TYPE));

                    } else {
                        i = new Intent(context, MainPageActivity.class);
                        i.putExtra(NOTIFICATION_ID, intent.getStringExtra(NOTIFICATION_ID));
                        i.putExtra(NOTIFICATION_TYPE, intent.getStringExtra(NOTIFICATION_TYPE));
                        // The direction flag, together with the id and the notification object,
                        // lets the main page open the detail itself.
                        i.putExtra(NOTIFICATION_DETAIL_DIRECTION, true);
                        i.putExtra(NotificationsFragment.NOTIFICATION_OBJ, intent.getSerializableExtra(NotificationsFragment.NOTIFICATION_OBJ));
                        i.putExtra(NotificationTrampolineReceiver.FROM_NOTIFICATION_RECEIVER, true);
                    }

                } else {
                    // This intent is the same as the one built for general and standard types, so
                    // outside the main page states every type goes through the main page.
                    i = new Intent(context, MainPageActivity.class);
                    i.putExtra(NOTIFICATION_ID, intent.getStringExtra(NOTIFICATION_ID));
                    i.putExtra(NOTIFICATION_TYPE, intent.getStringExtra(NOTIFICATION_TYPE));
                    i.putExtra(NOTIFICATION_DETAIL_DIRECTION, true);
                    i.putExtra(NotificationsFragment.NOTIFICATION_OBJ, intent.getSerializableExtra(NotificationsFragment.NOTIFICATION_OBJ));
                    i.putExtra(NotificationTrampolineReceiver.FROM_NOTIFICATION_RECEIVER, true);
                }

                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    /**
     * Returns false only for LOYALTY_PROMO, EMAIL_CONFIRMED and CREDIT; every other type, unknown
     * ones included, may restart the main page.
     */
    private static boolean canNavigateToMainPage(String notificationType) {
        switch (notificationType) {
            case "LOYALTY_PROMO":
            case "EMAIL_CONFIRMED":
            case "CREDIT":
                return false;
            default:
                return true;
        }
    }
}
