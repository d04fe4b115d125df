/*
 * Background service that loads, expands and saves the shared playlist for the intents it
 * receives, and reports each outcome as a local broadcast. Work runs in onHandleIntent on the
 * IntentService worker thread, one intent at a time. onStartCommand runs first on the main thread
 * and acts on a cancel at once, so it can stop a load or expansion that is already running.
 * Progress is kept in the status field and also written to SharedPreferences, which lets the
 * static isExpanding-style checks answer from any context. The static currentPlaylist is read by
 * expand and save, and is replaced only by a successful load or expansion.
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

public class Radio75520_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.evronor.hiphop.Radio75520.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evronor.hiphop.Radio75520.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evronor.hiphop.Radio75520.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evronor.hiphop.Radio75520.PlaylistManager.action.CANCEL";
	
	/**
	 * Every result broadcast starts with this prefix, and receivers match on the full action
	 * strings built from it.
	 */
	private static final String BC_ACTION_PREFIX = "com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.";
	private static final String BC_ACTION_ERROR = BC_ACTION_PREFIX + "ERROR";
	private static final String BC_ACTION_PLAYLIST_LOADED = BC_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BC_ACTION_PLAYLIST_NOT_LOADED = BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BC_ACTION_PLAYLIST_EXPANDED = BC_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BC_ACTION_PLAYLIST_SAVED = BC_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Static, so it outlives any single service instance and can be reached through the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	
	// Defaults to 1 day for maximum age.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400 * 1000; 
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * The volatile fields are written on both the main thread (onStartCommand, onDestroy) and the
	 * worker thread (onHandleIntent), so each thread sees the other's latest write.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
	 * intent accepts a saved file of any age. The one-day default applies only when the extra is
	 * missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio75520_PlaylistManager.class); 
		
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only if the loader was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null and the status says why. For example, with maxAgeMs
	 * 86,400,000 and a file stamped two days earlier, ageMS is 172,800,000, which is too old, so
	 * the result is STALE and null. A negative age, meaning a timestamp in the future, also counts
	 * as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();
		
		if (fileStore != null) {
			PlaylistStatus result;
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// file's age.
				long currentMS = System.currentTimeMillis();
				fileStore.load(this, filename);
			
				// On cancel or failure the status stays LOADING, as set by the caller, and the
				// caller decides what to report.
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					// Cancelled or failed, nothing to do here.
				} else {
					long ageMS = currentMS - fileStore.timestamp;
					
					if ((maxAgeMs > 0) && ((ageMS < 0) || (ageMS > maxAgeMs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent publishes it
						// and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Returning inside the try means the setStatus below is reached only after an
				// exception.
				return playlist;
			} catch (FileNotFoundException e) {
				result = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(result);
		}
		
		return playlist;
	}

	/**
	 * Covers both the intent actions and the broadcast actions, since both begin with this string.
	 */
	public static String getActionPrefix()
	{
		return "com.evronor.hiphop.Radio75520.PlaylistManager.";
	}

	/**
	 * The field serves this instance, and the stored copy serves readStatus; commit() writes
	 * synchronously, so the new value can be read as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", newStatus);			
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.evronor.hiphop.Radio75520.PlaylistManager", MODE_PRIVATE); 
		if (prefs == null)
			return;

		SharedPreferences.Editor prefsEditor = prefs.edit(); 
		if (prefsEditor != null) {
			prefsEditor.putString(key, status.name());
			prefsEditor.commit();
		}
	}

	/**
	 * Gives UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.evronor.hiphop.Radio75520.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;		
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus curStatus = readStatus(ctxWrapper);
		
		return curStatus==PlaylistStatus.LOADING || curStatus==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		final PlaylistStatus curStatus = readStatus(ctxWrapper);
		
		return curStatus==PlaylistStatus.SAVING || curStatus==PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra comes from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BC_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS", status.name());			
		if (playlistFilename != null)
			intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", playlistFilename);
		if (playlistId != null)
			intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BC_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);				
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    public Radio75520_PlaylistManager() {
		super("Radio75520_PlaylistManager");
	}
    
    @Override
    public void onCreate() {
    	// The broadcaster must exist before onHandleIntent runs, and onCreate always precedes it.
    	super.onCreate();
    	
        // Get a handle to the Local Broadcast Manager.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (fileStore != null)
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}

    /**
     * A save in progress is not cancelled here. Only a pending or running load or expansion is.
     */
    @Override
    public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
	    	if (fileStore != null && (fileStore.isPending() || fileStore.isRunning()))
	    		fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is stopped whatever the status is, including during a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		Playlist playlist = null;		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME");
			// The default applies only when the extra is absent; createLoadIntent always sends 0.
			final long maxAgeMs = intent.getLongExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMs);
				
				// Cancellation wins over a playlist that did load, so currentPlaylist is not
				// replaced and an error is broadcast. The expander checked here can be one left by
				// an earlier expand in this instance.
				if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on this success path.
						currentPlaylist = playlist;
						bcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
						bcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(bcastIntent);		
					}
				} else {
					// The status extra tells why nothing was returned: STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING when the loader failed without throwing.
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS", status.name());			
					bcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(bcastIntent);		
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// The playlist is held in a local, so later changes to the static field cannot affect
			// this expansion.
			final Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String originalPlaylistId = originalPlaylist.id;			
			// The four array resource ids all default to 0, so the caller has to supply each one.
			final int filesResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME");
			// An empty filename or a missing flag means no save. A null filename with the flag set
			// still gives true, and savePlaylist then reports ERROR_SAVING.
			final boolean mustSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else {
				Resources resources = getResources(); 
				if (resources == null) {
					playlist = null;
				} else {
					// Stored in the field so that a cancel handled in onStartCommand can reach it
					// while expand runs.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name); 
					if (expander == null) {
						playlist = null;
					} else {
						final String[] filenames = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Carries description, author, genre and image over from the original into the
						// expanded playlist.
						expander.description = originalPlaylist.description;
						expander.author = originalPlaylist.author;
						expander.genre = originalPlaylist.genre;
						expander.imageUrl = originalPlaylist.imageUrl;
						
						playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during expansion wins over any result that was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the original playlist, before currentPlaylist is replaced
				// by the expanded one.
				AudioService.onPlaylistExpanded(originalPlaylist);
				
				if (playlist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;									
					bcastIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(bcastIntent);				
				}
				
				// The save runs after the expanded broadcast, so the status goes from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (mustSaveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME");
			// Saves whatever the shared playlist is now; if none was loaded, savePlaylist reports
			// ERROR_SAVING.
			playlist = currentPlaylist; 
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * A null playlist, or a null or empty filename, fails at once without touching the file store.
	 * Otherwise a loader wrapping the playlist writes it, and an IOException becomes ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing fileStore lets onDestroy see this loader; onDestroy does not cancel it
			// while the status is SAVING.
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
