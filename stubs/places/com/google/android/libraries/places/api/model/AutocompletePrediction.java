/* Stand-in for the Google Places SDK's AutocompletePrediction (see Places): a suggested place. */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String primaryText;

    public AutocompletePrediction(String primaryText) {
        this.primaryText = primaryText;
    }

    /** The place's name; the given style marks the part that matched the query (none here). */
    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return new SpannableString(primaryText);
    }
}
