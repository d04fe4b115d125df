/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. It records progress as a PlaylistStatus, both
 * in a field and in private shared preferences, so other components can poll it through the static
 * helpers. A successful load or expand replaces the static current playlist, which a later expand
 * or save reads, so expand and save depend on an earlier load. A cancel is caught in
 * onStartCommand on the main thread, which flags the service and cancels the stored loader or
 * expander while the worker may still be busy; onDestroy does the same for unfinished work.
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

public class Radio75513_PlaylistManager extends IntentService {
	
	public static String getActionPrefix()
	{
		return "com.evronor.hiphop.Radio75513.PlaylistManager.";
	}
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; it is UNKNOWN until the first request.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Replaced by each load and each save, and read from the main thread by onStartCommand and
	 * onDestroy to cancel work still in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set when an expand starts; the main thread may call cancel on it while expand is running on
	 * the worker.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
    // Broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Set from the main thread by ACTION_CANCEL and read by the worker after a load returns and
	 * before an expand starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives this service instance and is shared through the package-private
	 * getter and setter; null until a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;

	
	public Radio75513_PlaylistManager() {
		super(Radio75513_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Actions
	
	public static final String ACTION_LOAD = 
			Radio75513_PlaylistManager.getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = 
			Radio75513_PlaylistManager.getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = 
			Radio75513_PlaylistManager.getActionPrefix() + "action.SAVE";
	/**
	 * Handled in onStartCommand before the intent is queued; when the same intent later reaches
	 * onHandleIntent it matches no branch and does nothing.
	 */
	public static final String ACTION_CANCEL = 
			Radio75513_PlaylistManager.getActionPrefix() + "action.CANCEL";
	
	// Extras
	
	public static final String EXTRA_FILENAME = 
			"com.evronor.hiphop.PlaylistManager.extra.FILENAME";
	/**
	 * Long value; zero or less turns off the age check in loadPlaylist, and a load intent without
	 * it uses 86400000, which is 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The four resource-id extras name string arrays that are handed to the expander in the order
	 * files, titles, descriptions, track types.
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.evronor.hiphop.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
			"com.evronor.hiphop.PlaylistManager.extra.STATUS";
		
	// Broadcasts
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			Radio75513_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			Radio75513_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			Radio75513_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			Radio75513_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			Radio75513_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	
	// Preferences
	
	public static final String PREFS_NAME = 
			Radio75513_PlaylistManager.getActionPrefix().substring(0, 
	    		Radio75513_PlaylistManager.getActionPrefix().length() - 1);
			
	/**
	 * Key for the status name, stored in the preferences file named by PREFS_NAME, which is the
	 * action prefix without its trailing dot.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	// Static methods to build intents
	
	static Intent buildLoadIntent(Context ctx, String filename) {
		// A max age of 0 turns off the staleness check, so a playlist loaded through this intent
		// is accepted however old its timestamp is.
		Intent result = new Intent(Radio75513_PlaylistManager.ACTION_LOAD, null,
				ctx, Radio75513_PlaylistManager.class);
		result.putExtra(Radio75513_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Radio75513_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;		
	}
	
	// Basic methods
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request; every intent is still passed to super,
	 * which queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			if (Radio75513_PlaylistManager.ACTION_CANCEL.equals(action)) {		
				cancelled = true;
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				// stopSelf without a start id stops the service whatever is still queued, which
				// leads to onDestroy.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Worker-thread handler; the action selects load, expand or save, and any other action falls
	 * through without effect.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
		final String action = intent.getAction();
        if (Radio75513_PlaylistManager.ACTION_LOAD.equals(action)) {
        	
    		this.setStatus(PlaylistStatus.LOADING);

    		final String filename = intent.getStringExtra(Radio75513_PlaylistManager.EXTRA_FILENAME);
    		final long maxAgeMillisecs = intent.getLongExtra(
    				Radio75513_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
    				86400000L);
    		// An empty or null name fails before any loader is made; the error broadcast carries
    		// the filename only when it is non-null, so an empty string is still sent.
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			this.sendErrorBroadcast(filename, null);
    			return;
    		}
    		// Returns null for a stale, missing, unreadable, failed or cancelled file, having set
    		// the status only for the first three.
    		final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
    		
    		// Cancellation is checked after loading returns. A cancelled load reports
    		// CANCELLED_LOADING even when playlist is non-null, and the current playlist stays unchanged.
    		if (this.cancelled ||
    				(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
    				(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			this.sendErrorBroadcast(filename, null);
    			return;
    		}
    		
    		// The current playlist is replaced before the broadcast is sent, so receivers can read
    		// it through getCurrentPlaylist.
    		if (playlist != null) {

    			// Success. Send notification broadcast if the playlist is not null:
				if (playlist != null) {
					// Send playlist loaded intent
					final Intent playlistLoadedIntent = new Intent();
		            playlistLoadedIntent.setAction(Radio75513_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            Radio75513_PlaylistManager.setCurrentPlaylist(playlist);
		            playlistLoadedIntent.putExtra(Radio75513_PlaylistManager.EXTRA_FILENAME, filename);
		            playlistLoadedIntent.putExtra(Radio75513_PlaylistManager.EXTRA_PLAYLIST_ID,
		            		playlist.id);
	    			this.broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
    			
			} else {

    			// Fail
				// Send playlist not loaded intent
				final Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(Radio75513_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells receivers the reason, for example STALE or NOT_FOUND as
				// set by loadPlaylist.
				playlistNotLoadedIntent.putExtra(Radio75513_PlaylistManager.EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(Radio75513_PlaylistManager.EXTRA_FILENAME, filename);
	            this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    		}
    		return;
    	}
        
        if (Radio75513_PlaylistManager.ACTION_EXPAND.equals(action)) {
        
        	this.setStatus(PlaylistStatus.EXPANDING);
        	
        	// Collect data
    		final Playlist source = Radio75513_PlaylistManager.getCurrentPlaylist();
    		// Expanding works on the playlist left by an earlier load or expand; without one it
    		// fails with neither filename nor id extras.
    		if (source == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			this.sendErrorBroadcast(null, null);
    			return;
    		}
    		final String sourceId = source.id;
    		
			// Get parameters to expand the playlist
    		final int filesResId = intent.getIntExtra(Radio75513_PlaylistManager.EXTRA_FILES_RES_ID, 0);
    		final int titlesResId = intent.getIntExtra(Radio75513_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
    		final int descriptionsResId = intent.getIntExtra(
    				Radio75513_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
    		final int trackTypesResId = intent.getIntExtra(
    				Radio75513_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(Radio75513_PlaylistManager.EXTRA_FILENAME);
    		// A null filename still follows the extra, and savePlaylist then reports ERROR_SAVING
    		// for it.
    		final boolean saveAfterExpanding =
    				"".equals(filename) ? false :
    				intent.getBooleanExtra(
    				Radio75513_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
    		
    		Playlist result = null;
    		
    		// The expander does not exist yet, so only the service flag can show a cancel that
    		// arrived before this point.
    		if (this.cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			this.sendErrorBroadcast(null, sourceId);
    			return;
    		} else
    		// Let's try to expand the current playlist
    		if (source != null) {
    			
	    		final Resources resources = this.getResources();
	    		if (resources != null) {
	    			// The expander is stored in the field before expand runs so a cancel from the
	    			// main thread can reach it.
	    			this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
					if (this.playlistExpander != null) {
						
						// Each id must name a string-array resource; getStringArray throws
						// Resources.NotFoundException otherwise, and it is not caught here.
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    			
			    		// Setup the expander
						this.playlistExpander.description = source.description;
		    			this.playlistExpander.author = source.author;
		    			this.playlistExpander.genre = source.genre;
		    			this.playlistExpander.imageUrl = source.imageUrl;
		    			
		    			// Expand the playlist
		    			result = this.playlistExpander
		    					.expand(files, titles, descriptions, trackTypes)
		    					.build();
					}
	    		}

    		}
    		
			// Cancellation is checked before the result, so an expander cancelled mid-run reports
			// CANCELLED_EXPANDING even if build returned a playlist, and the current playlist is
			// kept.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			this.sendErrorBroadcast(null, sourceId);
    		}
    		else if (result != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService receives the source playlist, before the current playlist is
    			// replaced by the expanded result.
    			AudioService.onPlaylistExpanded(source);
    			
    			if (result != null) {
					// Send playlist expanded intent
					final Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(Radio75513_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            Radio75513_PlaylistManager.setCurrentPlaylist(result);
		            playlistExpandedIntent.putExtra(Radio75513_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
		            this.broadcastManager.sendBroadcast(playlistExpandedIntent);
    			}

    			// Save after expanding if requested
    			if (saveAfterExpanding)
    				this.savePlaylist(result, filename);    			
    		}
    		else {
    			// Reached when resources is null or build returned null.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			this.sendErrorBroadcast(null, sourceId);
    		}
    		return;
        }
        
		if (Radio75513_PlaylistManager.ACTION_SAVE.equals(action)) {        
        	// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING; a null current playlist
        	// or a missing filename gives ERROR_SAVING.
        	this.setStatus(PlaylistStatus.SAVING);
			final Playlist source = Radio75513_PlaylistManager.getCurrentPlaylist();
    		final String filename = intent.getStringExtra(Radio75513_PlaylistManager.EXTRA_FILENAME);
    		this.savePlaylist(source, filename);    		
        }
	}
	
	
	/**
	 * While the status is SAVING the loader is left alone so a save in progress is not cut off; a
	 * pending or running expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		
		if (this.status != PlaylistStatus.SAVING &&
				this.playlistLoader != null &&
				(this.playlistLoader.isPending() ||
				this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null &&
				(this.playlistExpander.isPending() ||
				this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
	    super.onDestroy();
	}

	// Helpers
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist result = null;
		
		// Each load makes a fresh loader and stores it before load runs, so onStartCommand or
		// onDestroy can mark it cancelled mid-load.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			
			try {

				// The time is read before load, so load time does not add to the age. Example:
				// with a max of 86400000, a timestamp 25 h old gives an age of 90000000, which is
				// STALE.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				
				// A cancelled or failed load leaves result null without setting any status here.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {

	    			final long playlistAge = now - this.playlistLoader.timestamp;
					// A timestamp in the future gives a negative age and is also treated as stale.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
	    				setStatus(PlaylistStatus.STALE);
	    				return result;
					}

					// Build playlist from the loaded one
					result = this.playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told on the worker thread, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(result);

				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Used by ACTION_SAVE and by save-after-expand; every failure, including a null source or an
	 * empty filename, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist source, final String filename) {
		
		boolean error = false;
		if (source == null || filename == null || "".equals(filename))
			error = true;
		
		if (!error) {
		
			this.setStatus(PlaylistStatus.SAVING);
			
			// This loader replaces the stored one, so onDestroy sees it and, with status SAVING,
			// leaves it running.
			this.playlistLoader = new Playlist.PlaylistLoader(source);
			if (this.playlistLoader != null) {
				
				try {
					this.playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Send playlist saved intent
					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(Radio75513_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(Radio75513_PlaylistManager.EXTRA_FILENAME, filename);
		            this.broadcastManager.sendBroadcast(playlistSavedIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
						error = true;
				}						
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
		}

	}
	
	/**
	 * The status extra always holds the current field, so callers set the status first; the
	 * filename and id extras are added only when non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		// Send error intent
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Radio75513_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Radio75513_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(Radio75513_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(Radio75513_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * The field is set first and then persisted, so readStatus elsewhere sees the same value once
	 * commit returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus(Radio75513_PlaylistManager.PREF_STATUS, this.status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = this.getSharedPreferences(
				Radio75513_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, the worker for every caller
				// here.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status rather than a field, so it works with no service instance; it
	 * gives UNKNOWN when nothing is stored, and a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				Radio75513_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Radio75513_PlaylistManager.PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(
					Radio75513_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Radio75513_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Radio75513_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Radio75513_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
}
