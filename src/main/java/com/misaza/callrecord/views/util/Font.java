package com.misaza.callrecord.views.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The text faces of the app. No font file ships: each one is a system family.
 */
public enum Font {
    ROBOT_REGULAR("sans-serif"),
    ROBOT_LIGHT("sans-serif-light");

    private final String family;

    Font(String family) {
        this.family = family;
    }

    public void apply(Context context, TextView textView) {
        textView.setTypeface(Typeface.create(family, Typeface.NORMAL));
    }
}
