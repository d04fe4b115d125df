/*
 * Background service that loads a saved playlist, expands it from string-array resources, saves it
 * and cancels that work, reporting each outcome as a local broadcast. IntentService runs the
 * queued intents one at a time on a worker thread through onHandleIntent. onStartCommand runs
 * first on the main thread, so a CANCEL intent can flag work that is already running. LOAD stores
 * its result in the static currentPlaylist, and EXPAND and SAVE read that field, so a LOAD must
 * succeed before either can do anything. Every status change goes through setStatus, which also
 * writes it to shared preferences so that static readers in other components can query it.
 */
package com.evronor.hiphop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75515_PlaylistManager extends IntentService {

    /**
     * Shared across intents and service instances: a successful LOAD sets it, a successful EXPAND
     * replaces it, and EXPAND, SAVE and the static accessors read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; savePlaylist also reuses this field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status, which setStatus keeps equal to the persisted value; error
     * and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread and polled by the worker; nothing here sets it back to false, so it
     * holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Radio75515_PlaylistManager() {
        super("Radio75515_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation happens here because this runs on the main thread before the intent is
        // queued; onHandleIntent would only see CANCEL after the current load or expand had
        // finished.
        if (intent != null) {
            final String action = intent.getAction();

            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Marking the loader cancelled makes onHandleIntent see loader.isCancelled()
                    // and report CANCELLED_LOADING instead of a result.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The max age of 0 turns off the staleness check, because loadPlaylist applies it only when
     * maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Radio75515_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, (long) 0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // defaults to one day
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
                // A null or empty filename fails before any loader is created; the error broadcast
                // includes the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // A seen cancellation becomes CANCELLED_LOADING and drops even a loaded playlist.
                // Any other null result becomes PLAYLIST_NOT_LOADED with whatever status
                // loadPlaylist left, e.g. STALE or NOT_FOUND, or LOADING if the loader failed
                // without throwing.
                if (playlist == null || cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed or cancelled
                        // load leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the static field; it needs an earlier successful LOAD or
                // a call to setCurrentPlaylist.
                final Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                String playlistId = null;

                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = loadedPlaylist.id;
                // Each array resource ID defaults to 0 when its extra is absent, and all four go
                // to getStringArray, so callers must supply every one.
                final int filesArrayResource = intent.getIntExtra(FILES_EXTRA, 0);
                final int titlesArrayResource = intent.getIntExtra(TITLES_EXTRA, 0);
                final int descriptionsArrayResource = intent.getIntExtra(DESCRIPTIONS_EXTRA, 0);
                final int trackTypesArrayResource = intent.getIntExtra(TRACK_TYPES_EXTRA, 0);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // An empty filename forces save to false. A null filename with SAVE_EXTRA true
                // still reaches savePlaylist and ends in ERROR_SAVING.
                boolean save = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_EXTRA, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is stored in the field before it runs, so a CANCEL on the
                        // main thread can call expander.cancel() during expansion.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesArrayResource);
                            String[] titles = resources.getStringArray(titlesArrayResource);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResource);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResource);
                            // Metadata is copied from the loaded playlist so the rebuilt playlist
                            // keeps its description, image, author and genre.
                            expander.description = loadedPlaylist.description;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.author = loadedPlaylist.author;
                            expander.genre = loadedPlaylist.genre;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel seen after expand returns discards any result, so neither the EXPANDED
                // broadcast nor the save happens.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the playlist as loaded, before currentPlaylist is
                    // swapped for the expanded one below.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners get the new
                    // playlist ID even if the save then fails.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);

            } else if (CANCEL_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a new PlaylistLoader held in the loader field and writes it to
     * filename. Only a completed save returns early with SAVED and a saved broadcast. A null
     * playlist, a missing filename or an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. valueOf expects an enum constant name, which
     * saveStatus always writes, so renaming a PlaylistStatus constant would make an older stored
     * value throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit() writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the load finishes without being cancelled or failing and the
     * data is fresh. Otherwise it returns null, and the reason is left in status or in the
     * loader's state.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // With the one-day default, a file stamped 25 hours ago gives an age of
                    // 90000000 > 86400000, so it is STALE; a future timestamp (negative age) is
                    // stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notified before onHandleIntent's cancellation check, so AudioService
                        // hears of a playlist even if the load is later reported as cancelled.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers must handle a missing filename or playlist ID, since each is added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so destroying the service never marks a save as
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private static final String ACTION_PREFIX = "com.evronor.hiphop.Radio75515.PlaylistManager.";

    public static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";

    public static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";

    public static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";

    public static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

    public static final String PLAYLIST_ID_EXTRA = "com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID";

    public static final String STATUS_EXTRA = "com.evronor.hiphop.PlaylistManager.extra.STATUS";

    public static final String FILENAME_EXTRA = "com.evronor.hiphop.PlaylistManager.extra.FILENAME";

    public static final String MAX_AGE_EXTRA = "com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String FILES_EXTRA = "com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID";

    public static final String TITLES_EXTRA = "com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID";

    public static final String TRACK_TYPES_EXTRA = "com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String DESCRIPTIONS_EXTRA = "com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String SAVE_EXTRA = "com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file shared by saveStatus and the static readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.evronor.hiphop.Radio75515.PlaylistManager";

    private static final String STATUS = "STATUS";
}
