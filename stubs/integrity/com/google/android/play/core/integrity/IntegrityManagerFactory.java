/*
 * Stand-in for Google Play Integrity (com.google.android.play:integrity). The real library asks
 * the Play Store service for a token, which no host here has: this stand-in answers as a device
 * without the Play Store does, with an error and never a token.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }
}
