/*
 * Sorts errors from credit sync requests by HTTP status. A 401 asks the HttpManager listener to
 * refresh the token for this request id. A 400 posts SyncCreditBadRequest and a 404 posts
 * SyncCreditBan. Anything else, including errors with no HTTP reply, posts SyncCreditFailed. Each
 * event carries the request id and the VolleyError.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.messages.SyncCreditBadRequest;
import com.renrafen.vending.manager.network.http.messages.SyncCreditBan;
import com.renrafen.vending.manager.network.http.messages.SyncCreditFailed;
import com.squareup.otto.Bus;

public class OttoSyncCreditErrorListener implements Response.ErrorListener {

    private static final String TAG = OttoErrorListener.class.getName();

    public static final int ERROR_CODE_BAD_REQUEST = 400;
    public static final int ERROR_CODE_ACCESS_TOKEN_EXPIRED = 401;
    public static final int ERROR_CODE_NOT_FOUND = 404;

    /**
     * Request id shared by the refresh call and every posted event, so subscribers can match the
     * outcome to its request.
     */
    public int RequestId;
    public OnRefreshTokenListener listener;

    Bus _eventBus;


    public OttoSyncCreditErrorListener(Bus eventBus, int requestId) {

        // Fetched at construction time, so HttpManager must already be initialized.
        this.listener = HttpManager.getInstance().doRequest();
        this.RequestId = requestId;
        this._eventBus = eventBus;

    }

    public void onErrorResponse( VolleyError error )
    {
        // The 401 test comes first, so an expired token is refreshed rather than reported. Each
        // branch repeats the null check because networkResponse is absent for errors without an
        // HTTP reply.
        if (error.networkResponse != null && error.networkResponse.statusCode == ERROR_CODE_ACCESS_TOKEN_EXPIRED) {
            listener.onRefreshTokenRequest(RequestId);
        } else if (error.networkResponse != null && error.networkResponse.statusCode == ERROR_CODE_BAD_REQUEST) {
            SyncCreditBadRequest syncCreditFailed = new SyncCreditBadRequest(RequestId, error);

            try {
                _eventBus.post(syncCreditFailed);

            } catch (Exception e) {
                CrashlyticsManager.INSTANCE.reportException(e);
            }

        } else if (error.networkResponse != null && error.networkResponse.statusCode == ERROR_CODE_NOT_FOUND) {
            SyncCreditBan ban = new SyncCreditBan(RequestId, error);

            try {
                _eventBus.post(ban);

            } catch (Exception e) {
                CrashlyticsManager.INSTANCE.reportException(e);
            }

        } else {
            // Reached for any status other than 400, 401 or 404, or when networkResponse is null.
            SyncCreditFailed syncCreditFailed = new SyncCreditFailed(RequestId, error);

            try {
                _eventBus.post(syncCreditFailed);

            } catch (Exception e) {
                CrashlyticsManager.INSTANCE.reportException(e);
            }

        }
    }
}
