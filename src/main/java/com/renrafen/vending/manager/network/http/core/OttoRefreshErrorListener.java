/*
 * Receives errors from the token refresh request and posts each one as an OAuthRequestFailed event
 * with the request id. The status code is not inspected here. The VolleyError travels inside the
 * event for subscribers to examine, and no further refresh is triggered from this path.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.messages.OAuthRequestFailed;
import com.squareup.otto.Bus;

public class OttoRefreshErrorListener implements Response.ErrorListener {

    private static final String TAG = OttoErrorListener.class.getName();

    public static final int ERROR_CODE_REFRESH_EXPIRED = 400;
    public static final int GENERIC_ERROR_CODE = 401;

    public int RequestId;

    Bus _eventBus;

    public OttoRefreshErrorListener( Bus eventBus, int requestId) {
        this.RequestId = requestId;
        this._eventBus = eventBus;
    }

    public void onErrorResponse( VolleyError error )
    {
            // Every error, whatever its status or a missing networkResponse, becomes the same
            // event type.
            OAuthRequestFailed oAuthRequestFailed = new OAuthRequestFailed( RequestId, error );
            // Exceptions from posting are reported to CrashlyticsManager rather than escaping the
            // callback.
            try
            {
                _eventBus.post(oAuthRequestFailed);

            }
            catch(Exception e)
            {
                CrashlyticsManager.INSTANCE.reportException(e);
            }

    }
}
