/*
 * Routes push-notification broadcasts either to a screen launch or to an event-bus post, depending
 * on which activity the LifecycleManager reports as current. onReceive acts only for a logged-in
 * user. It drops the broadcast while the connection or XPay front-office screen is in front. When
 * the main page is visible it dispatches by notification type; otherwise it chooses among the
 * loyalty, confirm-user-info, main-page and notification-detail launches. The private helpers
 * build their intents with FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
 * started from a non-activity context such as a receiver's. Each helper that needs Realm opens its
 * own instance in try-with-resources, so the instance is closed before the helper returns.
 */
package com.renrafen.vending.manager.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.NewNotificationEvent;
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

public class NotificationsReceiver extends BroadcastReceiver {
    public static final String TAG = NotificationsReceiver.class.getSimpleName();
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

    public static final String NOTIFICATION_TAB_DIRECTION = "NOTIFICATION_TAB_DIRECTION";
    public static final String NOTIFICATION_DETAIL_DIRECTION = "NOTIFICATION_DETAIL_DIRECTION";
    public static final String NOTIFICATION_BRAND = "NOTIFICATION_BRAND";

    /**
     * Extra key set on MainPageActivity launches made from this receiver, so that screen can tell
     * it was opened by a notification.
     */
    public static String FROM_NOTIFICATION_RECEIVER = "FROM_NOTIFICATION_RECEIVER";

