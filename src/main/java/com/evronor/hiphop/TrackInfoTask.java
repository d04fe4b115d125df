package com.evronor.hiphop;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the tasks behind the track-info dialog; a screen holds the running one so that it
 * can cancel it. Results are handed on in onPostExecute, on the main thread, and not at all once
 * the task is cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives a track's tags (title, artist, album, year), or null when they can't be read. */
    public interface Listener {
        void onTrackInfo(AudioItem info);
    }

    /** The tags of the source the retriever was given, as an item of that uri and type. */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.TrackType type) {
        AudioItem info = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), "", type);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
