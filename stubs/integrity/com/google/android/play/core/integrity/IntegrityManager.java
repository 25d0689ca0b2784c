/*
 * Stand-in for Google Play Integrity's IntegrityManager: a device without the Play Store fails
 * every token request with PLAY_STORE_NOT_FOUND (-2).
 */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class IntegrityManager {
    static final int PLAY_STORE_NOT_FOUND = -2;

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        return Tasks.forException(new IntegrityServiceException(PLAY_STORE_NOT_FOUND, "Play Store not found"));
    }
}
