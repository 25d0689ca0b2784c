/* Stand-in for Google Play Integrity's IntegrityTokenResponse (see IntegrityManagerFactory): never made here. */
package com.google.android.play.core.integrity;

public abstract class IntegrityTokenResponse {
    public abstract String token();
}
