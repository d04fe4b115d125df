/*
 * Runs playlist requests one at a time on an IntentService worker thread. LOAD reads a playlist
 * file through a Playlist.PlaylistLoader. EXPAND builds a fuller playlist from four string-array
 * resources through a Playlist.PlaylistExpander, and SAVE writes the current playlist back to a
 * file. The static currentPlaylist carries state between requests, so EXPAND and SAVE have
 * something to work on only after a successful LOAD or a setCurrentPlaylist call. Each step
 * records a PlaylistStatus both in the instance field and in shared preferences, where the static
 * helpers read it without a running service. Results go out as local broadcasts whose actions
 * start with ACTION_PREFIX, while a CANCEL request is acted on in onStartCommand rather than
 * waiting in the queue.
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

public class Radio75521_PlaylistManager extends IntentService
{
  public Radio75521_PlaylistManager()
  {
    super("Radio75521_PlaylistManager");
  }
  
  /**
   * Builds an intent asking the service to load the given playlist file,
   * whatever its age.  If successful, the service will send a predefined broadcast.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // The explicit component makes the intent start this service, and the action selects the LOAD
    // branch of onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio75521_PlaylistManager.class);    
    intent.putExtra(EXTRA_FILENAME, filename);
    // An explicit 0 is needed because a missing extra falls back to DEFAULT_MAX_AGE_MILLISECS in
    // onHandleIntent, and loadPlaylist skips its staleness test only when the limit is not
    // positive.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }
  
  /**
   * Returns null when loading was cancelled, failed, stale or threw, but only the stale and thrown
   * cases change the status; after a failure without an exception the status stays LOADING as set
   * by onHandleIntent. The loader is kept in a field so onStartCommand and onDestroy can cancel it
   * from the main thread.
   */
  private Playlist loadPlaylist(String filename, long max_age_millisecs)
  {
    // Get playlist
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null)
      return null;
    try
    {
      // Taken before load so the time spent reading does not count toward the playlist's age.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      // Only read the playlist if loading was neither cancelled nor failed
      if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
      {
        // Discard cached playlists older than 'max_age_millisecs'
        long age_millisecs = now - playlistLoader.timestamp;  
        // Example: with the one-day default of 86400000 and a timestamp from 25 hours ago, the age
        // is 90000000, so the playlist is STALE. A timestamp in the future gives a negative age
        // and is stale too, while a limit of 0 or less accepts any age.
        if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = playlistLoader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // The audio service is told about the playlist before onHandleIntent sends the
        // PLAYLIST_LOADED broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
   * broadcast, and no loader is created.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // While the status is SAVING, onDestroy leaves the loader running, so the write is not cut
    // short.
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null)
      return;
    try
    {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Reads the status persisted by setStatus, so callers outside the service can poll it; gives
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null  &&  prefs.contains(KEY_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getCurrentPlaylist()
  {
    // currentPlaylist is static, so every instance of the service shares it and it outlives a
    // single request: LOAD sets it, EXPAND reads and replaces it, SAVE writes it out.
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static public String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  
  /**********************
   * Static members
   **********************/
  
  private static final String ACTION_PREFIX = "com.evronor.hiphop.Radio75521.PlaylistManager.";  
 
 
  /**********************
   * Private data
   **********************/
  
  private static Playlist currentPlaylist;
  /**
   * Mirrors the last value passed to setStatus; broadcastError reads it, so setStatus must run
   * before each error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL request in onStartCommand; LOAD checks it after loading and EXPAND checks
   * it before expanding.
   */
  private volatile boolean cancelled;

  /**
   * Volatile because the worker thread creates the loader and expander while onStartCommand and
   * onDestroy read them on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent.
   */
  private LocalBroadcastManager broadcastManager;
  

  /**********************
   * Private methods
   **********************/

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus(KEY_STATUS, status);
  }
  
  private void persistStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    editor.putString(key, status.name());
    // commit writes synchronously, so getStatus sees the new value as soon as this returns.
    editor.commit();
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastError(String filename, String playlist_id)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The error kind travels in EXTRA_STATUS; the filename and playlist id are added only when
    // they are known.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlist_id != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    broadcastManager.sendBroadcast(broadcastIntent);
    return;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
    // request is still running on the worker.
    if (intent != null  &&  ((ACTION_CANCEL.equals(intent.getAction())))) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass, but onHandleIntent matches no branch
    // for it and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is still pending or running is cancelled unless a save is underway; the
    // expander is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles LOAD, EXPAND and SAVE requests on the worker thread and
   * reports the results through local broadcasts.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra, a cached playlist older than one day (86400000 ms = 24 × 60 × 60 ×
      // 1000) is rejected as stale.
      long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, max_age_millisecs);
      // Report cancellation if the service, the loader or the expander was cancelled
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        // Cancellation wins over any result: even a playlist that did load is dropped and
        // CANCELLED_LOADING is reported.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
      // LOADING when the loader failed without throwing.
      if (loadedPlaylist == null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      // Broadcast the final playlist
      if (loadedPlaylist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Remember this class's Playlist for later expansion
        currentPlaylist = loadedPlaylist; 
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Only the id is sent; the playlist itself is reachable through getCurrentPlaylist.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } 
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Get/expand files for playlist
      Playlist expandedPlaylist = null;
      // EXPAND needs a playlist from an earlier successful LOAD or from setCurrentPlaylist.
      if (currentPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Kept because currentPlaylist is replaced by the expanded playlist further down, and the
      // error broadcasts must still name the original id.
      String playlistId = currentPlaylist.id;
      Resources res = null;
      // Each resource id defaults to 0 when its extra is absent.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns saving off. A null filename still reads the flag, and in that case
      // savePlaylist reports ERROR_SAVING.
      boolean saveAfterExpanding = ("".equals(filename)) ?  
          false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      // When cancelled, res stays null, so no expander is built.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      }
      // Expand the current playlist
      else if (currentPlaylist != null)
        res = getResources();
      if (res != null)
      {
        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
        if (playlistExpander != null)
        {
          String[] files = res.getStringArray(filesResId);
          String[] titles = res.getStringArray(titlesResId);
          String[] descriptions = res.getStringArray(descriptionsResId);
          String[] trackTypes = res.getStringArray(trackTypesResId);
          // The expander starts with only the id and name, so the remaining metadata is copied
          // from the loaded playlist before expanding.
          playlistExpander.author = currentPlaylist.author;
          playlistExpander.genre = currentPlaylist.genre;
          playlistExpander.description = currentPlaylist.description;
          playlistExpander.imageUrl = currentPlaylist.imageUrl;
          expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
        }
      }
      // Report cancellation if the expander was cancelled
      if ((playlistExpander != null && playlistExpander.isCancelled()))
      {
        // Checked after expand returns, so a cancel that arrives during expansion discards the
        // result.
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      else if (expandedPlaylist != null)
      {
        // On success the order is: status EXPANDED, the audio service is notified, currentPlaylist
        // is replaced, PLAYLIST_EXPANDED is broadcast, then the optional save sets SAVING and then
        // SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(currentPlaylist);
        // Broadcast the final playlist
        if (expandedPlaylist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } 
      else /* routine error */
      {
        // Reached when expansion produced no playlist without being cancelled.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } 
    else if (ACTION_SAVE.equals(action)) 
    {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever currentPlaylist holds, which is the expanded playlist if an EXPAND has run
      // since the last LOAD.
      savePlaylist(currentPlaylist, filename);
    }
  }
    
  
  /**********************
   * Static data members
   **********************/
  
  /** Default expiration time for cached playlist */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
  // Actions: Requests sent to this class
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  /**
   * onHandleIntent compares actions with equals, so senders must use these exact strings under
   * ACTION_PREFIX.
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  // Extras: Extra parameters sent with requests/broadcasts
  private static final String EXTRA_STATUS = "com.evronor.hiphop.PlaylistManager.extra.STATUS";  
  /**
   * The extra keys use their own prefix, not ACTION_PREFIX, and the same keys serve both requests
   * and the broadcasts sent back.
   */
  private static final String EXTRA_FILES_RES_ID = "com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "com.evronor.hiphop.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
  // Shared preferences keys: Share parameters persisted between calls
  private static final String PREFS_NAME = "com.evronor.hiphop.Radio75521.PlaylistManager";
  /**
   * Key in the PREFS_NAME preferences holding the PlaylistStatus constant name that persistStatus
   * writes and getStatus parses back.
   */
  private static final String KEY_STATUS = "STATUS";
  
}
