package com.torbevo.bl.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

/** Builds styled text piece by piece; each setter styles the piece appended last. */
public class SpanUtils {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    /**
     * Where the last appended piece begins; the setters style from here to the end.
     */
    private int start = 0;

    public SpanUtils append(CharSequence text) {
        start = builder.length();
        builder.append(text);
        return this;
    }

    public SpanUtils setFontSize(int size) {
        return setFontSize(size, false);
    }

    public SpanUtils setFontSize(int size, boolean isDp) {
        // The exclusive bounds keep later appended text out of this size. After append("¥") and
        // then append("12").setFontSize(20), the span covers 1 to 3.
        builder.setSpan(new AbsoluteSizeSpan(size, isDp), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableStringBuilder create() {
        // Returns the builder itself, so later appends still change the text already handed out.
        return builder;
    }
}
