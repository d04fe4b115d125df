/*
 * Downloads files off the main thread and reports each outcome by local broadcast. onStartCommand
 * runs on the main thread and records each CANCEL's time by URL in cancelTimes. The queued
 * requests then reach onHandleIntent one at a time on the worker thread, which runs download.
 * download checks cancelTimes before the transfer and after every read, so a cancel can stop a
 * download already in progress. Requests for different URLs never affect each other's cancels.
 */
package com.evronor.hiphop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time. The body goes to TO_PATH plus
 * PARTIAL_SUFFIX and is renamed to TO_PATH when complete. Answers, all carrying the request's
 * extras: DOWNLOADING when the transfer starts, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0 when the
 * size is unknown) while it runs, then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 *
 * ACCEPT_HEADER is sent as the Accept header; a reply whose content type is in
 * UNACCEPTABLE_MIME_TYPES is an error. Without OVERWRITE, an existing TO_PATH is kept and reported
 * DOWNLOADED. The CANCEL action cancels the downloads of FROM_URI requested up to its TIMESTAMP,
 * the running one included.
 */
public class FileDownloader extends IntentService {
    /**
     * Example: TO_PATH "/c/a.mp3" is written as "/c/a.mp3.part", so a half-written body never sits
     * at TO_PATH.
     */
    static final String PARTIAL_SUFFIX = ".part";

    private static final String CANCEL = "com.evronor.hiphop.FileDownloader.action.CANCEL";
    /**
     * Throttles PROGRESS broadcasts to at most one every half second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The latest cancel time by url.
     */
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted at once, on the main thread, since the worker may be busy with the very
     * download it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL still goes on to super and into the queue, where onHandleIntent ignores it.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra("com.evronor.hiphop.extra.FROM_URI");
            if (url != null) {
                // With no TIMESTAMP the cancel covers every request made up to now; a later cancel
                // for the same URL replaces the earlier time.
                cancelTimes.put(url, intent.getLongExtra("com.evronor.hiphop.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // Example: a cancel at 1200 stops requests stamped 1000 or 1200, but not one stamped 1500.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void reply(Intent request, String result, String errorMessage, long progressBytes, long totalBytes) {
        // The action is built from the result, e.g.
        // "com.evronor.hiphop.FileDownloader.broadcast.DOWNLOADED".
        Intent reply = new Intent("com.evronor.hiphop.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which download an answer belongs to.
        if (request.getExtras() != null) {
            reply.putExtras(request.getExtras());
        }
        if (errorMessage != null) {
            reply.putExtra("com.evronor.hiphop.extra.ERROR_MESSAGE", errorMessage);
        }
        if (result.equals("PROGRESS")) {
            reply.putExtra("com.evronor.hiphop.extra.PROGRESS_BYTES", progressBytes);
            reply.putExtra("com.evronor.hiphop.extra.TOTAL_BYTES", totalBytes);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.evronor.hiphop.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.evronor.hiphop.extra.TO_PATH");
        if (url == null || toPath == null) {
            reply(intent, "ERROR", "No url or path to download", 0, 0);
            return;
        }
        // A request without TIMESTAMP is stamped with the time it is handled, so only cancels sent
        // after that can stop it.
        long timestamp = intent.getLongExtra("com.evronor.hiphop.extra.TIMESTAMP", System.currentTimeMillis());
        try {
            download(intent, url, toPath, timestamp);
        } finally {
            // A cancel older than this request is dropped, since it cannot apply to it. A cancel
            // at or after this request's timestamp stays, because requests for the same URL made
            // earlier may still be queued. remove(url, cancelTime) removes only that exact value,
            // so a newer cancel noted meanwhile on the main thread survives.
            Long cancelTime = cancelTimes.get(url);
            if (cancelTime != null && cancelTime < timestamp) {
                cancelTimes.remove(url, cancelTime);
            }
        }
    }

    private void download(Intent intent, String url, String toPath, long timestamp) {
        if (isCancelled(url, timestamp)) {
            reply(intent, "CANCELLED", null, 0, 0);
            return;
        }
        File target = new File(toPath);
        boolean overwrite = intent.getBooleanExtra("com.evronor.hiphop.extra.OVERWRITE", false);
        // An existing file counts as done and no connection is made.
        if (!overwrite && target.exists()) {
            reply(intent, "DOWNLOADED", null, 0, 0);
            return;
        }
        File partial = new File(toPath + PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.evronor.hiphop.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                reply(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage(), 0, 0);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evronor.hiphop.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are cut and case ignored, e.g. "Audio/MPEG; charset=x" becomes
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptable) {
                    if (mimeType.equals(type.toLowerCase(Locale.US))) {
                        reply(intent, "ERROR", "Unacceptable content type " + mimeType, 0, 0);
                        return;
                    }
                }
            }
            // getContentLength gives -1 for an unknown size, which becomes 0 here.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // DOWNLOADING is sent only after the status and content type have passed.
            reply(intent, "DOWNLOADING", null, 0, 0);
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so a cancel takes effect within one read
                    // of at most 8192 bytes.
                    if (isCancelled(url, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends a PROGRESS.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        reply(intent, "PROGRESS", null, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partial.delete();
                reply(intent, "CANCELLED", null, 0, 0);
                return;
            }
            // The old file is removed first so that the rename onto its path can succeed.
            if (overwrite && target.exists()) {
                target.delete();
            }
            if (!partial.renameTo(target)) {
                partial.delete();
                reply(intent, "ERROR", "Unable to write " + toPath, 0, 0);
                return;
            }
            reply(intent, "DOWNLOADED", null, 0, 0);
        } catch (IOException e) {
            // Any I/O failure, timeouts included, drops the partial file and leaves the target as
            // it was.
            partial.delete();
            reply(intent, "ERROR", e.toString(), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
