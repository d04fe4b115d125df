package com.evronor.hiphop;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (the server's 7.html: current listeners, status, peak,
 * max, unique listeners, bitrate and the song on air, comma separated) and hands the figures to
 * its listener; null when the page can't be had or read.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ListenerInfo> {

    public interface Listener {
        void onStreamInfo(ListenerInfo info);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerInfo doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends its stream rather than the page to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(Playlist.readText(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerInfo info) {
        if (listener != null) {
            listener.onStreamInfo(info);
        }
    }

    private static ListenerInfo parse(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            ListenerInfo info = new ListenerInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
