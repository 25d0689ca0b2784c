package com.renrafen.vending.manager.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.util.network.SmartVendingClient;

/**
 * The periodic check for new notifications: asks the server to refresh them and tells the bus,
 * on the main thread, that the notifications counter is to be updated.
 */
public class SyncNewNotificationsServer implements Runnable {

    private static SyncNewNotificationsServer instance;
    private final Context context;

    private SyncNewNotificationsServer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SyncNewNotificationsServer getInstance(Context context) {
        if (instance == null) instance = new SyncNewNotificationsServer(context);
        return instance;
    }

    @Override
    public void run() {
        if (!UserDAO.isUserLoggedIn()) return;
        try {
            SmartVendingClient.INSTANCE.refreshNotifications(context).blockingGet();
            new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new ScheduledRefreshNotificationsCounter()));
        } catch (RuntimeException e) {
            CrashlyticsManager.INSTANCE.reportException(e);
        }
    }

    /** The notifications counter is to be read again. */
    public static class RefreshNotificationsCounter {
    }

    /** The periodic check has refreshed the notifications. */
    public static class ScheduledRefreshNotificationsCounter {
    }
}
