/*
 * Resolves theme attributes into colours and resource ids, builds a standalone theme from a style
 * resource, and reads the primary and secondary text colours out of such a theme through one
 * shared TypedArray lookup.
 */
package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and theme ids from theme attributes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The result of resolveAttribute is not checked here, unlike in getResourceIdFromAttribute
     * below.
     */
    static int getColorFromAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource id that attr names in the context's theme, or 0 if it names none. */
    static int getResourceIdFromAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        return getTextColor(theme, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int fallbackColor) {
        return getTextColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * The TypedArray is recycled in finally so it is released even when getColor throws;
     * fallbackColor is returned when the theme gives attr no value, which is 0 for the primary
     * colour.
     */
    private static int getTextColor(Resources.Theme theme, int attr, int fallbackColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallbackColor);
        } finally {
            array.recycle();
        }
    }
}
