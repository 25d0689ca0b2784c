package com.renrafen.vending.manager.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app-wide Otto bus. Events may be posted from any thread; they are always delivered on the
 * main thread, because the subscribers update views.
 */
public class BusManager extends Bus {

    private static final BusManager INSTANCE = new BusManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BusManager() {
        super(ThreadEnforcer.ANY);
    }

    public static BusManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void post(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(() -> super.post(event));
        }
    }
}
