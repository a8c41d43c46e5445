/*
 * Wraps a whole string in one span, either a text colour or a strike-through line.
 */
package com.daltalia.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

public class TxtUtil {

    public static CharSequence addColorSpan(int color, String text) {
        SpannableString span = new SpannableString(text);
        // The span covers 0..length, and EXCLUSIVE_EXCLUSIVE means text later inserted at either
        // end is not coloured.
        span.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static CharSequence addStrikeSpan(String text) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
