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

/**
 * Radio75519_PlaylistManager is an IntentService that loads, expands and saves Playlists
 * and reports the results through local broadcasts.
 */
public class Radio75519_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names all begin with PACKAGE_PREFIX. Senders and receivers must match
     * these exact strings.
     */
    protected static final String PACKAGE_PREFIX = "com.evronor.hiphop.Radio75519.PlaylistManager.";

    /**
     * The status is kept in this preferences file so readStatus can report it from any component,
     * even when no service instance exists.
     */
    private static final String PREFERENCES_NAME = "com.evronor.hiphop.Radio75519.PlaylistManager";
    private static final String PROPERTY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.evronor.hiphop.Radio75519.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evronor.hiphop.Radio75519.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evronor.hiphop.Radio75519.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evronor.hiphop.Radio75519.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without Radio75519, unlike actions and broadcasts. Receivers
     * must read them with these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.evronor.hiphop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.evronor.hiphop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance. An IntentService stops itself once
     * its queue is empty, and the next intent gets a new instance.
     */
    private static Playlist currentPlaylist;
    /**
     * loader, cancelled, expander and status are written on the worker thread in onHandleIntent
     * and read on the main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio75519_PlaylistManager() {
        super("Radio75519_PlaylistManager");
    }

    /**
     * Creates an Intent that can be used to perform a LOAD operation.
     *
     * @param context  The context in which the intent is executed.
     * @param playlistFilename The file name of the playlist to load.
     * @return The prepared Intent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent actionIntent = new Intent(ACTION_LOAD, null, context, Radio75519_PlaylistManager.class);
        actionIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // 0 turns the age check off, so a file of any age loads. Without this extra,
        // onHandleIntent falls back to one day.
        actionIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return actionIntent;
    }

    /**
     * Loads a playlist from the specified file.
     *
     * @param playlistFilename The file name of the playlist to load.
     * @param maxAgeMillisecs  The maximum allowed time offset (in milliseconds resolution, measured
     *                         from the current time) of the playlist, 0 or a negative number to
     *                         accept a playlist of any age.
     * @return The loaded playlist, or null if it is stale or could not be loaded.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load starts, so the age is measured from the request rather than
                // from when reading finished.
                final long now = System.currentTimeMillis();

                loader.load(this, playlistFilename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillisecs 86,400,000 (one day), a timestamp 90,000,000
                    // ms old gives STALE. A timestamp later than now gives a negative age and is
                    // also STALE.
                    final long age = now - loader.timestamp;

                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist reaches AudioService. Stale, missing, failed or
                        // cancelled loads return null.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the current status of the Radio75519_PlaylistManager service.
     *
     * @param context A Context.
     * @return The value of the stored PlaylistStatus property.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerInfo = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Without a stored value, such as before the first status change, UNKNOWN is returned.
        if (playlistManagerInfo != null && playlistManagerInfo.contains(PROPERTY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(playlistManagerInfo.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Gets the common package prefix for the Radio75519_PlaylistManager class.
     *
     * @return The PACKAGE_PREFIX static property.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Sets the internal static current Playlist variable.
     *
     * @param value The value to set.
     */
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Saves the specified playlist to the specified file.
     *
     * @param playlist The playlist to save.
     * @param playlistFilename The filename of the playlist to save.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        // Starts true so every path that does not finish loader.save ends in ERROR_SAVING and an
        // ERROR broadcast: a null playlist, a null or empty filename, or an IOException.
        boolean errorSaving = true;

        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);

                    errorSaving = false;
                    setStatus(PlaylistStatus.SAVED);

                    // PLAYLIST_SAVED is sent only after save returns without throwing.
                    broadcastPlaylistSaved(playlistFilename);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (errorSaving) {
            // The status is set before broadcastError, which copies it into the broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Sets the internal current status of the service to the specified value.
     *
     * @param playlistStatus The value to set.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field serves this instance and the preferences serve readStatus, so both must change
        // together.
        status = playlistStatus;

        saveStatus(PROPERTY_STATUS, playlistStatus);
    }

    /**
     * Broadcasts a PLAYLIST_SAVED message with the specified file name.
     *
     * @param playlistFilename The name of the saved playlist file.
     */
    private void broadcastPlaylistSaved(String playlistFilename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the specified status value to the internal storage.
     *
     * @param key   The key to store.
     * @param value The value to store.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistManagerInfo = getSharedPreferences(
                                                    PREFERENCES_NAME,
                                                    Context.MODE_PRIVATE);

        if (playlistManagerInfo != null) {
            SharedPreferences.Editor preferencesEditor = playlistManagerInfo.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());

                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an ERROR message with the current status, a filename and a playlist ID as the payload.
     *
     * @param playlistFilename  Optional: the name of the playlist file that's associated with the error.
     * @param playlistId        Optional: the ID of the playlist that's associated with the error.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is the only reason the receiver gets, so callers set it before this
        // call.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the internal static current Playlist variable.
     *
     * @return The currentPlaylist static property.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets a flag that indicates whether the PlaylistManager service is in the EXPANDING state or not.
     *
     * @param context A Context.
     * @return True if the current service status is EXPANDING, and false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets a flag that indicates whether the PlaylistManager service is in the LOADING state or not.
     *
     * @param context A Context.
     * @return True if the current service status is LOADING or EXPANDING, and false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);

        // EXPANDING counts as loading too.
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets a flag that indicates whether the PlaylistManager service is in the SAVING state or not.
     *
     * @param context A Context.
     * @return True if the current service status is SAVING or EXPANDING, and false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);

        // EXPANDING counts as saving because an expand may end by saving the playlist.
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is created. We only initialize the broadcast manager here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through broadcastManager, so it must be set before onHandleIntent
        // runs. The service lifecycle calls onCreate first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is terminated. We make sure to cancel any loading or expanding operations.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so shutdown only marks loads as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called to actually handle the Intent.
     *
     * @param intent The Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                // createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                final Playlist playlist;

                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                    // Cancellation wins over the result: a loaded playlist is not published when
                    // any cancel flag is set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This holds the status set by loadPlaylist, so receivers can tell STALE
                        // from NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);

                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            setCurrentPlaylist(playlist);

                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    final Playlist expandedPlaylist;
                    // All four resource IDs must be supplied. With the default 0, getStringArray
                    // finds no resource and throws Resources.NotFoundException.
                    final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(playlistFilename);
                    Resources resources;
                    String[] playlistFiles = null;
                    String[] playlistTitles = null;
                    String[] playlistDescriptions = null;
                    String[] playlistTrackTypes = null;

                    // A cancel that arrived before this intent was handled stops the expand before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                        // The constructor takes only id and name. The other metadata is copied
                        // below so the expanded playlist keeps it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                        if (expander != null) {
                            playlistFiles = resources.getStringArray(playlistFilesResId);
                            playlistTitles = resources.getStringArray(playlistTitlesResId);
                            playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
                            playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);

                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.genre = sourcePlaylist.genre;
                            expander.imageUrl = sourcePlaylist.imageUrl;

                            expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Checked after expand returns, since a cancel from onStartCommand can arrive
                    // while expand runs on this worker thread.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before any save, which then moves the status on to SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the broadcast
                            // and before saving.
                            setCurrentPlaylist(expandedPlaylist);

                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND needs a playlist from an earlier LOAD. Without one, the error carries
                    // neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Redefines the behaviour of service commands. We intercept the ACTION_CANCEL command immediately.
     *
     * @param intent  The Intent which was passed to the service.
     * @param flags   Additional data about this request.
     * @param startId A unique integer representing this specific request to start.
     * @return The return value indicates what semantics the system should use for the service's current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
        // busy with an earlier intent. CANCEL is handled here so it reaches the running operation
        // instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
