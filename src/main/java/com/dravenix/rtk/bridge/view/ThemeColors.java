package com.dravenix.rtk.bridge.view;

import android.content.Context;
import android.content.res.TypedArray;

/** Theme colours read the same way by the views that paint their own text. */
final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * The theme's android:textColor. A colour state list gives its default colour, and a theme
     * that leaves the attribute unset gives the fallback.
     */
    static int textColor(Context context, int fallback) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColor});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
