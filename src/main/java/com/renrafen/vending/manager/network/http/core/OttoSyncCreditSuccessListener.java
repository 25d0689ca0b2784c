/*
 * Wraps a successful credit sync response with its request id in a SyncCreditSuccess event and
 * posts it on the Otto bus.
 */
package com.renrafen.vending.manager.network.http.core;

import com.android.volley.Response;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.network.http.messages.SyncCreditSuccess;
import com.squareup.otto.Bus;

public class OttoSyncCreditSuccessListener<T> implements Response.Listener<T>  {

    private Bus _eventBus;

    public int requestId;

    public OttoSyncCreditSuccessListener( Bus eventBus, int requestId ){
        this.requestId = requestId;
        this._eventBus = eventBus;
    }

    public void onResponse(T response) { // ritorna la risposta corretta della chiamata
        SyncCreditSuccess<T> syncCreditSuccess = new SyncCreditSuccess<>( requestId, response );

        // A posting failure is both printed to the stack trace and reported to CrashlyticsManager,
        // and is not rethrown into Volley.
        try
        {
            _eventBus.post(syncCreditSuccess);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            CrashlyticsManager.INSTANCE.reportException(e);
        }

    }
}
