/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file through a
 * PlaylistLoader and can reject it by age. EXPAND builds a new playlist from the current one's
 * metadata plus four string-array resources, and can then save it. SAVE writes the current
 * playlist. The loaded or expanded playlist is kept in a static field read by the static
 * accessors, and every status change is written to SharedPreferences so other components can query
 * it through the static checks. CANCEL is acted on in onStartCommand on the main thread so it can
 * reach work already running, and the volatile fields carry that signal across threads.
 */
package com.evronor.hiphop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75511_PlaylistManager extends IntentService
{

    public Radio75511_PlaylistManager()
    {
        super("Radio75511_PlaylistManager");
        // The status starts as UNKNOWN in memory only; the persisted value is untouched until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. The maximum age of 0 switches off the
     * staleness check in loadPlaylist, because only a positive limit is applied there; an intent
     * without that extra would get a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.evronor.hiphop.Radio75511.PlaylistManager.action.LOAD", null, context, Radio75511_PlaylistManager.class);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing or unreadable, when it is
     * stale, or when the loader ends cancelled or failed. Each of the first three cases writes its
     * own status, while cancelled or failed loads leave whatever status was set before the call.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled from the
        // main thread.
        loader = new com.evronor.hiphop.Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // Taken before loading, so the time the load itself takes does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    long age = now - loader.timestamp;
                    // With now 10,000, timestamp 4,000 and a maximum of 5,000, the age is
                    // 6,000, so the status is STALE and the result is null. A timestamp of
                    // 12,000 gives an age of -2,000, which is also STALE.
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is already stored by the time AudioService is notified, and the caller
                    // broadcasts only afterwards.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so catching it first is what keeps
                // missing files reported as NOT_FOUND rather than ERROR_LOADING.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and
     * reflects the last setStatus of any instance; UNKNOWN when nothing was stored. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name, and this class
     * only ever writes enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.evronor.hiphop.Radio75511.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
        {
            savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix, but the extra keys do
     * not.
     */
    public static String getActionPrefix()
    {
        return "com.evronor.hiphop.Radio75511.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND expands and SAVE writes; being static, it outlives
     * this service instance.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException instead sets ERROR_SAVING and broadcasts an error carrying the
     * filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this saving loader, and onDestroy leaves it alone while
            // the status is SAVING.
            loader = new com.evronor.hiphop.Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status, which the broadcasts read, in step with the persisted one, which
     * the static checks read.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        persistStatus("STATUS", playliststatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences("com.evronor.hiphop.Radio75511.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences == null)
        {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null)
        {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously on the calling thread, so the new status is stored before
        // the next step runs; its boolean result is ignored.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The broadcast carries the current status name, so callers set the failure status before
        // calling this. The filename and playlist id are added only when they are not null.
        Intent intent = new Intent();
        intent.setAction("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus = getStatus(contextWrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus = getStatus(contextWrapper);
        // EXPANDING also returns true here, as in isLoadingOrExpanding.
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onStartCommand or
        // onHandleIntent, and all of those send broadcasts through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is running or failed is marked CANCELLED unless the status is SAVING, and
        // a pending or running expander is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isFailed()))
        {
            loader.state = com.evronor.hiphop.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            // Null intents and unrecognised actions fall through and do nothing.
            String action = intent.getAction();
            if("com.evronor.hiphop.Radio75511.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted first, so isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME");
                // Without the extra a one-day limit applies; createLoadIntent always sends 0,
                // which disables the check.
                long maxAgeMillis = intent.getLongExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel signal turns the result into CANCELLED_LOADING even if a playlist was
                // loaded. That signal can be the flag set in onStartCommand, a cancelled loader or
                // a cancelled expander.
                if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored as the shared current playlist before the broadcast, so
                            // receivers calling getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    } else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries the status loadPlaylist left, for example STALE or NOT_FOUND.
                        notLoadedIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if("com.evronor.hiphop.Radio75511.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared current playlist; without one it fails with
                // ERROR_EXPANDING and a broadcast with no filename or id.
                Playlist current = currentPlaylist;
                if(current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // A missing id extra defaults to 0, which is not a valid resource id, so
                // getStringArray below would throw Resources.NotFoundException; all four ids must
                // be sent.
                int filesResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // An empty filename disables saving. A null filename still reads the flag, and if
                // the flag is set, savePlaylist then reports ERROR_SAVING.
                if("".equals(filename))
                {
                    saveAfterExpanding = false;
                } else
                {
                    saveAfterExpanding = intent.getBooleanExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded;
                // A cancel received before this point ends the request before any resources are
                // read.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else
                if(current != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // Stored in the field so a CANCEL can reach it while expand() runs.
                        expander = new com.evronor.hiphop.Playlist.PlaylistExpander(current.id, current.name);
                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            com.evronor.hiphop.Playlist.PlaylistExpander playlistExpander = expander;
                            // The expander takes the source playlist's metadata; only the tracks
                            // come from the resource arrays.
                            playlistExpander.description = current.description;
                            playlistExpander.author = current.author;
                            playlistExpander.genre = current.genre;
                            playlistExpander.imageUrl = current.imageUrl;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // A cancel during expand() overrides its result: CANCELLED_EXPANDING is reported
                // and nothing is saved or stored.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist; the expanded one replaces it as
                    // the current playlist just below.
                    AudioService.onPlaylistExpanded(current);
                    if(expanded != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving happens within the same intent, so no other queued request can run
                    // between EXPANDED and SAVING.
                    if(saveAfterExpanding)
                    {
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if("com.evronor.hiphop.Radio75511.PlaylistManager.action.SAVE".equals(action))
            {
                // Writes whatever is current, which after an EXPAND is the expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME"));
                return;
            }
            if("com.evronor.hiphop.Radio75511.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here on the main thread because onHandleIntent would only reach it
        // after earlier queued work had finished. The flag, loader state and expander cancel
        // signal the running work. The intent still goes to super and so reaches onHandleIntent,
        // which ignores it.
        if(intent != null && "com.evronor.hiphop.Radio75511.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
            {
                loader.state = com.evronor.hiphop.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared across service instances and read by the static accessors.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL and never cleared in this class, so it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    private volatile com.evronor.hiphop.Playlist.PlaylistExpander expander;
    private volatile com.evronor.hiphop.Playlist.PlaylistLoader loader;
    /**
     * Mirrors the persisted status; volatile because it is read on both the main thread and the
     * worker thread.
     */
    private volatile PlaylistStatus status;
}
