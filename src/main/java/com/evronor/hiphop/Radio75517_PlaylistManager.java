/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * through a PlaylistLoader, EXPAND rebuilds the current playlist from four string-array resources
 * through a PlaylistExpander, and SAVE writes the current playlist to a file. Each step records
 * its progress with setStatus, which keeps the status both in a volatile field and in private
 * SharedPreferences, so the static helpers can answer without a service instance. The loaded or
 * expanded playlist lives in a static field shared across the process, and each outcome goes out
 * as a local broadcast. A CANCEL intent is handled in onStartCommand on the main thread, where it
 * marks the loader and expander; the worker checks those marks once loading or expanding ends.
 */
package com.evronor.hiphop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75517_PlaylistManager extends IntentService {

    /**
     * Replaced after a successful load or expand and read by EXPAND and SAVE, so every instance
     * and the static accessors see the same playlist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and these fields carry the cancel request between
     * them.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last: a reading one from loadPlaylist or a writing one from
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    public Radio75517_PlaylistManager() {
        super("Radio75517_PlaylistManager");
        
        // Only the in-memory copy starts as UNKNOWN; the persisted status keeps its last saved
        // value until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * the same one.
     */
    public static String getActionPrefix() {
        return "com.evronor.hiphop.Radio75517.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio75517_PlaylistManager.class);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they work from any context; a
     * status left behind by an earlier run is still reported.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus localStatus = Radio75517_PlaylistManager.readStatus(contextWrapper);
        return (localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (Radio75517_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus localStatus = Radio75517_PlaylistManager.readStatus(contextWrapper);
        return (localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Falls back to UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.evronor.hiphop.Radio75517.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other components install the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a job is
     * still running. The CANCEL intent is still passed to super, and onHandleIntent ignores it.
     * cancelled is not cleared anywhere in this class, so it stays set for the rest of this
     * instance's life.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The state is set directly; loadPlaylist and onHandleIntent see it through
                    // isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone, so a destroy does not cancel a
        // write in progress; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, so a long load, expand or save never blocks the caller.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before any work starts, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME");
                // The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is missing; createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation is checked first, so a playlist that finished loading is
                    // dropped if a CANCEL came in. The expander check also counts an expander left
                    // cancelled by an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null. The status sent is the one it
                        // left: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                        // failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
    
                    // The caller must supply all four ids; a missing extra reads as 0, which
                    // getStringArray cannot resolve to a resource.
                    int filesResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    
                    Playlist expandedPlaylist = null;
                    // A CANCEL already handled leaves cancelled set, so expansion is skipped
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it partway.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // These metadata fields are not taken by the constructor, so they
                                // are copied across from the source playlist here.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.imageUrl = playlist.imageUrl;
                                
                                // The current playlist stays in place until the expanded one is
                                // known to be good.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A CANCEL that arrives during expand or build shows up here through
                    // expander.isCancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the playlist as it was before expansion, and is
                        // told before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
    
                        // The save runs after the expanded broadcast; on success the status moves
                        // from EXPANDED to SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME");
                // If nothing has been loaded, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, a stale file or an I/O error. It sets a status for
     * each of these except cancel and failure, which leave LOADING in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Stored in the field before load runs, so a CANCEL can mark it while the file is being
        // read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // now is taken before the load. For example, with a max age of 86,400,000 and a
                // file timestamp 90,000,000 ms before now, the age is over the limit and STALE is
                // returned; a timestamp in the future gives a negative age and is also STALE.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = now - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
        
            // A new loader wrapping the playlist does the write. It replaces the reading loader in
            // the field, and onDestroy leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                boolean error = false;
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name so receivers can tell which step failed and why; the filename
     * and id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, so the field and the persisted value read by
     * readStatus stay the same.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.evronor.hiphop.Radio75517.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }
}
