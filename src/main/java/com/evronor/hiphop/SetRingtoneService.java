/*
 * onHandleIntent takes the item, asset folder and sound type from the intent extras and passes
 * them to setSound. setSound opens the source stream, builds the MediaStore values and writes the
 * copy in whichever way fits the running Android version, and its finally block closes the source;
 * copy closes the output. Whatever setSound returns, and whatever IOException or RuntimeException
 * it throws, onHandleIntent sends exactly one broadcast afterwards, so a caller waiting on either
 * action hears back.
 */
package com.evronor.hiphop;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound: copies its audio (an
 * asset, or a remote file's downloaded copy in the audio cache) to the public Ringtones,
 * Notifications or Alarms directory, adds the copy to the MediaStore as that kind of sound and
 * makes it the default. Answers with RINGTONE_SET or ERROR by local broadcast; a live stream, a
 * remote file not downloaded, or any failure gives ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras and broadcast actions share this prefix, so each of their names is unique to this
     * service.
     */
    private static final String PREFIX = "com.evronor.hiphop.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type extra means TYPE_RINGTONE.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // A null item and a live stream both skip setSound and leave set false, which becomes
            // the ERROR broadcast.
            if (item != null && !item.type.isLiveStream()) {
                try {
                    set = setSound(item, folder, type);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        // Receivers must list CATEGORY_DEFAULT in their filters, because every category of a
        // broadcast intent has to appear in the filter for it to match.
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** False when a remote file has no downloaded copy or the MediaStore takes no entry. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Asset paths join the folder and the item uri, so folder "tracks" and uri "a.mp3" open
        // "tracks/a.mp3"; an empty or null folder opens the uri as it is.
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else {
            // The map built here only computes the path the audio cache keeps this uri under; no
            // download is started when the file is absent.
            File cached = new File(new AudioCacheMap(0, null).getCachePath(item.uri));
            if (!cached.exists()) {
                return false;
            }
            in = new FileInputStream(cached);
        }
        try {
            // The query and fragment are cut off before the name is taken, so
            // ".../song.mp3?id=7#t" becomes ".../song.mp3"; the MIME guess then works from the
            // extension.
            String name = AudioCacheService.fileNameOf(item.uri.replaceFirst("[?#].*", ""));
            String directory = directoryFor(type);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            // guessContentTypeFromName gives null for an unknown extension, and "audio/mpeg" is
            // used in that case.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Each of the three flags is true only for its own type. A type outside the three
            // leaves all of them false, while directoryFor still picks Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri uri;
            // RELATIVE_PATH and DISPLAY_NAME exist only from Android Q; older versions go through
            // a real file path and the DATA column instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file in the public directory; the copy goes in through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert returns false before anything is written, and the finally block
                // still closes the source.
                if (uri == null) {
                    return false;
                }
                // copy closes the MediaStore output stream when it finishes or fails.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the directory can't be made,
                // FileOutputStream throws, and the caller turns that into ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The insert comes after the copy, so the MediaStore entry points at a file that
                // is already complete.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    return false;
                }
            }
            // This writes a system setting; if the app lacks permission for it, the
            // SecurityException it throws is a RuntimeException, so the result is an ERROR
            // broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            // The input is closed on every exit, including both early false returns.
            in.close();
        }
    }

    /**
     * Notification and alarm map to their public directories, and every other type maps to
     * Ringtones.
     */
    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and closes the output even when reading or
     * writing fails; closing the input is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }
}
