/* Stand-in for Google Play Integrity's IntegrityServiceException (see IntegrityManagerFactory). */
package com.google.android.play.core.integrity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class IntegrityServiceException extends ApiException {
    IntegrityServiceException(int errorCode, String message) {
        super(new Status(errorCode, message));
    }
}
