package com.evronor.hiphop;

/**
 * A live stream's figures from its server's status page. empty() is the shared instance that
 * stands for "no figures" and is compared by identity.
 */
public class ListenerInfo {

    private static final ListenerInfo EMPTY = new ListenerInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static ListenerInfo empty() {
        return EMPTY;
    }

    /** The song on air now, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
