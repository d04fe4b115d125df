/*
 * Reads the tags of one packed asset audio file through MediaMetadataRetriever in doInBackground,
 * then hands the AudioItem to the listener in onPostExecute. The item is null when reading failed.
 */
package com.evronor.hiphop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an audio file in the app's assets; null when they can't be read. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor file = files[0];
            // An asset descriptor marks a slice of a larger file, so the offset and length must be
            // passed, not just the descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever, null, AudioItem.TrackType.ASSET);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and descriptor are freed either
            // way. Errors while freeing are dropped.
            try {
                retriever.release();
                files[0].close();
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