    /**
     * Each construction registers the new receiver instance with the shared bus.
     */
    public NotificationsReceiver() {
        BusManager.getInstance().register(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Push notification received");
        // For a logged-out user the broadcast is ignored entirely.
        if (UserDAO.isUserLoggedIn()) {
            // The type is expected to be present: the switch and the equals calls below throw
            // NullPointerException when the extra is missing.
            String notificationType = intent.getStringExtra(NOTIFICATION_TYPE);
            LifecycleManager lifecycleManager = LifecycleManager.get((SmartVendingApplication) context.getApplicationContext());
            Activity activity = lifecycleManager.getmCurrentActivity();
            if (activity instanceof ConnectionActivity) {
                // Instead of navigating, only the PROMO_DOWNLOAD_FROM_CONN_ACTIVITY preference is
                // set to true, and nothing else is done with this broadcast.
                SharedPreferenceManager.get().save("PROMO_DOWNLOAD_FROM_CONN_ACTIVITY", true);
                return;
            }

            // Notifications are ignored while the XPay front office is shown
            if (activity instanceof ActivityFrontOfficeQP) {
                return;
            }

            // Main page visible: PROMO posts NewPromoEvent for bus subscribers, BEGIN_SURVEY and
            // EMAIL_CONFIRMED relaunch MainPageActivity, the listed account types open the detail
            // flow, and any other type posts NewNotificationEvent. The return at the end keeps the
            // branches below from also running.
            if (LifecycleManager.get((SmartVendingApplication) context.getApplicationContext()).isMainPageActivityVisible()) {
                switch (notificationType) {
                    case "PROMO":
                        BusManager.getInstance().post(new NewPromoEvent());
                        break;
                    case "BEGIN_SURVEY":
                    case "EMAIL_CONFIRMED":
                        goToMainPageActivity(context, UserDAO.getUserId(), notificationType);
                        break;

                    case "LOYALTY_GENERAL":
                        startLoyaltyActivityIfPresent(context, intent.getStringExtra(NOTIFICATION_BRAND));
                        break;

                    case "CREDIT":
                    case "GIFT":
                    case "CALLFRIEND_GIFT":
                    case "CALLFRIEND_CREDIT":
                    case "CALLFRIEND_STARS":
                    case "PAGOPA":
                    case "MERGE_PROFILE_REQUEST":
                    case "UPGRADE_APP":
                    case "GIFT_SNACK":
                    case "GIFT_COLD":
                    case "GIFT_NON_FOOD":
                    case "GIFT_MIXED":
                    case "GET_PURCHASES_LIST":
                        startNotificationDetailActivity(context, intent);
                        break;
                    default:
                        BusManager.getInstance().post(new NewNotificationEvent());
                        break;
                }
                return;
            }
            // An app activity is current, but the main page is not visible.
            if (activity != null) {
                // LOYALTY_GENERAL is checked before the activity type, so it reaches the loyalty
                // check even during onboarding.
                if (notificationType.equals("LOYALTY_GENERAL")) {
                    startLoyaltyActivityIfPresent(context, intent.getStringExtra(NOTIFICATION_BRAND));
                    return;
                }
                if (activity instanceof OnboardingActivity) {
                    //Nessuna azione durante l'onboarding
                } else if (activity instanceof MainPageActivity) {
                    // MainPageActivity is current but not visible, for example while the app is in
                    // the background, so the detail flow decides how to reach it.
                    startNotificationDetailActivity(context, intent);
                } else {
                    // For a permitted type the current screen is replaced. For example, "PROMO"
                    // makes canNavigateToMainPage return true, so MainPageActivity starts with the
                    // origin marker and type, and finish() removes the previous screen from the
                    // back stack.
                    if (canNavigateToMainPage(notificationType)) {
                        Intent i = new Intent(activity, MainPageActivity.class);
                        i.putExtra(FROM_NOTIFICATION_RECEIVER, true);
                        i.putExtra(NOTIFICATION_TYPE, notificationType);
                        activity.startActivity(i);
                        activity.finish();
                    } else {
                        // EMAIL_CONFIRMED depends on the stored registration status. A missing
                        // user, a null status or any status other than the two listed does
                        // nothing.
                        if (notificationType.equals("EMAIL_CONFIRMED")) {
                            try (Realm realm = Realm.getDefaultInstance()) {
                                UserRealmEntity userRealmEntity = RealmManager.INSTANCE.getLoggedUser(realm);
                                //Verifico lo stato di conferma dei dati
                                if (null != userRealmEntity &&
                                        null != userRealmEntity.getRegistrationStatus()) {
                                    switch (userRealmEntity.getRegistrationStatus()) {
                                        case "REGISTRATION_COMPLETED":
                                            goToMainPageActivity(context, UserDAO.getUserId(), notificationType);
                                            break;
                                        case "USER_INFO_NOT_CONFIRMED":
                                            startOnConfirmUserInfo(context, UserDAO.getUserId());
                                            break;
                                    }
                                }
                            }
                        } else {
                            // Reached only by LOYALTY_PROMO and CREDIT, the other two types that
                            // canNavigateToMainPage rejects.
                            startNotificationDetailActivity(context, intent);
                        }
                    }
                }
            } else {
                // No current activity is tracked. EMAIL_CONFIRMED follows the same status check as
                // above. Every other type, LOYALTY_GENERAL included, goes to the detail flow,
                // because the loyalty check above runs only when an activity exists.
                if (notificationType.equals("EMAIL_CONFIRMED")) {
                    try (Realm realm = Realm.getDefaultInstance()) {
                        UserRealmEntity userRealmEntity = RealmManager.INSTANCE.getLoggedUser(realm);
                        if (null != userRealmEntity &&
                                null != userRealmEntity.getRegistrationStatus()) {
                            switch (userRealmEntity.getRegistrationStatus()) {
                                case "REGISTRATION_COMPLETED":
                                    goToMainPageActivity(context, UserDAO.getUserId(), notificationType);
                                    break;
                                case "USER_INFO_NOT_CONFIRMED":
                                    startOnConfirmUserInfo(context, UserDAO.getUserId());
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

    /**
     * Resets the unconfirmed-email marker, records the ONBOARDING_CREATE_WALLET step in analytics
     * and in Realm, and only then opens OnboardingActivity with fragment index 0.
     */
    private void startOnBoarding(Context context, String userId) {
        // The default "null" differs from "", so an absent key also gets overwritten. For example,
        // absent key → "null" → not equal to "" → save "". Either way, the key ends up as "".
        if (!SharedPreferenceManager.get().getString("USER_EMAIL_NOT_CONFIRMED", "null").equals("")) {
            SharedPreferenceManager.get().save("USER_EMAIL_NOT_CONFIRMED", "");
        }

        AnalyticsManager.getInstance(context).logFirebaseOnBoardingStatus("ONBOARDING_CREATE_WALLET");

        // The registration state is persisted before the activity starts, so OnboardingActivity
        // reads the updated step.
        RealmManager.INSTANCE.setUserRegistration(userId, "ONBOARDING_CREATE_WALLET");

        Intent intent = new Intent(context, OnboardingActivity.class);
        intent.putExtra("frgToLoad", 0);
        intent.putExtra("FROM_NOTIFICATION_MULTI_WALLET", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Opens the confirmation screen for the given user id under USER_ID_KEY, after the same
     * unconfirmed-email reset used by the other launch helpers.
     */
    private void startOnConfirmUserInfo(Context context, String userId) {
        if (!SharedPreferenceManager.get().getString("USER_EMAIL_NOT_CONFIRMED", "null").equals("")) {
            SharedPreferenceManager.get().save("USER_EMAIL_NOT_CONFIRMED", "");
        }
        Intent intent = new Intent(context, ConfirmUserInfoActivity.class);
        intent.putExtra("USER_ID_KEY", userId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts MainPageActivity in a new task, with fixed boolean extras plus the origin marker and
     * notification type, after clearing the unconfirmed-email marker.
     */
    private void goToMainPageActivity(Context context, String userId, String notificationType) {
        if (!SharedPreferenceManager.get().getString("USER_EMAIL_NOT_CONFIRMED", "null").equals("")) {
            SharedPreferenceManager.get().save("USER_EMAIL_NOT_CONFIRMED", "");
        }
        Intent intent = new Intent(context, MainPageActivity.class);
        intent.putExtra("doAutomaticLogin", false);
        intent.putExtra("LEGAL_CONTENT_ACCEPTED", true);
        intent.putExtra("EXTRA_DO_NOT_CONNECT", true);
        intent.putExtra("FIRST_ACCESS", true);
        intent.putExtra(FROM_NOTIFICATION_RECEIVER, true);
        intent.putExtra(NOTIFICATION_TYPE, notificationType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Scans the logged-in user's wallets without breaking out of the loop, so the last wallet
     * whose brand matches wins. For example, brands [A:"X", A:"Y"] with brand A return "Y". No
     * match returns "".
     */
    private String getMoreBrandInfo(String brand) {
        String walletName;
        try (Realm realm = Realm.getDefaultInstance()) {
            String userId = UserDAO.getLoggedUserId();
            List<WalletRealmEntity> walletList = RealmManager.INSTANCE.getWalletListByUser(realm, userId);
            walletName = "";
            for (int i = 0; i < walletList.size(); i++) {
                if (walletList.get(i).getWalletBrand().equals(brand)) {
                    walletName = walletList.get(i).getWalletName();
                }
            }
        }
        return walletName;
    }

    /**
     * LoyaltyActivity opens only when the current wallet's brand equals the given brand and its
     * priority items contain a STARS service. A null brand never matches, since equals(null) is
     * false.
     */
    private void startLoyaltyActivityIfPresent(Context context, String brand) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
            if (currentWallet != null && currentWallet.getWalletBrand().equals(brand)) {
                if (currentWallet.getWalletServicePriorityItems() != null) {
                    if (currentWallet.getWalletServicePriorityItems().stream()
                            .anyMatch(walletItem -> walletItem.getServiceType().equals(ServiceListType.STARS.name()))) {
                        LifecycleManager lifecycleManager = LifecycleManager.get((SmartVendingApplication) context.getApplicationContext());
                        Activity activity = lifecycleManager.getmCurrentActivity();
                        // Nothing is started when the loyalty screen is already in front, so a
                        // second copy is not stacked.
                        if (!(activity instanceof LoyaltyActivity)) {
                            Intent startPageIntent = new Intent(context, LoyaltyActivity.class);
                            startPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(startPageIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the target for a notification: the detail screen directly, or MainPageActivity with
     * NOTIFICATION_DETAIL_DIRECTION set so it can continue to the detail itself.
     */
    private void startNotificationDetailActivity(Context context, Intent intent) {
        try (Realm realm = Realm.getDefaultInstance()) {
            LifecycleManager lifecycleManager = LifecycleManager.get((SmartVendingApplication) context.getApplicationContext());
            Activity activity = lifecycleManager.getmCurrentActivity();
            // A second detail screen is not opened on top of one already showing.
            if (activity instanceof NewNotificationDetailActivity) {
                return;
            }
            Intent detailIntent;
            // Direct detail is used only when the main page is visible, or is the current activity
            // while the app is in the background, and the type is not general or standard. Every
            // other case goes through MainPageActivity.
            if ((lifecycleManager.isInBackground() && activity instanceof MainPageActivity) || lifecycleManager.isMainPageActivityVisible()) {
                if (!NotificationManager.INSTANCE.isGeneralOrStandard(intent.getStringExtra(NOTIFICATION_TYPE))) {
                    detailIntent = new Intent(context, NewNotificationDetailActivity.class);
                    detailIntent.putExtra(NotificationsFragment.NOTIFICATION_OBJ,
                            intent.getSerializableExtra(NotificationsFragment.NOTIFICATION_OBJ));
                    detailIntent.putExtra(NOTIFICATION_ID, intent.getStringExtra(NOTIFICATION_ID));
                    detailIntent.putExtra(NOTIFICATION_TYPE, intent.getStringExtra(NOTIFICATION_TYPE));
                } else {
                    detailIntent = new Intent(context, MainPageActivity.class);
                    detailIntent.putExtra(NOTIFICATION_ID, intent.getStringExtra(NOTIFICATION_ID));
                    detailIntent.putExtra(NOTIFICATION_TYPE, intent.getStringExtra(NOTIFICATION_TYPE));
                    detailIntent.putExtra(NOTIFICATION_DETAIL_DIRECTION, true);
                    detailIntent.putExtra(NotificationsFragment.NOTIFICATION_OBJ,
                            intent.getSerializableExtra(NotificationsFragment.NOTIFICATION_OBJ));
                    detailIntent.putExtra(FROM_NOTIFICATION_RECEIVER, true);
                }
            } else {
                detailIntent = new Intent(context, MainPageActivity.class);
                detailIntent.putExtra(NOTIFICATION_ID, intent.getStringExtra(NOTIFICATION_ID));
                detailIntent.putExtra(NOTIFICATION_TYPE, intent.getStringExtra(NOTIFICATION_TYPE));
                detailIntent.putExtra(NOTIFICATION_DETAIL_DIRECTION, true);
                detailIntent.putExtra(NotificationsFragment.NOTIFICATION_OBJ,
                        intent.getSerializableExtra(NotificationsFragment.NOTIFICATION_OBJ));
                detailIntent.putExtra(FROM_NOTIFICATION_RECEIVER, true);
            }
            // Needed because the context here is the receiver's, not an activity's.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(detailIntent);
        }
    }

    /**
     * Consulted only for non-main, non-onboarding activities. It returns false for the three types
     * that need their own handling and true for every other type.
     */
    private boolean canNavigateToMainPage(String notificationType) {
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
