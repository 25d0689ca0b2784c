package com.renrafen.vending.manager.network.http.messages;

import com.android.volley.VolleyError;

/** Posted on the bus with the error of the Volley request requestId. */
public class SyncCreditBadRequest {
    public int requestId;
    public VolleyError error;

    public SyncCreditBadRequest(int requestId, VolleyError error) {
        this.requestId = requestId;
        this.error = error;
    }
}
