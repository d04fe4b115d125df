package com.evronor.hiphop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evronor.hiphop.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME, which is not the
 * file in use, and saves that file. The map registered under the name is used, else the file is
 * read (a missing file starts empty). The answer, SAVED, CANCELLED or ERROR, carries the request's
 * extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioCacheSaver.startSavingForeground(this);
        String result = "ERROR";
        if ("com.evronor.hiphop.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.evronor.hiphop.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.evronor.hiphop.extra.KEY");
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readFile(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.setFinished(key, true);
                    map.setStatus(key, CacheState.DOWNLOADED);
                    AudioCacheSaver.writeFile(this, filename, map);
                    result = "SAVED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.evronor.hiphop.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            reply.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * An update not yet made when the service is stopped answers CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
