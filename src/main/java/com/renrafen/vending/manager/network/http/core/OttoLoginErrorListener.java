/*
 * Turns every Volley error for a login request into a LoginRequestFailed event carrying the
 * request id. It does no status-code branching, so a 401 here posts a failure rather than
 * triggering a token refresh.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.messages.LoginRequestFailed;
import com.squareup.otto.Bus;

public class OttoLoginErrorListener implements Response.ErrorListener {

    private static final String TAG = OttoErrorListener.class.getName();

    public int RequestId;

    Bus _eventBus;

    public OttoLoginErrorListener(Bus eventBus, int requestId) {
        this.RequestId = requestId;
        this._eventBus = eventBus;
    }

    public void onErrorResponse( VolleyError error )
    {
        LoginRequestFailed loginRequestFailed = new LoginRequestFailed( RequestId, error );
        // Failures in posting or in a subscriber are reported to CrashlyticsManager instead of
        // propagating out of the error callback.
        try
        {
            _eventBus.post(loginRequestFailed);

        }
        catch(Exception e)
        {
            CrashlyticsManager.INSTANCE.reportException(e);
        }

    }
}
