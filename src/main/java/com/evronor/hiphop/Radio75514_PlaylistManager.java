/*
 * Runs playlist load, expand and save jobs in the background, one queued intent at a time, and
 * reports each outcome to the app's own components through local broadcasts. Each job writes its
 * progress to a status value that is held in a field and also committed to private shared
 * preferences. The static query helpers read that stored status, so they can check progress from
 * any context without binding to the service. The loaded or expanded playlist is kept in a static
 * slot that callers read and replace through the static accessors. A cancel intent is caught in
 * onStartCommand on the main thread, where it can flag the loader and expander while the worker
 * thread is still busy with an earlier job.
 */
package com.evronor.hiphop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evronor.hiphop.Playlist.PlaylistExpander;
import com.evronor.hiphop.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75514_PlaylistManager extends IntentService {
///////////////////////////////////////////////////////////////////////////
// Constants

    static final String STR_CLASS_NAME = "com.evronor.hiphop.Radio75514.PlaylistManager";
    /**
     * The class name string doubles as the namespace for actions and broadcasts and as the name of
     * the shared preferences file that holds the status.
     */
    static final String STR_ACTION_PREFIX = STR_CLASS_NAME + ".";
    static final String ACTION_LOAD = STR_ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = STR_ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = STR_ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = STR_ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED =
        STR_ACTION_PREFIX + "broadcast" + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        STR_ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        STR_ACTION_PREFIX + "broadcast" + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        STR_ACTION_PREFIX + "broadcast" + ".PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
        STR_ACTION_PREFIX + "broadcast" + ".ERROR";
    /**
     * Extras use their own prefix, which differs from the action prefix, so receivers have to read
     * them through these constants rather than build keys from getActionPrefix.
     */
    static final String EXTRA_PREFIX = "com.evronor.hiphop.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preference key under which setStatus stores the enum constant name and readStatus reads it
     * back.
     */
    private static final String STR_STATUS_KEY = "STATUS";

///////////////////////////////////////////////////////////////////////////
// Static Members

    private static Playlist currentPlaylist = null;

///////////////////////////////////////////////////////////////////////////
// Members

    private volatile PlaylistLoader loader;
    /**
     * These volatile fields are written on the worker thread by onHandleIntent and read on the
     * main thread by onStartCommand and onDestroy, so cancellation sees the current loader and
     * expander.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a cancel intent sets this, it stays true for this service instance, so later load and
     * expand jobs queued in the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

///////////////////////////////////////////////////////////////////////////
// Ctor

    public Radio75514_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Radio75514_PlaylistManager");
    }

///////////////////////////////////////////////////////////////////////////
// Methods

    public static String getActionPrefix()
    {
        return STR_ACTION_PREFIX;
    }

///

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 disables the freshness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old its saved timestamp is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio75514_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return(intent);
    }

///

     static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Falls back to UNKNOWN when no status has been written yet; a stored value is the
        // constant name written by writeStatus.
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                              .getSharedPreferences(STR_CLASS_NAME,
                                                    android.content.Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STR_STATUS_KEY)) {
                storedStatus = PlaylistStatus.valueOf(prefs.getString(STR_STATUS_KEY,
                                                  PlaylistStatus.UNKNOWN.name()));
            }
        }

        return(storedStatus);
    }

///

    static Playlist getCurrentPlaylist()
    {
        // Static, so every service instance and caller shares one playlist; onHandleIntent
        // replaces it after a successful load or expansion, and the expand and save jobs read it.
        return(currentPlaylist);
    }

///

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

///

     static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean result = false;

        // Reads the persisted status rather than the field, so it works from any component even
        // when no service instance exists.
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return(result);
    }

///

     static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return(result);
    }

///

     static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(context);
        // SAVING and EXPANDING count together because one expand job can go on to save in the same
        // run.
        if(status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return(result);
    }

///

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created once here because every broadcast from onHandleIntent and the helpers goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

///

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService calls onStartCommand on the main thread before queuing the intent, so
        // handling cancel here takes effect while onHandleIntent is still busy; the cancel intent
        // is still passed to super and later reaches onHandleIntent, where it does nothing.
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }

///

    @Override
    public void onDestroy()
    {
        // While saving, the loader holds the playlist being written, so it is not flagged
        // cancelled; in other states a running or pending load is flagged.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isRunning() || loader.isPending()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expander still running or pending is cancelled whatever the status.
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

///

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            String action = intent.getAction();
            // LOADING is stored first so readers of the preference see the job before any file
            // work starts.
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 86400000 ms, which is 24 hours; createLoadIntent
                // instead passes 0, which accepts any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty name ends as ERROR_LOADING; broadcastError adds the filename
                // extra only when it is non-null.
                if(filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Checked after loading so that a cancel arriving during the load overrides a
                    // good result: the playlist is dropped and CANCELLED_LOADING goes out as an
                    // error broadcast.
                    if(cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if(loadedPlaylist != null) {
                        if(loadedPlaylist != null) {
                            // inform own components about playlist loading
                            // through a local broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static slot is replaced only on success, so a stale or failed
                            // load leaves the previous playlist in place.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, normally STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported
                        // failure without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist in the static slot, so a load or
                // setCurrentPlaylist has to come first; without one the job ends as
                // ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers need to pass all four array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander is stored in the field before expanding so
                            // onStartCommand and onDestroy can cancel it mid-run; the playlist's
                            // description, author, genre and image are copied onto it for the
                            // built playlist.
                            expander = new PlaylistExpander(playlist.id,
                                                                     playlist.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander
                                                    .expand(files, titles, descriptions, trackTypes)
                                                    .build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any result, and the expanded
                    // playlist is then discarded.
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null) {
                        // EXPANDED is set and broadcast before any save, so a later save failure
                        // only moves the status to ERROR_SAVING and sends a separate error
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if(expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                // Saves whatever the static slot holds; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
            }
        }
    }

///

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist loadedPlaylist = null;
        // Kept in the field so that a cancel arriving on the main thread can set its state while
        // the load runs.
        loader = new PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the job started;
                // for example, with maxAge 86400000 and a timestamp 90000000 ms earlier, age
                // exceeds the limit, the status becomes STALE and null is returned.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long age = currentTime - loader.timestamp;
                    // A negative age, from a timestamp later than the current time, fails this
                    // test and is treated as stale unless maxAge is 0 or less.
                    if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, so receivers can tell it apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(loadedPlaylist);
    }

///

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Validation runs before the status changes, so a bad request goes straight from the prior
        // status to ERROR_SAVING.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a cancel intent during the save sets state on this loader,
        // while onDestroy leaves it alone as long as the status is SAVING.
        loader = new PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED and its broadcast follow only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

///

    private void setStatus(PlaylistStatus status)
    {
        // The field and the preference are updated together, so the service's own broadcasts and
        // the static readers report the same value.
        this.status = status;
        writeStatus(STR_STATUS_KEY, status);
    }

///

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

///

    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(STR_CLASS_NAME,
                android.content.Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the job's next step runs.
                editor.commit();
            }
        }
    }

///

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the error, which tells receivers which stage failed or
        // was cancelled; the filename and playlist id are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
