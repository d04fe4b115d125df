package com.evronor.hiphop;

import android.content.Context;

/** The name the screens fall back on when there is nothing else to share: the app's label. */
public final class NameUtils {

    private NameUtils() {
    }

    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : context.getPackageManager()
                .getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
