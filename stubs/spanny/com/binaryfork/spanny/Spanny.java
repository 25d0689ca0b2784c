/*
 * Stand-in for Spanny (com.binaryfork:spanny), which no registry here serves: a
 * SpannableStringBuilder that appends text with spans over it and spans each occurrence of a text.
 */
package com.binaryfork.spanny;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class Spanny extends SpannableStringBuilder {

    /** Makes a new span for each place findAndSpan marks. */
    public interface GetSpan {
        Object getSpan();
    }

    public Spanny(CharSequence text) {
        super(text);
    }

    public Spanny(CharSequence text, Object... spans) {
        super(text);
        setSpans(0, length(), spans);
    }

    @Override
    public Spanny append(CharSequence text) {
        super.append(text);
        return this;
    }

    public Spanny append(CharSequence text, Object... spans) {
        int start = length();
        super.append(text);
        setSpans(start, length(), spans);
        return this;
    }

    public Spanny findAndSpan(CharSequence textToSpan, GetSpan getSpan) {
        String search = textToSpan.toString();
        if (search.isEmpty()) return this;
        String text = toString();
        for (int at = text.indexOf(search); at >= 0; at = text.indexOf(search, at + search.length())) {
            setSpan(getSpan.getSpan(), at, at + search.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    private void setSpans(int start, int end, Object... spans) {
        for (Object span : spans) {
            setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
