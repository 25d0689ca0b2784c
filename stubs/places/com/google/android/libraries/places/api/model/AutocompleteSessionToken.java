/* Stand-in for the Google Places SDK's AutocompleteSessionToken (see Places): one autocomplete session. */
package com.google.android.libraries.places.api.model;

public final class AutocompleteSessionToken {

    private AutocompleteSessionToken() {
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
