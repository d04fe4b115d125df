package com.evronor.hiphop;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours from the theme an attribute such as R.attr.toolbar_theme points at. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the attribute points at in the context's theme, or 0 when it is not set. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's accent colour, or color when the theme has none. */
    public static int getTintColor(Context themed, int color) {
        return resolveColor(themed, R.attr.colorAccent, color);
    }

    private static int resolveColor(Context themed, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(themed, value.resourceId);
        }
        return value.data;
    }
}
