/*
 * Wraps a successful login response with its request id in a LoginRequestSuccess event and posts
 * it on the Otto bus.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.messages.LoginRequestSuccess;
import com.squareup.otto.Bus;

public class OttoLoginSuccessListener<T> implements Response.Listener<T>  {

    private Bus _eventBus;

    public int requestId;

    public OttoLoginSuccessListener(Bus eventBus, int requestId){
        this.requestId = requestId;
        this._eventBus = eventBus;
    }

    public void onResponse(T response) { // ritorna la risposta corretta della chiamata
        LoginRequestSuccess<T> requestSuccess = new LoginRequestSuccess<>( requestId, response );

        // A failure while posting, including one thrown by a subscriber, is reported to
        // CrashlyticsManager rather than rethrown into Volley.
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
