package com.renrafen.vending.util;

import android.app.Activity;
import android.view.WindowManager;

import androidx.annotation.Nullable;

/**
 * Blocks and restores touch input on a whole screen while a step runs.
 */
public class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Makes the activity's window take touches again (enable) or ignore them.
     */
    public static void enableDisableTouchInView(@Nullable final Activity activity, final boolean enable) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        if (enable) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * The same, for callers off the main thread.
     */
    public static void enableDisableTouchInViewOnUIThread(@Nullable final Activity activity, final boolean enable) {
        if (activity != null) {
            activity.runOnUiThread(() -> enableDisableTouchInView(activity, enable));
        }
    }
}
