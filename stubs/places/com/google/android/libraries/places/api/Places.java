/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places:places). The registry
 * serves only 6.x, which no longer has the Places.initialize(Context, String) that the app calls
 * and needs a newer Compose than the app's; and the service it reaches, Google's Places servers,
 * can't be had here. This stand-in holds the members the app calls: a client whose every
 * autocomplete request fails as it does when the service can't be reached (NETWORK_ERROR).
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient();
    }
}
