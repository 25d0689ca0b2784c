/*
 * Wraps a successful multipart response with its request id in a MultipartRequestSuccess event and
 * posts it on the Otto bus.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.messages.MultipartRequestSuccess;
import com.squareup.otto.Bus;

public class OttoMultipartSuccessListener<T> implements Response.Listener<T>  {

    private Bus _eventBus;

    public int requestId;

    public OttoMultipartSuccessListener( Bus eventBus, int requestId ){
        this.requestId = requestId;
        this._eventBus = eventBus;
    }

    public void onResponse(T response) { // ritorna la risposta corretta della chiamata
        MultipartRequestSuccess<T> multipartRequestSuccess = new MultipartRequestSuccess<>( requestId, response );

        // An exception from post or a subscriber is reported to CrashlyticsManager so it does not
        // escape the Volley success callback.
        try
        {
            _eventBus.post(multipartRequestSuccess);
        }
        catch(Exception e)
        {
            CrashlyticsManager.INSTANCE.reportException(e);
        }
    }
}
