/*
 * Records analytics events and screen views by writing each one to the Android log at info level
 * under the TAG tag, as the event name followed by its values in brackets. Every public method
 * forwards to log, either directly or through screen, which also adds the activity's simple class
 * name. One shared instance is created lazily, and getInstance ignores the Context it is given.
 */
package com.renrafen.vending.manager.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * The app's analytics events and screen views. No analytics service is reachable here, so each one
 * is recorded in the Android log (tag "Analytics") with its name and values.
 */
public class AnalyticsManager {

    private static final String TAG = "Analytics";
    /**
     * Set on the first getInstance call and never cleared, so every caller shares the same object.
     */
    private static AnalyticsManager instance;

    /**
     * Synchronized so that two threads calling it for the first time cannot each build an
     * instance.
     */
    public static synchronized AnalyticsManager getInstance(Context context) {
        if (instance == null) instance = new AnalyticsManager();
        return instance;
    }

    /**
     * Values are printed with Arrays.toString, so a null value shows as null and a call with no
     * values ends in []. For example, log("online_recharge", 5.0f, "EUR", "W", "card") writes
     * "online_recharge [5.0, EUR, W, card]".
     */
    private void log(String event, Object... values) {
        Log.i(TAG, event + " " + Arrays.toString(values));
    }

    /**
     * A null activity is logged as null instead of throwing.
     */
    private void screen(Activity activity, String screen) {
        log("screen_view", screen, activity != null ? activity.getClass().getSimpleName() : null);
    }

    public void setUserInfo(String userId) {
        log("set_user_id", userId);
    }

    public void resetUserInfo() {
        log("reset_user_id");
    }

    public void logCheckAppVersionFullScreen(String appVersion, String osVersion, String brand, String deviceId) {
        log("check_app_version_full_screen", appVersion, osVersion, brand, deviceId);
    }

    /**
     * credit is boxed as a Double, so it prints in Java's double form, such as 2.0 or 1.5.
     */
    public void logVmTransaction(double credit, String bleName, String bleAddress, boolean freeVend, boolean discount, String type) {
        log("vm_transaction", credit, bleName, bleAddress, freeVend, discount, type);
    }

    public void logFirebaseNewUnlockCodeRequested(String channel) {
        log("new_unlock_code_requested", channel);
    }

    public void logFirebaseOnBoardingError(String error, String screen, String source, String inputName) {
        log("onboarding_error", error, screen, source, inputName);
    }

    public void logFirebaseOnBoardingLogin(String method) {
        log("onboarding_login", method);
    }

    public void logFirebaseOnBoardingStatus(String status) {
        log("onboarding_status", status);
    }

    public void logFirebaseOnBoardingWalletSelect(String walletBrand) {
        log("onboarding_wallet_select", walletBrand);
    }

    /**
     * The four strings are logged in parameter order under the single event name user_properties.
     */
    public void logFirebaseSetPropertiesAfterToken(String mainOfficeCod, String personalDataElaboration, String promotionalCommunication, String hasStarsService) {
        log("user_properties", mainOfficeCod, personalDataElaboration, promotionalCommunication, hasStarsService);
    }

    public void logLoyaltyEnabledEvent(String walletBrand) {
        log("loyalty_enabled", walletBrand);
    }

    public void logLoyaltyDisabledEvent(String walletBrand) {
        log("loyalty_disabled", walletBrand);
    }

    public void logLoyaltyPrizeCollected(String itemId, String description, String walletBrand, int threshold) {
        log("loyalty_prize_collected", itemId, description, walletBrand, threshold);
    }

    public void logOnlineRechargeEvent(float amount, String currency, String walletBrand, String paymentType) {
        log("online_recharge", amount, currency, walletBrand, paymentType);
    }

    /**
     * Needs a non-null activity, because its class name is read directly without the null check
     * that screen makes.
     */
    public void logSignUpMarketingEvent(Activity activity) {
        log("sign_up_marketing", activity.getClass().getSimpleName());
    }

    public void trackServicesLoyalty(String enabled) {
        log("services_loyalty", enabled);
    }

    /**
     * The caller's name is passed through unchanged; the methods below fix the name, so
     * trackServices logs "screen_view [services, <activity class>]".
     */
    public void trackScreenView(Activity activity, String screen) {
        screen(activity, screen);
    }

    public void trackNotifications(Activity activity) {
        screen(activity, "notifications");
    }

    public void trackServices(Activity activity) {
        screen(activity, "services");
    }

    public void trackOnBoardingWalletPermissionMarketing(Activity activity) {
        screen(activity, "onboarding_wallet_permission_marketing");
    }

    public void trackLoyaltyHelpPage(Activity activity) {
        screen(activity, "loyalty_help");
    }

    public void trackLoyaltyOnBoarding(Activity activity) {
        screen(activity, "loyalty_onboarding");
    }

    public void trackLoyaltyPrizeDetail(Activity activity) {
        screen(activity, "loyalty_prize_detail");
    }

    public void trackLoyaltySettingsPage(Activity activity) {
        screen(activity, "loyalty_settings");
    }

    public void trackLoyaltyTermsPage(Activity activity) {
        screen(activity, "loyalty_terms");
    }
}
