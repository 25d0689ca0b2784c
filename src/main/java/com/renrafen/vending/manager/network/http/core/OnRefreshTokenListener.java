package com.renrafen.vending.manager.network.http.core;

/** What the Volley error listeners ask of the HTTP manager for a 401 and a 503. */
public interface OnRefreshTokenListener {
    void onRefreshTokenRequest(int requestId);

    void onServiceTemporaryUnavailable();
}
