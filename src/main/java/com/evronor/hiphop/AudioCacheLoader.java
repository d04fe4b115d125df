package com.evronor.hiphop;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file's name and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. The FILENAME and
 * MERGE_AND_DELETE extras go back with the answer.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the named file from the app's files directory.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in, AudioCacheService.defaultCapacity());
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = readFile(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.evronor.hiphop.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evronor.hiphop.extra.FILENAME", filename);
        reply.putExtra("com.evronor.hiphop.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evronor.hiphop.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * A load still running when the service is stopped answers CANCELLED and registers nothing.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
