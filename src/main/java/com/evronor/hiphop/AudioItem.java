package com.evronor.hiphop;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: a station's stream, a remote audio file or an audio file in the app's
 * assets. Sent in intents and bundles as a Parcelable. The tag fields (artist, album, year) start
 * empty and are filled from the track's metadata when someone reads it.
 */
public class AudioItem implements Parcelable {

    /**
     * How an entry is played. The names, in lower case, are the values of the screens'
     * R.array.*_track_types arrays ("live", "remote", "asset"); a "playlist" entry is no item of its
     * own, Playlist.PlaylistExpander turns it into its stations.
     */
    public enum TrackType {
        /** A radio stream: played while it lasts, never downloaded or set as a sound. */
        LIVE,
        /** An audio file on a web server: can be downloaded to the cache. */
        REMOTE,
        /** An audio file in the app's assets, under the playlist's folder. */
        ASSET;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.LIVE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be fetched into the download cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE && isWebUrl();
    }

    /** The uri is a web address worth putting in a share text (an asset path is not). */
    public boolean hasShareableUrl() {
        return !isAsset() && isWebUrl();
    }

    private boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: same uri, title and type. The tags may differ. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
