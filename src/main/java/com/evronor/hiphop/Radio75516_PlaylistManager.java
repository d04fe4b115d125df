/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: load goes through loadPlaylist and loadAndNotifyPlaylist, expand builds a new playlist
 * from string-array resources around the static current playlist, and save writes that playlist
 * through a PlaylistLoader. Every status change goes through setStatus, which keeps it in a
 * volatile field and also commits it to private shared preferences, so static helpers such as
 * readStatus can query it from other components. Cancel intents are handled in onStartCommand on
 * the main thread, which sets volatile flags that the worker checks after each step.
 */
package com.evronor.hiphop;

import static com.evronor.hiphop.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evronor.hiphop.Playlist.PlaylistExpander;
import com.evronor.hiphop.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio75516_PlaylistManager
extends IntentService
{
	/**
	 * The preferences file name used by readStatus and saveStatus is KEY_PREFIX with its last
	 * character, the trailing dot, cut off, so changing this prefix moves the stored status to
	 * another file; extras use a different prefix than actions and broadcasts.
	 */
	private static final String
	KEY_PREFIX = "com.evronor.hiphop.Radio75516.PlaylistManager.",
	EXTRA_KEY_PREFIX = "com.evronor.hiphop.PlaylistManager.",
	KEY_STATUS = "STATUS"
	;

	// actions
	public static final String
	ACTION_LOAD = KEY_PREFIX + "action.LOAD",
	ACTION_EXPAND = KEY_PREFIX + "action.EXPAND",
	ACTION_SAVE = KEY_PREFIX + "action.SAVE",
	ACTION_CANCEL = KEY_PREFIX + "action.CANCEL"
	;

	// extras
	public static final String
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID",
	EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME",
	EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID",
	EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID",
	EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS",
	EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS",
	EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID",
	EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING"
	;

	// broadcasts
	public static final String
	BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR",
	BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED"
	;

	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always passes 0,
	 * which turns the age check off.
	 */
	public static final int DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000; // 24 hours


	/**
	 * Written by the worker through setStatus and read on the main thread by onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the work that is currently running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Intent for loading given filename
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio75516_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough. Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
	 * which is greater than maxAge, so the status becomes STALE and null is returned. A timestamp
	 * in the future gives a negative age and is also STALE. A cancelled or failed loader returns
	 * null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// now is taken before loading, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis(), lastModified;

				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed: nothing is returned
				} else {
					lastModified = loader.timestamp;
					if(maxAge <= 0L) {
						return loadAndNotifyPlaylist();
					} else {
						long age = now - lastModified;
						if(age < 0L || age > maxAge) {
							setStatus(STALE);
						} else {
							return loadAndNotifyPlaylist();
						}
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * An IOException from createPlaylist propagates to the handler in loadPlaylist, which sets
	 * ERROR_LOADING; FRESH is set before AudioService is told about the playlist.
	 */
	private Playlist loadAndNotifyPlaylist() throws IOException {
		Playlist playlist = loader.createPlaylist(this);
		setStatus(FRESH);
		AudioService.onPlaylistLoaded(playlist);
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().length() - 1), Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, defaultStatus.name()));
		} else {
			return defaultStatus;
		}
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Static, so it outlives each service instance; load, expand and setCurrentPlaylist write it,
	 * while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Radio75516_PlaylistManager() {
		super("Radio75516_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast.
	 * Otherwise a successful save ends in SAVED plus a saved broadcast, and an IOException falls
	 * through to ERROR_SAVING. It replaces the loader field, so a cancel during saving targets
	 * this saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Status is SAVING
			setStatus(SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// No errors
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch(IOException ex) {
				ex.printStackTrace();
			}
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first, then the value is committed synchronously, so readStatus called from
	 * another component sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getKeyPrefix().substring(0, getKeyPrefix().length() - 1), Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name so receivers can tell which failure happened;
	 * callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return playlistStatus == LOADING || playlistStatus == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == SAVING || playlistStatus == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService runs onCreate before delivering any intent, so onHandleIntent can rely on
		// broadcastManager being set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Do not cancel while saving
		if(status != SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				// Status is LOADING
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the intent has no max-age extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if(filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Only broadcast the result if nothing was cancelled
					if(!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							return;
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here explains why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed or was
							// cancelled.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				
				if(currentPlaylist != null) {
					Playlist playlist = null;
					String playlistId = currentPlaylist.id;
					boolean saveAfterExpanding = false;

					// Each of these ids is passed to getStringArray below, so all four must name
					// string-array resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
	
					if(cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander starts from the current playlist's id, name and
							// metadata, and expand then build produce a new Playlist object.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.genre = currentPlaylist.genre;
								expander.imageUrl = currentPlaylist.imageUrl;
	
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// Only show the result if expanding was not cancelled
					if(expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(EXPANDED);
						// AudioService is notified before currentPlaylist is replaced below, so it
						// receives the playlist as it was before expanding.
						AudioService.onPlaylistExpanded(currentPlaylist);
	
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the expanded broadcast, so the status goes from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Expanding needs a playlist set earlier by a load or by setCurrentPlaylist.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Status is SAVING
				setStatus(SAVING);
				// Saves the static current playlist; a missing filename extra gives null, which
				// savePlaylist reports as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	// Cancels running work
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the cancel intent is queued, so the worker
				// sees the flag while it is still busy with an earlier intent.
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
		// The super call queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
