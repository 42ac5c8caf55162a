/*
 * Adds no behaviour of its own; every constructor leads into the three-argument one.
 */
package com.valnera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text-style button.
 */
public class UITextView extends TextView {

    public UITextView(Context context) {
        this(context, null);
    }

    public UITextView(Context context, AttributeSet attrs) {
        // Passing textViewStyle applies the theme's text view style, as a plain TextView does.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public UITextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
