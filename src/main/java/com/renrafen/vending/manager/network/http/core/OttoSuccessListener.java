/*
 * Wraps any successful response with its request id in a VolleyRequestSuccess event and posts it
 * on the Otto bus.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestSuccess;
import com.squareup.otto.Bus;

public class OttoSuccessListener<T> implements Response.Listener<T>  {
    public static final String TAG = "OttoSuccessListener";
    private Bus _eventBus;

    public int requestId;

    public OttoSuccessListener(Bus eventBus, int requestId){
        this.requestId = requestId;
        this._eventBus = eventBus;
    }

    public void onResponse(T response) { // ritorna la risposta corretta della chiamata
        VolleyRequestSuccess<T> requestSuccess = new VolleyRequestSuccess<>( requestId, response );

        // Unlike the other success listeners, a posting failure is only printed to the stack trace
        // and not reported to CrashlyticsManager.
        try
        {
            _eventBus.post(requestSuccess);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }
}
