/*
 * Keeps one shared manager that registers a NetworkMonitor for connectivity-change broadcasts and
 * later unregisters it. It also holds the latest privacy/terms acceptance state and publishes that
 * state on the Otto bus. Because the manager registers itself with the bus on creation, its
 * @Produce method hands the current state to each new PrivacyTermsChangeEvent subscriber.
 * registerBroadcastOnTheContext must run before unregisterBroadcastFromTheContext has any effect,
 * and the broadcastRegistered flag turns repeated calls into no-ops.
 */
package com.renrafen.vending.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;
import com.squareup.otto.Produce;

public class ReceiverManager implements NetworkMonitor.ReceiverNetworkMonitorListener {

    private final static String TAG = "ReceiverManager";

    /**
     * True from a successful registration until unregistration, and guards both against double
     * calls.
     */
    private boolean broadcastRegistered;
    private BroadcastReceiver receiver;
    private Context context;
    /**
     * The context the receiver was actually registered on. It is kept apart from context, which
     * getInstance may replace in the meantime.
     */
    private Context registeredContext;
    private static ReceiverManager instance;
    /**
     * Starts as accepted until the monitor reports a change.
     */
    private boolean isLegalAccepted = true;

    private ReceiverManager(Context context) {
        this.context = context;
        BusManager.getInstance().register(this);
    }

    /**
     * The first call creates the instance. Later calls replace the stored context, so registering
     * uses the context passed most recently; unregistering uses the context registered on.
     */
    public static ReceiverManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReceiverManager(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public void registerBroadcastOnTheContext() {
        if (!broadcastRegistered) {
            // Register receiver for network connectivity changes
            receiver = new NetworkMonitor();
            ((NetworkMonitor) receiver).setReceiverNetworkMonitorListener(this);
            broadcastRegistered = true;
            // Falls back to the application context when no context was supplied, and records
            // whichever one is used, so unregistering targets the same context.
            registeredContext = null != context ? context : SmartVendingApplication.appContext;
            if (null != context) {
                ContextCompat.registerReceiver(context, receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(SmartVendingApplication.appContext, receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    @Override
    public void unregisterBroadcastFromTheContext() {
        if (broadcastRegistered) {
            BusManager.getInstance().unregister(receiver);
        }
        // The flag is cleared before unregistering, so a later register call creates a fresh
        // monitor.
        if (null != registeredContext && broadcastRegistered) {
            broadcastRegistered = false;
            registeredContext.unregisterReceiver(receiver);
        } else if (broadcastRegistered) {
            broadcastRegistered = false;
            SmartVendingApplication.appContext.unregisterReceiver(receiver);
        }
    }

    /**
     * Resets the stored state without posting an event; only later producer calls see the change.
     */
    public void cleanStatusPrivacyTermsChanged() {
        isLegalAccepted = true;
    }

    @Override
    public void notifyPrivacyTermsChange(UserPrivacyAndTermsModel termsModel) {
        // The value is stored before posting, so the producer returns the same value to
        // subscribers that register later.
        isLegalAccepted = termsModel.isLegalContentAccepted();
        BusManager.getInstance().post(new PrivacyTermsChangeEvent(isLegalAccepted));
    }

    @Produce
    public PrivacyTermsChangeEvent producePrivacyTermsEvent() {
        return new PrivacyTermsChangeEvent(isLegalAccepted);
    }

    /**
     * Non-static inner class, so instances are created through a ReceiverManager instance.
     */
    public class PrivacyTermsChangeEvent {
        public boolean isLegalAccepted;

        public PrivacyTermsChangeEvent(boolean isLegalAccepted) {
            this.isLegalAccepted = isLegalAccepted;
        }
    }
}
