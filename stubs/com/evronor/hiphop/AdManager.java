package com.evronor.hiphop;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens load banners from. This build has no ad network: it
 * shows no ad and leaves the banner layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
