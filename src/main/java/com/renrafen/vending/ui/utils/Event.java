package com.renrafen.vending.ui.utils;

import androidx.annotation.Nullable;

/**
 * A value posted through LiveData that its observers consume once: a dialog, a navigation or a
 * message is not handed again when the screen is recreated and observes the same LiveData.
 */
public class Event<T> {

    private final T content;
    private boolean hasBeenHandled = false;

    public Event(T content) {
        this.content = content;
    }

    /** The content the first time, null afterwards. */
    @Nullable
    public T getContentIfNotHandledOrReturnNull() {
        if (hasBeenHandled) {
            return null;
        }
        hasBeenHandled = true;
        return content;
    }
}
