package com.evronor.hiphop;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL; null when they can't be read. */
public class StreamInfoTask extends TrackInfoTask<String, AudioItem> {

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever, urls[0], AudioItem.TrackType.REMOTE);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
