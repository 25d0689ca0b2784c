/*
 * Wraps a successful token refresh response with its request id in an OAuthRequestSuccess event
 * and posts it on the Otto bus.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.messages.OAuthRequestSuccess;
import com.squareup.otto.Bus;

public class OttoRefreshSuccessListener<T> implements Response.Listener<T>  {

    private Bus _eventBus;

    public int requestId;

    public OttoRefreshSuccessListener( Bus eventBus, int id ){
        requestId = id;
        this._eventBus = eventBus;
    }

    public void onResponse(T response) { // ritorna la risposta corretta della chiamata

        OAuthRequestSuccess<T> requestSuccess =  new OAuthRequestSuccess<>( requestId, response );

        // An exception from post or a subscriber is sent to CrashlyticsManager instead of escaping
        // the Volley success callback.
        try
        {
            _eventBus.post(requestSuccess);
        }
        catch(Exception e)
        {
            CrashlyticsManager.INSTANCE.reportException(e);
        }

    }
}
