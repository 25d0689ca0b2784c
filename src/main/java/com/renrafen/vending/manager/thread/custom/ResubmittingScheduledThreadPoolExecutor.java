package com.renrafen.vending.manager.thread.custom;

import android.util.Log;

import com.renrafen.vending.manager.CrashlyticsManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A scheduler whose periodic tasks keep running after a run fails: the exception, which would
 * cancel the task, is reported and the task runs again at its next period.
 */
public class ResubmittingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    public ResubmittingScheduledThreadPoolExecutor(int corePoolSize) {
        super(corePoolSize);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return super.scheduleAtFixedRate(() -> {
            try {
                command.run();
            } catch (RuntimeException e) {
                Log.e("ResubmittingExecutor", "periodic task failed, resubmitted", e);
                CrashlyticsManager.INSTANCE.reportException(e);
            }
        }, initialDelay, period, unit);
    }
}
