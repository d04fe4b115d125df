package com.evronor.hiphop;

/**
 * One entry of the audio cache: the name of its file in the cache directory, whether that file is
 * complete, and the entry's state.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    public boolean finished;
    public String fileName = "";
    public CacheState state = CacheState.NONE;

    /**
     * A fresh entry with no file, not finished, in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
