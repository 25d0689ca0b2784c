package com.renrafen.vending.manager.network.http.messages;

import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

/** Posted on the bus with the error of the Volley request requestId. */
public class VolleyRequestFailed {
    public int requestId;
    public VolleyError error;

    public VolleyRequestFailed(int requestId, VolleyError error) {
        this.requestId = requestId;
        this.error = error;
    }

    /** The body the server sent with the error, or null when there was no answer. */
    public String getData() {
        return error != null && error.networkResponse != null && error.networkResponse.data != null
                ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : null;
    }
}
