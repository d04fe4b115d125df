package com.evronor.hiphop;

/**
 * The audio cache's switches. The app has no settings screen for them, so they keep these values:
 * the cache is on, cached files are used for playback, and queued downloads are requested again.
 */
public final class CacheSettings {
    private static boolean enabled = true;
    private static boolean cacheEnabled = true;
    private static boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    /**
     * Whether the cache service downloads and deletes files at all.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether the screens play a track from its cached file when the file is there.
     */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Whether the screens request queued downloads again.
     */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
