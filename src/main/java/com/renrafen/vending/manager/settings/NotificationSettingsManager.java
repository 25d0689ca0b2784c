/*
 * Keys the stored value by user id as well as by flag, so a different logged user triggers a send
 * even when the permission has not changed. The request runs on the IO scheduler, and the
 * preference is written only in its success callback, so after a failed call the next check sends
 * again; errors go to the crash reporter.
 */
package com.renrafen.vending.manager.settings;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.schedulers.Schedulers;

/**
 * Tells the server whether the user allows the app's notifications, each time that changes in the
 * system settings (the last state sent is kept in the preferences).
 */
public class NotificationSettingsManager {

    private static final String PUSH_ENABLED_SENT = "PUSH_ENABLED_SENT";
    private static NotificationSettingsManager instance;

    public static synchronized NotificationSettingsManager getInstance() {
        if (instance == null) instance = new NotificationSettingsManager();
        return instance;
    }

    public void checkAndUpdateNotificationStatus(Context context) {
        if (!UserDAO.isUserLoggedIn()) return;
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        // For user 42 with notifications on this is "42:true"; a missing stored value reads as
        // null and never matches, so the first check always sends.
        String state = UserDAO.getUserId() + ":" + enabled;
        if (state.equals(SharedPreferenceManager.get().getString(PUSH_ENABLED_SENT, null))) return;
        SmartVendingClient.INSTANCE.updateNotificationSettings(context, UserDAO.getUserId(), enabled, null)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> SharedPreferenceManager.get().save(PUSH_ENABLED_SENT, state), CrashlyticsManager.INSTANCE::reportException);
    }
}
