/*
 * Handles errors for notification requests. A 401 asks the HttpManager listener to refresh the
 * token for this request id. Every other error, including a 503 or one with no HTTP reply, is
 * posted as NewNotificationsFailed. Unlike the general error listener, there is no event logging
 * and no queue clearing.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.messages.NewNotificationsFailed;
import com.squareup.otto.Bus;

public class OttoNewNotificationsErrorListener implements Response.ErrorListener {

    private static final String TAG = "com.renrafen.vending.manager.network.http.core.OttoNewNotificationsErrorListener";

    public static final int ERROR_CODE_ACCESS_TOKEN_EXPIRED = 401;

    public int RequestId;
    public OnRefreshTokenListener listener;

    Bus _eventBus;


    public OttoNewNotificationsErrorListener(Bus eventBus, int requestId) {
        // Looked up at construction, so HttpManager must be ready before this listener is created.
        this.listener = HttpManager.getInstance().doRequest();
        this.RequestId = requestId;
        this._eventBus = eventBus;
    }

    public void onErrorResponse( VolleyError error )
    {
        // Null networkResponse, as on a timeout, skips the refresh and reaches the failure event.
        if(error.networkResponse != null && error.networkResponse.statusCode == ERROR_CODE_ACCESS_TOKEN_EXPIRED)
        {
            listener.onRefreshTokenRequest(RequestId);
        }
        else
        {
            NewNotificationsFailed newNotificationsFailed = new NewNotificationsFailed(RequestId, error );

            // Posting exceptions are reported to CrashlyticsManager instead of escaping the error
            // callback.
            try
            {
                _eventBus.post(newNotificationsFailed);

            }
            catch(Exception e)
            {
                CrashlyticsManager.INSTANCE.reportException(e);
            }
        }
    }
}
