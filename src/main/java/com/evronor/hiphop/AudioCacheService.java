/*
 * Keeps the in-memory audio cache map for the currently open cache file and drives separate
 * loader, saver, updater and downloader services, talking to them and to clients only through
 * intents and local broadcasts. Requests come in through the AudioCacheApi methods of the bound
 * service or through onStartCommand actions, and each one starts a worker and records what is in
 * flight in loadingFilename, savingFilename or pendingUrls. The four inner receivers match each
 * worker reply against those fields, update the map, clear the in-flight marker and re-broadcast
 * the outcome to clients. Downloads hold the service in the foreground, counted by
 * activeDownloads, and when the count drops to zero a save starts if the map changed since the
 * last save. A static registry keyed by cache filename lets this service and the workers share map
 * instances, and the receivers are registered only between onCreate and onDestroy, so replies sent
 * outside that window reach nothing here.
 */
package com.evronor.hiphop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evronor.hiphop.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate and used for every outgoing broadcast and for every receiver registration,
     * so status traffic stays inside this app's process; it must be set before any other member
     * sends.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy, and the null checks there keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;

    /**
     * Built lazily and reused, so every download notification and every progress update shares the
     * same title, icon and flags; only the content text and progress bar change between uses.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, so a listener cannot tell from
     * this broadcast which file or key failed.
     */
    final void broadcastError() {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the two-argument overload, this one puts the message text in the FILE extra and sets
     * no ERROR_MESSAGE extra; it is used for downloader errors that carry their own message.
     */
    private void broadcastErrorMessage(String message) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the key in FILE and the text in ERROR_MESSAGE; used when deleting a cached file fails,
     * both from the map's delete callback and from deleteCached.
     */
    final void broadcastErrorMessage(String key, String message) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evronor.hiphop.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loader reply has been applied, either by adopting the loaded map or by merging
     * a requested file into the current one.
     */
    final void broadcastLoaded(String filename) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations, so a listener receives the same CANCELLED action
     * for both and can tell them apart only by the filename.
     */
    final void broadcastCancelled(String filename) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the key is already cached and its file exists, carrying the key and
     * the final cache path so a client can use the file at once.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.FROM_URI", key);
        intent.putExtra("com.evronor.hiphop.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a transfer for a key known to the current map has
     * begun.
     */
    private void broadcastDownloading(String key, String path) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.FROM_URI", key);
        intent.putExtra("com.evronor.hiphop.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for replies from the downloader and for replies from the updater, so clients see
     * one action whichever cache file recorded the download.
     */
    final void broadcastDownloaded(String key, String path) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.FROM_URI", key);
        intent.putExtra("com.evronor.hiphop.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the map's delete callback or deleteCached reports that a cached file was removed
     * from disk.
     */
    final void broadcastDeleted(String key, String path) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("com.evronor.hiphop.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.extra.FROM_URI", key);
        intent.putExtra("com.evronor.hiphop.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Empty means no cache file has been opened yet; openFile treats that case as a first open and
     * keeps the entries gathered so far.
     */
    private String currentFilename = "";
    /**
     * Name of the file the loader is working on for loadFile; loader replies for any other name
     * are ignored, and the field is reset to empty once the load ends.
     */
    private String loadingFilename;

    /**
     * Name of the file the saver is writing; startSaving skips a second request for the same name,
     * and every saver reply for it resets the field to empty.
     */
    private String savingFilename;
    /**
     * Keys whose downloads count toward activeDownloads; the set is created on first use and
     * dropped again once empty, so null and empty mean the same thing.
     */
    private Set<String> pendingUrls;
    /**
     * Cleared when its file is loaded, and loaded by the saver receiver when it is non-empty after
     * a save ends.
     */
    private String pendingFilename = "";

    /**
     * Given to every map this service creates or adopts, it turns each delete result into a
     * DELETED broadcast or an error broadcast with the unable_to_delete_file text.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created by the field initializer, before onCreate runs; onCreate replaces it only when it is
     * null or the shared EMPTY map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteCallback);
    /**
     * Optional extra listener that receives each status change after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private AudioCacheApi.StatusListener clientListener;
    /**
     * lastSaveTime and lastChangeTime both start at zero, so a fresh service counts as unchanged
     * until the first status change.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * Capacity given to each map this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Attached to each map this service adopts; every status change first bumps lastChangeTime, so
     * a later saveIfChanged sees the map as changed, then broadcasts STATUS_CHANGE with the
     * state's enum name and the key, then forwards the change to clientListener.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            updateLastChangeTime();
            android.content.Intent intent = new android.content.Intent();
            intent.setAction("com.evronor.hiphop.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evronor.hiphop.extra.STATUS", state.name());
            intent.putExtra("com.evronor.hiphop.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (clientListener != null) {
                clientListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Starts the loader in its plain mode, without MERGE_AND_DELETE, whose LOADED reply makes the
     * file current. Null or empty names are ignored, and a name equal to loadingFilename is not
     * sent again, so repeated requests while a load runs start only one worker.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.evronor.hiphop.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loader);
                // Clearing a matching pendingFilename here keeps the saver receiver from loading
                // the same file a second time after a save ends.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() once onDestroy has set cacheMap to null.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Dropping the set when it becomes empty keeps the null check in isPending and addPending
     * enough to cover both cases.
     */
    private void removePending(String key) {
        if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    private void addPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    private void updateLastChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save's start
     * counts as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Number of download calls still holding the service in the foreground; each download call
     * that is not already pending adds one, and releaseDownload takes one away.
     */
    private int activeDownloads;

    /**
     * Each call passes the same notification id, so several downloads share one foreground
     * notification that is replaced rather than stacked.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamped at zero because some replies release without a matching start. Example: two
     * downloads raise the count to 2; the first completion brings it to 1 and the service stays in
     * the foreground; the second brings it to 0, which starts a save if the map changed and
     * removes the foreground notification.
     */
    private void releaseDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The channel id matches the channel created in onCreate on Android O and later;
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the notification from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles replies from the loader. The MERGE_AND_DELETE extra tells the two request kinds
     * apart: requestLoad sets it to merge another file into the current map, while loadFile leaves
     * it unset to make a file current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.hiphop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the loaded file's registered map absorbs the current entries and
                    // becomes current, and LOADED is broadcast only when mergeAndDelete found such
                    // a map.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evronor.hiphop.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Plain mode is applied only while the reply still names the current file,
                        // so a load that finishes after openFile has switched to another file
                        // changes nothing.
                        if (filename.equals(currentFilename)) {
                            // If a map is now registered under the name, setCurrentFile adopts it
                            // and merges in the entries of the map in use. Otherwise it creates a
                            // fresh map and calls loadFile, which starts no new load because
                            // loadingFilename still equals filename; that is why loadingFilename
                            // is cleared only after this call.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else {
                // A cancellation is reported only when it matches the load started by loadFile;
                // cancelled merge loads are not tracked in loadingFilename and so are never
                // reported.
                if ("com.evronor.hiphop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                } else {
                    // In merge mode the missing file is flagged in preferences so requestLoad asks
                    // for it no more; in plain mode a generic error is broadcast if the reply
                    // matches the running load.
                    if ("com.evronor.hiphop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
                        boolean mergeAndDelete = intent.getBooleanExtra("com.evronor.hiphop.extra.MERGE_AND_DELETE", false);
                        if (mergeAndDelete) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if (filename != null && filename.equals(loadingFilename)) {
                                broadcastError();
                                loadingFilename = "";
                            }
                        }
                    } else {
                        if ("com.evronor.hiphop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
                            boolean mergeAndDelete = intent.getBooleanExtra("com.evronor.hiphop.extra.MERGE_AND_DELETE", false);
                            if (mergeAndDelete) {
                            } else {
                                // Only a failure of the load started by loadFile is reported, as a
                                // generic error without the filename, and the marker is cleared so
                                // the same file can be requested again.
                                if (filename != null && filename.equals(loadingFilename)) {
                                    broadcastError();
                                    loadingFilename = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static and created on first registration, so maps registered here stay reachable by cache
     * filename across service instances and from other classes through registerCacheMap and
     * getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns the last path segment, looking for a backslash only when there is no forward slash.
     * Examples: "/a/b/song.mp3" gives "song.mp3", "C:\\x\\y.ogg" gives "y.ogg", "song.mp3" is
     * returned unchanged, "dir/" gives "", and null gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            ++slash;
            path = path.substring(slash);
        }
        return path;
    }

    /**
     * A null map removes the registration, since ConcurrentHashMap accepts no null values; null or
     * empty names are ignored.
     */
    public static void registerCacheMap(String cacheFilename, AudioCacheMap map) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(cacheFilename, map);
                } else {
                    cacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no map.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFilename);
        }
        return null;
    }

    /**
     * Stores a "notfound_" flag for the name in this service's private preferences; apply writes
     * it asynchronously, and requestLoad reads it to skip the file. This class never clears the
     * flag.
     */
    private static void markNotFound(final Context context, String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver unless a save of the same name is already running. The map is registered
     * first so the saver can fetch it by name, and saveStartTime is taken here so a later SAVED
     * reply can move lastSaveTime to the moment the save began.
     */
    private void startSaving(String cacheFilename, AudioCacheMap map) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (map != null) {
                if (!cacheFilename.equals(savingFilename)) {
                    Intent service = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(cacheFilename, map);
                    service.putExtra("com.evronor.hiphop.extra.FILENAME", cacheFilename);
                    savingFilename = cacheFilename;
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat picks startForegroundService on Android O and later and
                    // startService before that.
                    ContextCompat.startForegroundService(this, service);
                }
            }
        }
    }

    /**
     * Always saves the current map, even under a name other than currentFilename, as when
     * SAVE_CACHE carries an explicit filename.
     */
    private void saveFile(String cacheFilename) {
        startSaving(cacheFilename, cacheMap);
    }

    /**
     * lastSaveTime moves only on a SAVED reply, to the time that save started, so after a
     * cancelled or failed save, or a change made while the save ran, the cache still counts as
     * changed. A change in the same millisecond as the save's start counts as unchanged.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Hands a download made for another cache file to the updater, which records it in that file's
     * map and answers with the broadcasts handled by AudioCacheUpdaterReceiver. All three values
     * must be non-empty or nothing is sent.
     */
    private void sendSetDownloaded(String cacheFilename, String fromUri, String toPath, android.content.Intent downloaderReply) {
        if (cacheFilename != null && !cacheFilename.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                    Intent setDownload = new Intent("com.evronor.hiphop.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (downloaderReply != null) {
                        // The downloader reply's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied first so that the three explicit extras below overwrite any
                        // copied values with the same names.
                        setDownload.putExtras(downloaderReply.getExtras());
                    }
                    setDownload.putExtra("com.evronor.hiphop.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    setDownload.putExtra("com.evronor.hiphop.extra.KEY", fromUri);
                    setDownload.putExtra("com.evronor.hiphop.extra.PATH", toPath);
                    ContextCompat.startForegroundService(this, setDownload);
                }
            }
        }
    }

    /**
     * Used for merge-mode loader replies: the map registered under the loaded file's name absorbs
     * the current entries, becomes the current map and is registered under currentFilename. The
     * old file is then deleted, flagged as not found and unregistered. It returns false, changing
     * nothing, when the name is the current file or has no registered map.
     */
    private boolean mergeAndDelete(String cacheFilename) {
        if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(cacheFilename);
            if (map != null) {
                if (map != null) {
                    map.deleteCallback = deleteCallback;
                    map.statusListener = cacheListener;
                    // Skips merging when the registered map is already the current one, so a map
                    // is never merged into itself.
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    registerCacheMap(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the deletion runs as a task and its result is ignored.
                File oldFile = getFileStreamPath(cacheFilename);
                String oldFilePath = oldFile.getAbsolutePath();
                FileDeleteTask eraser;
                if (oldFile.exists()) {
                    eraser = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean deleted) {
                        }
                    });
                    eraser.execute(oldFilePath);
                }
                // Flagging the file as not found keeps requestLoad from asking for a file this
                // method has just merged and deleted.
                markNotFound(this, cacheFilename);
                if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(cacheFilename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Makes cacheFilename the current file. With no registered map, a fresh map is
     * registered under that name and a load is started. The loader's LOADED reply then calls back
     * here with keepCurrentEntries true. With keepCurrentEntries true, entries of the map in use are
     * merged into the new one so they are not lost. openFile passes false after it has saved the
     * previous file.
     */
    private void setCurrentFile(String cacheFilename, boolean keepCurrentEntries) {
        AudioCacheMap map = getCacheMap(cacheFilename);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            // The fresh map stays empty until the load started below finishes.
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteCallback);
            cacheMap.statusListener = cacheListener;
            if (keepCurrentEntries && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            registerCacheMap(cacheFilename, cacheMap);
            loadFile(cacheFilename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheListener;
            // The map != cacheMap check matters on the LOADED reply: when the registered map is
            // the one created here at the start of the load, it is already current and must not
            // merge into itself.
            if (keepCurrentEntries && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches after the map is chosen; when a load was started, the LOADED reply
        // then matches currentFilename and passes the check in the loader receiver.
        currentFilename = cacheFilename;
    }

    /**
     * Every saver outcome for the running save clears savingFilename so the next save can start,
     * and each then loads pendingFilename if one is set; only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.hiphop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else {
                if ("com.evronor.hiphop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                } else {
                    if ("com.evronor.hiphop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
                        if (filename != null && filename.equals(savingFilename)) {
                            broadcastError();
                            savingFilename = "";
                            if (pendingFilename != null && pendingFilename.length() > 0) {
                                loadFile(pendingFilename);
                                pendingFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater for downloads recorded in another cache file. SAVED fires
     * the autoplay intent if requested and broadcasts DOWNLOADED; each outcome releases the
     * foreground hold only for keys still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.hiphop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evronor.hiphop.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evronor.hiphop.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A CanceledException means the sender of the PendingIntent has
                                // cancelled it, so autoplay is simply skipped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) { }
                        }
                    }

                    // Checking pending status before releasing keeps a reply for a download this
                    // service did not count from lowering activeDownloads.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        releaseDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }

                }
            } else {
                if ("com.evronor.hiphop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.evronor.hiphop.extra.KEY");
                    if (key != null && key.length() > 0) {
                        if (isPending(key)) {
                            removePending(key);
                            releaseDownload();
                        }
                    }
                } else {
                    if ("com.evronor.hiphop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String key = intent.getStringExtra("com.evronor.hiphop.extra.KEY");
                        if (key != null && key.length() > 0) {
                            if (isPending(key)) {
                                removePending(key);
                                releaseDownload();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. isCurrent compares the AUDIO_CACHE_FILENAME extra, which
     * download stamps with the file open at request time, to the file open now; a reply for
     * another file still updates the current map when the map has an entry for the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename= intent.getStringExtra("com.evronor.hiphop.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            // A plain if rather than part of the chain below; an action can match only one of the
            // names, so at most one branch runs.
            if ("com.evronor.hiphop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.evronor.hiphop.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        String targetPath = intent.getStringExtra("com.evronor.hiphop.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheState.DOWNLOADING);
                        // Marks the key pending so its later DOWNLOADED, CANCELLED or ERROR reply
                        // releases the foreground hold; a key download already added stays a
                        // single entry in the set.
                        addPending(key);
                        broadcastDownloading(key, targetPath);
                    }
                }
            }

            if ("com.evronor.hiphop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.evronor.hiphop.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(key)) {
                        String targetPath = intent.getStringExtra("com.evronor.hiphop.extra.TO_PATH");
                        cacheMap.setFinished(key, true);
                        cacheMap.setStatus(key, CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) { }
                            }
                        }
                        // Taken before removePending, which would otherwise clear the membership
                        // being tested. Example: a pending key from another file gives true
                        // through isPending; a key of the current file gives true through
                        // isCurrent even if it was never pending, and releaseDownload clamps the
                        // count.
                        boolean isFinal = isCurrent || isPending(key);
                        removePending(key);
                        broadcastDownloaded(key, targetPath);
                        if (isFinal) {
                            releaseDownload();
                        }
                    }
                    // A reply for another file is also passed to the updater, whether or not the
                    // current map knows the key, so that file's own map records the finished
                    // download.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.evronor.hiphop.extra.TO_PATH");
                        sendSetDownloaded(filename, key, path, intent);
                    }
                }
            } else {
                if ("com.evronor.hiphop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String key = intent.getStringExtra("com.evronor.hiphop.extra.FROM_URI");
                    if (key != null && key.length() > 0) {
                        if (isCurrent || cacheMap.hasEntry(key)) {
                            // Both sizes default to 0 when absent. Example: 5000000 of 10000000
                            // bytes draws a half-full bar.
                            long progressBytes = intent.getLongExtra("com.evronor.hiphop.extra.PROGRESS_BYTES", 0L);
                            long totalBytes = intent.getLongExtra("com.evronor.hiphop.extra.TOTAL_BYTES", 0L);
                            String path = intent.getStringExtra("com.evronor.hiphop.extra.TO_PATH");
                            String name = path != null  ? fileNameOf(path) : "";
                            android.app.Notification notification = getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                    .build();
                            // Uses the foreground notification's id, so progress replaces that
                            // notification in place instead of adding a new one.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else {
                    if ("com.evronor.hiphop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String key = intent.getStringExtra("com.evronor.hiphop.extra.FROM_URI");
                        if (key != null && key.length() > 0) {
                            if (isCurrent || cacheMap.hasEntry(key)) {
                                cacheMap.setStatus(key, CacheState.CANCELLED);
                            }
                            // The status is set whenever the map knows the key, but the foreground
                            // hold is released only for the current file's downloads or keys
                            // counted as pending.
                            if (isCurrent || isPending(key)) {
                                removePending(key);
                                releaseDownload();
                            }
                        }
                    } else {
                        if ("com.evronor.hiphop.FileDownloader.broadcast.ERROR".equals(action)) {
                            String key = intent.getStringExtra("com.evronor.hiphop.extra.FROM_URI");
                            if (key != null && key.length() > 0) {
                                if (isCurrent || cacheMap.hasEntry(key)) {
                                    cacheMap.setStatus(key, CacheState.ERROR);
                                    String errorMessage = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");

                                    // A non-empty downloader message is passed on; otherwise a
                                    // generic error with no details is sent.
                                    if (errorMessage != null && errorMessage.length() > 0) {
                                        broadcastErrorMessage(errorMessage);
                                    } else {
                                        broadcastError();
                                    }
                                }
                                if (isCurrent || isPending(key)) {
                                    removePending(key);
                                    releaseDownload();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true at once for a key already pending, so a second request never starts a second
     * transfer. The service then enters the foreground before any other check, and the release at
     * the end undoes that whenever no download was queued, for example when the file is already
     * cached, the key is empty or caching is disabled.
     */
    @Override
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPending(url)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startDownloadForeground(notification);
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                // overwrite forces a new download. Otherwise, a download happens only when the
                // entry is not cached or its file is missing on disk.
                if (overwrite || !cacheMap.isInCache(url) || !(new File(cacheMap.getCachePath(url))).exists()) {
                    if (CacheSettings.isEnabled()) {
                        // QUEUED lets cancelDownload act on the key even before the downloader's
                        // DOWNLOADING reply arrives.
                        cacheMap.setStatus(url, CacheState.QUEUED);
                        // mkdirs also returns false when the directory already exists, so its
                        // result is not checked.
                        new File(cacheMap.getDirectory()).mkdirs();
                        // The partial path is recorded in the map, where getPartialPath reads it,
                        // while the downloader is given the final cache path as TO_PATH.
                        String partialPath = cacheMap.createPartialPath(url);
                        cacheMap.setPartialPath(url, partialPath);
                        android.content.Intent downloader = new android.content.Intent(this, FileDownloader.class);
                        downloader.putExtra("com.evronor.hiphop.extra.FROM_URI", url);
                        downloader.putExtra("com.evronor.hiphop.extra.TO_PATH", cacheMap.getCachePath(url));
                        downloader.putExtra("com.evronor.hiphop.extra.ACCEPT_HEADER", "audio/*");
                        downloader.putExtra("com.evronor.hiphop.extra.AUTOPLAY", autoplay);
                        // The file name current at request time travels with the download and
                        // comes back in every reply, which is how the receiver tells current-file
                        // replies from those of a file opened earlier.
                        downloader.putExtra("com.evronor.hiphop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloader.putExtra("com.evronor.hiphop.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloader.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader is always told not to overwrite; the overwrite argument
                        // only decides above whether a download is started.
                        downloader.putExtra("com.evronor.hiphop.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        downloader.putStringArrayListExtra("com.evronor.hiphop.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(downloader);
                        // Replies arrive later through the local broadcast receivers, so the key
                        // is already pending by the time any reply for it is handled.
                        addPending(url);
                        result = true;
                    }
                } else {
                    cacheMap.setStatus(url, CacheState.READY);
                    String path = cacheMap.getCachePath(url);
                    broadcastAlreadyInCache(url, path);
                    result = true;
                }
            }
        }
        // For a queued download the hold stays until a reply releases it; for every other outcome
        // activeDownloads returns to its value before this call.
        if (!isPending(url)) {
            releaseDownload();
        }
        return result;
    }

    @Override
    public final String getPartialPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPartialPath(key);
        }
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    @Override
    public final boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    @Override
    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    @Override
    public final String getCachePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getCachePath(key);
        }
        return result;
    }

    @Override
    public final boolean requestDownload(String key) {
        return this.download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheState status = cacheMap.getStatus(key);
                if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                    android.content.Intent canceller = new android.content.Intent("com.evronor.hiphop.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    canceller.putExtra("com.evronor.hiphop.extra.FROM_URI", key);
                    canceller.putExtra("com.evronor.hiphop.extra.TIMESTAMP", System.currentTimeMillis());
                    canceller.putExtra("com.evronor.hiphop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(canceller);
                }
            }
        }
    }

    @Override
    public final boolean deleteCached(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!CacheSettings.isEnabled()) return false;

            if (cacheMap.isInCache(key)) {
                String path = cacheMap.getCachePath(key);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        FileDeleteTask eraser = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    // Runs when the delete task finishes: the entry is marked
                                    // unfinished and READY so the key can be downloaded again, and
                                    // DELETED is broadcast with the key and path.
                                    cacheMap.setFinished(key, false);
                                    cacheMap.setStatus(key, CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        eraser.execute(path);
                    } else {
                        // A file already gone from disk only needs its entry reset, so no task is
                        // started and no broadcast is sent.
                        cacheMap.setFinished(key, false);
                        cacheMap.setStatus(key, CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public final void openFile(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            if (cacheMap != null) {
                if (cacheFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Registering before saving keeps the old map reachable under its name even if
                    // startSaving skips the save because one of that name is already running.
                    registerCacheMap(currentFilename, cacheMap);
                    saveFile(currentFilename);
                } else {
                    setCurrentFile(cacheFilename, true);
                    return;
                }
            }
            setCurrentFile(cacheFilename, false);
        }
    }

    @Override
    public final void requestLoad(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            boolean notFound = false;
            if (cacheFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + cacheFilename, false);
                }
            }
            if (!notFound && !cacheFilename.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.evronor.hiphop.extra.FILENAME", cacheFilename);
                loader.putExtra("com.evronor.hiphop.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setStatus(String key, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    @Override
    public final void setFinished(String key, boolean finished) {
        if (cacheMap != null) {
            cacheMap.setFinished(key, finished);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map from the field initializer is kept unless it is missing or the shared EMPTY map,
        // and the status listener is attached either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteCallback);
        }
        cacheMap.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evronor.hiphop.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evronor.hiphop.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evronor.hiphop.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evronor.hiphop.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evronor.hiphop.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evronor.hiphop.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the markers when the receivers are registered ensures no stale name
                // blocks the first save or load.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evronor.hiphop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evronor.hiphop.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evronor.hiphop.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evronor.hiphop.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evronor.hiphop.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evronor.hiphop.AudioCache.action.START")) {
        } else {
            if (action.equals("com.evronor.hiphop.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
                // An empty or missing FILENAME falls back to the open file; if neither is set,
                // startSaving ignores the request.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // Without ONLY_IF_CHANGED the save always runs; with it, a save runs only when a
                // status change is newer than the last save's start.
                boolean onlyIfChanged = intent.getBooleanExtra("com.evronor.hiphop.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isChangedSinceSave()) {
                    saveFile(filename);
                }
            } else {
                if (action.equals("com.evronor.hiphop.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.evronor.hiphop.extra.FILENAME");
                    if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                    // Unlike requestLoad, this loads in plain mode and makes the file current on
                    // success; loadFile still drops a name already being loaded.
                    loadFile(filename);
                } else {
                    if (action.equals("com.evronor.hiphop.AudioCache.action.SET_ITEM")) {
                    } else {
                        if (action.equals("com.evronor.hiphop.AudioCache.action.DOWNLOAD")) {
                            String fromUri = intent.getStringExtra("com.evronor.hiphop.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.evronor.hiphop.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT");
                            // The result is not used here; callers learn the outcome from the
                            // ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED or ERROR broadcasts.
                            this.download(fromUri, overwrite, autoplay, autoplayIntent);
                        } else {
                            if (action.equals("com.evronor.hiphop.AudioCache.action.DELETE")) {
                                String fromUri = intent.getStringExtra("com.evronor.hiphop.extra.FROM_URI");
                                // The result is not used here; a deletion that runs reports
                                // through DELETED or an error broadcast.
                                this.deleteCached(fromUri);
                            }
                        }
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }

}
