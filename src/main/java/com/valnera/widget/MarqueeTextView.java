package com.valnera.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line title that scrolls when its text is longer than the view. It is kept selected, so
 * the marquee runs without the view having focus.
 */
public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        this(context, null);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        /* 无限循环滚动 */
        setMarqueeRepeatLimit(-1);
        // TextView runs the marquee while the view is focused or selected.
        setSelected(true);
    }
}
