package com.evronor.hiphop;

import android.app.PendingIntent;

import com.evronor.hiphop.CacheItem.CacheState;

/**
 * What a bound client can ask of the audio cache: AudioCacheService implements it. Keys are the
 * urls of the cached tracks.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of an entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheState state);
    }

    CacheItem getCacheItem(String key);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getPartialPath(String key);

    String getCacheDirectory();

    boolean hasEntry(String key);

    boolean isInCache(String key);

    String getCachePath(String key);

    boolean requestDownload(String key);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    void openFile(String cacheFilename);

    void requestLoad(String cacheFilename);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheState status);

    void setStatus(String key, CacheState state);

    void setFinished(String key, boolean finished);
}
