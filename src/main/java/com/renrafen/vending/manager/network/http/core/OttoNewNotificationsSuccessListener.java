/*
 * Wraps a successful notifications response with its request id in a NewNotificationsSuccess event
 * and posts it on the Otto bus.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.messages.NewNotificationsSuccess;
import com.squareup.otto.Bus;

public class OttoNewNotificationsSuccessListener<T> implements Response.Listener<T>  {

    private Bus _eventBus;

    public int requestId;

    public OttoNewNotificationsSuccessListener(Bus eventBus, int requestId){
        this.requestId = requestId;
        this._eventBus = eventBus;
    }

    public void onResponse(T response) { // ritorna la risposta corretta della chiamata
        NewNotificationsSuccess<T> requestSuccess = new NewNotificationsSuccess<>( requestId, response );

        // A failure from post or a subscriber is reported to CrashlyticsManager rather than
        // rethrown into Volley.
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
