/* Stand-in for the Google Places SDK's FindAutocompletePredictionsRequest (see Places). */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import java.util.List;

public final class FindAutocompletePredictionsRequest {
    private final String query;
    private final List<String> typesFilter;
    private final AutocompleteSessionToken sessionToken;

    /**
     * Stores the builder's values, but nothing here reads them back, unlike the SDK's request,
     * which offers getters such as getQuery.
     */
    private FindAutocompletePredictionsRequest(Builder builder) {
        query = builder.query;
        typesFilter = builder.typesFilter;
        sessionToken = builder.sessionToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String query;
        private List<String> typesFilter;
        private AutocompleteSessionToken sessionToken;

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setTypesFilter(List<String> typesFilter) {
            this.typesFilter = typesFilter;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
