/*
 * Routes Volley errors for general requests by HTTP status. A 401 asks the HttpManager listener to
 * refresh the token for this request id, and a 503 reports the service as temporarily unavailable.
 * Every other case, including errors with no HTTP reply, is handled in the final branch. An
 * unverified-certificate cause triggers a logout and stops there. Anything else is logged,
 * reported to CrashlyticsManager, clears the queue cache, then is posted on the bus as
 * VolleyRequestFailed.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestFailed;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.ErrorData;
import com.squareup.otto.Bus;

import javax.net.ssl.SSLPeerUnverifiedException;

public class OttoErrorListener implements Response.ErrorListener {

    private static final String TAG = OttoErrorListener.class.getName();

    public static final int ERROR_CODE_ACCESS_TOKEN_EXPIRED = 401;
    public static final int ERROR_CODE_SERVICE_UNAVAILABLE = 503;

    /**
     * Request id passed both to the token refresh call and to the failure event, so the outcome
     * can be matched to its request.
     */
    public int RequestId;
    public OnRefreshTokenListener listener;

    Bus _eventBus;


    public OttoErrorListener(Bus eventBus, int requestId) {
        // Resolved once at construction, so HttpManager must already be usable when the listener
        // is created.
        this.listener = HttpManager.getInstance().doRequest();
        this.RequestId = requestId;
        this._eventBus = eventBus;
    }

    public void onErrorResponse( VolleyError error )
    {
        // networkResponse is null when no HTTP reply arrived, e.g. on a timeout, and such errors
        // fall to the final branch.
        if(error.networkResponse != null && error.networkResponse.statusCode == ERROR_CODE_ACCESS_TOKEN_EXPIRED)
        {
            listener.onRefreshTokenRequest(RequestId);
        }
        else if(error.networkResponse != null && error.networkResponse.statusCode == ERROR_CODE_SERVICE_UNAVAILABLE) {
            listener.onServiceTemporaryUnavailable();
        }
        else
        {
            // Checked before any logging, so a certificate error only logs out and posts no
            // failure event.
            if(error.getCause() instanceof SSLPeerUnverifiedException) {
                HttpManager.getInstance().doRequest().doLogoutForCertificateError();
                return;
            }

            VolleyRequestFailed volleyRequestFailed = new VolleyRequestFailed(RequestId, error );
            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.VOLLEY_REQUEST_ERROR, new ErrorData(error.toString()));
            CrashlyticsManager.INSTANCE.reportException(error);

            //svuoto la coda dei messaggi
            HttpManager.getInstance().doRequest().clearQueueCache();

            // Otto can throw out of post when a subscriber fails; catching here keeps that from
            // escaping the Volley error callback.
            try
            {
                _eventBus.post(volleyRequestFailed);

            }
            catch(Exception e)
            {
                CrashlyticsManager.INSTANCE.reportException(e);
            }
        }
    }
}
