package com.renrafen.vending.manager.network.http.messages;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renrafen.vending.manager.network.http.errors.ErrorResponse;

import java.nio.charset.StandardCharsets;

/**
 * Posted on the bus when a Volley login fails. errorResponse is the OAuth error body, or null when
 * there was no answer or it was not one.
 */
public class LoginRequestFailed {
    public int requestId;
    public VolleyError error;
    public ErrorResponse errorResponse;

    public LoginRequestFailed(int requestId, VolleyError error) {
        this.requestId = requestId;
        this.error = error;
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            try {
                errorResponse = new Gson().fromJson(new String(error.networkResponse.data, StandardCharsets.UTF_8), ErrorResponse.class);
            } catch (JsonSyntaxException e) {
                errorResponse = null;
            }
        }
    }
}
