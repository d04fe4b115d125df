/*
 * Shows a radio playlist in a RecyclerView and drives playback of it through a bound AudioService,
 * while playlist loading, expanding and saving run in the Radio75513_PlaylistManager service.
 * Results come back as local broadcasts: PlaylistManagerReceiver swaps in a new Playlist and syncs
 * it to the player, and AudioServiceReceiver updates the title, time, buttons and row highlights.
 * onCreate builds the list from resources or asks the manager for it, onStart binds the player and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The playlist field, the
 * audioService reference and the pending ringtone request fields are shared across these
 * callbacks. Context-menu groups start track-info fetches, cache work and ringtone setting, which
 * first goes through the write-settings and storage permission steps.
 */
package com.evronor.hiphop;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the row click and context-menu
 * listener for AudioListAdapter, so row taps end in onItemClick and long presses in
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio75513 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemContextListener {
	private static boolean debugMode = true;
	/**
	 * Shared by all instances; isParentReachable only asks it whether the "material" parent is
	 * reachable.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Holds -1 until onCreate resolves it through NameUtils. The share fallback text uses it for
	 * the app's name.
	 */
	int appNameResId = -1;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so many methods null-check it
	 * before sending intents to the service's class.
	 */
	private AudioService audioService;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	/**
	 * Both pending fields use -1 to mean no request is open. They carry a ringtone, notification
	 * or alarm request across the write-settings screen and the runtime permission dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting value only. applyToolbarColors replaces it at the end of onCreate, and again
	 * whenever onToolbarSwatchReady runs.
	 */
	private int accentColor = -536870913;
	private int toolbarBackground;
	private int toolbarTint = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice
	 * before the connection arrives. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state so the title can be
	 * redrawn right after a rotation.
	 */
	private String statusText;
	/**
	 * The list the activity shows. It stays null until onCreate builds it from resources or a
	 * manager broadcast delivers one, and every use below checks for null.
	 */
	private Playlist playlist;
	/**
	 * Only this class reads these flags, and it never assigns them after this point. As set here,
	 * the share entry is offered and the ringtone, notification and alarm entries are not.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioStateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Flipped on each blinkTask run, so the elapsed-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity. Dialog removal and track-info display are
	 * posted through it, so they run after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
	 * Whichever of onServiceConnected and refreshList first has both a playlist and a service
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from a notification. It asks for track 0 to
	 * auto-play once the playlist and service are both ready.
	 */
	private boolean autoPlayPending;
	private int rotation = -1;
	/**
	 * The refresh action's menu item. It is null while the menu is not inflated or the refresh
	 * entry was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Reconciles the activity's playlist with the service's once the binding is established, then
	 * runs the one-time auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and the service is read from its serviceRef. The
			// null check below covers a reference that yields nothing.
			Radio75513.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Radio75513.this.serviceBound = true;
			// Called before the playlist sync. It does nothing unless the service already holds a
			// playlist that isSamePlaylist matches.
			Radio75513.this.updatePlayerViews();
			if (Radio75513.this.audioService != null) {
				// A paused track on this playlist restarts the time blink, so the paused state
				// stays visible after the activity comes back.
				if (Radio75513.this.isPlayingCurrent()) {
					if (Radio75513.this.audioService.getState() == AudioService.PlaybackState.Paused &&
							Radio75513.this.blinkTask != null) {
						Radio75513.this.blinkTask.start();
					}
				}
			}
			if (Radio75513.this.playlist != null && Radio75513.this.audioService != null) {
				Playlist servicePlaylist = Radio75513.this.audioService.getPlaylist();
				// An idle service gets this playlist without auto-play, so binding alone never
				// starts audio.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Radio75513.this.audioService.setPlaylist(Radio75513.this.playlist);
					Radio75513.this.audioService.playerType = 3;
					Radio75513.this.audioService.setAutoPlay(false);
				} else {
					// When both hold the same list, the activity adopts the service's Playlist
					// object, and the adapter gets it too. Current index and player state then
					// match what is actually playing. A different list in the service is left
					// alone.
					if (Radio75513.this.playlist.isSamePlaylist(servicePlaylist)) {
						Radio75513.this.playlist = servicePlaylist;
						Radio75513.this.audioService.playerType = 3;
						Radio75513.this.audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) Radio75513.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit AutoPlayTrack from the launching intent wins over the default first
				// track. Either one plays at most once, because both markers are cleared here.
				// Like refreshList, this path does not restart what the service is already playing.
				boolean canAutoPlay = Radio75513.this.audioService.isStopped() ||
						(Radio75513.this.audioService.isPaused() && !Radio75513.this.playlist.isSamePlaylist(Radio75513.this.audioService.getPlaylist()));
				if (Radio75513.this.autoPlayTrack >= 0) {
					if (canAutoPlay) {
						Radio75513.this.playTrack(Radio75513.this.autoPlayTrack);
					}
					Radio75513.this.autoPlayTrack = -1;
					Radio75513.this.autoPlayPending = false;
				} else if (Radio75513.this.autoPlayPending) {
					if (canAutoPlay) {
						Radio75513.this.playTrack(0);
					}
					Radio75513.this.autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. audioService keeps its last value until onDestroy.
			Radio75513.this.serviceBound = false;
		}
	};
	private boolean cacheBound;
	/**
	 * Once connected, opens the cache data file and asks the cache service to load this activity's
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Radio75513.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Radio75513.this.cacheBound = true;
			Radio75513.this.audioCacheService.openFile("audio_cache.dat");
			Radio75513.this.audioCacheService.requestLoad("Radio75513_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio75513.this.cacheBound = false;
			// The loader goes with the connection, so a later reconnect has to supply it again.
			Radio75513.this.cacheLoader = null;
		}
	};
	protected RecyclerView recyclerView;
	/**
	 * Set when a refresh indicator was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays it once the item is inflated. It is also saved across rotation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is true whenever the playlist is
	 * built by the manager rather than fixed in resources.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track resources describe a list that the playlist manager must expand. It
	 * decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private AudioCacheApi cacheLoader;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The player views are looked up lazily. onStop nulls seekBar and trackTitleView, and
	 * playTrack nulls trackTitleView, so the next update looks them up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog (id 2). All of these are written to the instance state and
	 * restored in onCreate, so an open dialog survives rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows. Non-null means a
	 * fetch is pending, and onCreate treats that as needing fresh data.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info fetch returned nothing. isNewHtml skips another fetch
	 * for that same URI.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items leave handled false, so super.onOptionsItemSelected runs for them as well. The
	 * repeat items only count as handled when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (this.audioService != null) {
					// Playback control is sent as an action intent to the service's own class, not
					// as a direct call on the bound object.
					startService(new Intent(this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the list scroll position and then always re-expands the playlist,
				// whatever its age.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share text precedence: the service's now-playing text plus the shareable URL of
				// its current item, then the local playlist's current track, then the app's name.
				String label = "";
				if (this.audioService != null &&
						this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					// The service's no-track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						label = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (label.length() > 0) {
							label += " ";
						}
						label += currentItem.uri;
					}
				} else if (this.playlist != null &&
						this.playlist.getCurrentIndex() != -1) {
					// trackLabel already wraps the text in the listening_to string.
					label = trackLabel(this.playlist.getCurrentItem());
				}
				if (label.length() == 0) {
					label = getString(R.string.listening_to, NameUtils.getName(this, this.appNameResId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", label);
				startActivity(shareIntent);
				handled = true;
		}
		// The shuffle cases fall back to the superclass here.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the share text for one item. With title "Song", artist "A", no album and year "1999",
	 * it gives "Song (A, 1999)". If the item has a shareable URL, a space and the URI follow. An
	 * item with no title falls back to its URI alone.
	 */
	private String trackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean have_artist = artist != null && artist.length() > 0;
				boolean have_album = album != null && album.length() > 0;
				boolean have_year = year != null && year.length() > 0;
				if (have_artist || have_album || have_year) {
					title += " (";
					if (have_artist) {
						title += artist;
						if (have_album) {
							title += ", " + album;
						}
						if (have_year) {
							title += ", " + year;
						}
					} else if (have_album) {
						title += album;
						if (have_year) {
							title += ", " + year;
						}
					} else if (have_year) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				label = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}
		// An empty result is returned unwrapped, so callers can test its length and substitute the
		// app-name text.
		return label.length() > 0 ? getString(R.string.listening_to, label) : label;
	}

	/**
	 * Request 50 is the return from the system write-settings screen. Permission is checked again
	 * here because the result code does not say whether it was granted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
					if (this.pendingRequestCode != -1 && this.pendingItemPosition != -1) {
						// Resumes the stored request, which then moves on to the storage
						// permission step.
						setMediaWithPermission(this.pendingRequestCode, this.pendingItemPosition);
					}
				} else {
					this.pendingRequestCode = -1;
					this.pendingItemPosition = -1;
				}
			// Request 50 falls through to this empty default, and every request code then reaches
			// super.
			default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request before showing the dialog, so the values survive the trip to the settings
	 * screen. Any answer except the positive button clears them.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		this.pendingRequestCode = type;
		this.pendingItemPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Radio75513.this.pendingRequestCode = -1;
						Radio75513.this.pendingItemPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The settings screen is opened for this app's own package. The result
						// comes back as request 50 in onActivityResult.
						intent.setData(Uri.parse("package:com.evronor.hiphop"));
						Radio75513.this.startActivityForResult(intent, 50);
						break;
					default:
						Radio75513.this.pendingRequestCode = -1;
						Radio75513.this.pendingItemPosition = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio75513.this.pendingRequestCode = -1;
				Radio75513.this.pendingItemPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Request codes 1, 2 and 3 are the menu groups that setMediaWithPermission passes as the
	 * permission request code. They map to the ringtone, notification and alarm types.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty results array, as when the request is interrupted, counts as denial.
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setMediaAsType(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setMediaAsType(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setMediaAsType(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Both pending fields are cleared on every path, including denial and request codes passed
		// to super.
		this.pendingRequestCode = -1;
		this.pendingItemPosition = -1;
	}

	/**
	 * Applies the mode to both the service and the local playlist, which can be different objects,
	 * then persists it. The message toast only shows when the mode is changed from the indicator
	 * button.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeat);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeat;
		}
		// The mode is stored under REPEAT_MODE in the shared
		// "com.evronor.hiphop.AudioActivity" preferences. commit writes synchronously.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// Stored by enum name, so renaming a RepeatMode constant orphans saved values.
				ed.putString("REPEAT_MODE", repeat.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The activity's playlist and the service's playlist get the same mode. They may be one object
	 * after the sync in onServiceConnected. PLAYLIST_MODE is later read back by getPlaybackMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffle;
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffle.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(17039370, listener)
				.setNegativeButton(17039360, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Keeps exactly one of play and pause visible. Pause appears only when active is true and the
	 * service holds this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean active) {
		boolean showPause = active && isPlayingCurrent();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play first hands this playlist to the service. The track index is the
					// playlist's current index, which can be -1 when nothing is selected, or 0
					// without a playlist.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(),
							null,
							this,
							this.audioService.getClass() );
					intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
					if (this.audioService != null) {
						startService(new Intent(this.audioService.getPauseAction(),
								null,
								this,
								this.audioService.getClass()));
					}
			} else if (id == R.id.stop) {
						if (this.audioService != null) {
							startService(new Intent(this.audioService.getStopAction(),
									null,
									this,
									this.audioService.getClass()));
						}
			} else if (id == R.id.prev) {
							// When the service plays this list, the service moves to the previous
							// track. Otherwise only the local cursor moves, and the adapter is
							// redrawn so the highlight follows.
							if (isPlayingCurrent()) {
								startService(new Intent(this.audioService.getPrevAction(),
										null,
										this,
										this.audioService.getClass()));
							} else if (this.playlist != null) {
								this.playlist.previous();
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
			} else if (id == R.id.next) {
								if (isPlayingCurrent()) {
									startService(new Intent(this.audioService.getNextAction(),
											null,
											this,
											this.audioService.getClass()));
								} else if (this.playlist != null) {
									this.playlist.next(Playlist.AdvanceMode.MANUAL);
									RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
			} else if (id == R.id.indicator_shuffle) {
									// Any mode other than SEQUENTIAL counts as on, so the toggle
									// turns it off.
									if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
										this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
									} else {
										this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
									}
			} else if (id == R.id.indicator_repeat) {
										// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
										// missing playlist or a null mode is read as OFF.
										Playlist.RepeatMode repeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
										switch (repeat) {
											case ALL_TRACKS:
												repeat = Playlist.RepeatMode.OFF;
												this.setRepeatMode(repeat, this.getString(R.string.repeat_is_off));
												break;
											case OFF:
												repeat = Playlist.RepeatMode.ONE_TRACK;
												this.setRepeatMode(repeat, this.getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												repeat = Playlist.RepeatMode.ALL_TRACKS;
												this.setRepeatMode(repeat, this.getString(R.string.repeating_all_songs));
										}
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				// Created with empty text, which is replaced before every show.
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The group id encodes the action and the item id carries the list position, and
	 * onContextItemSelected decodes them. The track-info entry needs a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem item = this.playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneAllowed &&
						this.isPhoneAvailable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id is the list position. Groups 1 to 6 come from onCreateTrackContextMenu. Groups
	 * 11 to 19 are handled in the nested switch, and any other group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneAllowed) {
					// From API 23 on, writing system sound settings needs the write-settings
					// grant. Without it the request is parked in the pending fields until
					// onActivityResult.
					if (Build.VERSION.SDK_INT >= 23 &&
							!Settings.System.canWrite(this)) {
						this.requestWriteSettingsPermission(1, id);
					} else {
						this.setMediaWithPermission(1, id);
					}
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (Build.VERSION.SDK_INT >= 23 &&
							!Settings.System.canWrite(this)) {
						this.requestWriteSettingsPermission(2, id);
					} else {
						this.setMediaWithPermission(2, id);
					}
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (Build.VERSION.SDK_INT >= 23 &&
							!Settings.System.canWrite(this)) {
						this.requestWriteSettingsPermission(3, id);
					} else {
						this.setMediaWithPermission(3, id);
					}
				}
				break;
			case 4:
				if (this.shareAllowed) {
					Intent intent = null;
					if (this.playlist != null) {
						// The share text comes from trackLabel, or from the app-name fallback when
						// the item yields no text.
						audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							String label = this.trackLabel(audioItem);
							if (label.length() == 0) {
								label = this.getString(R.string.listening_to, NameUtils.getName(this, this.appNameResId));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", label);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6:
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						// showDialog(3) leads to onPrepareDialog, which reads trackInfoItem and
						// starts the fetch, so this field has to be set first.
						this.trackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			default:
				Intent intent;
				switch (item.getGroupId()) {
					// Pause (16) and stop (17) act only on the row that is the current track of
					// the playlist the service is playing.
					case 16:
						if (this.audioService != null) {
							if (this.playlist != null &&
									this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentIndex(id)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								intent = new Intent(this.audioService.getPauseAction(),
										null,
										this,
										this.audioService.getClass());
								this.startService(intent);
							}
						}
						break;
					case 17:
						if (this.audioService != null) {
							if (this.playlist != null &&
									this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentIndex(id)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								intent = new Intent(this.audioService.getStopAction(),
										null,
										this,
										this.audioService.getClass());
								this.startService(intent);
							}
						}
						break;
					// Group 18 resets the item's stored progress to 0. If the item is playing now,
					// playback stops first. The rows are redrawn only if something was reset.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							boolean cleared = false;
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentIndex(id)) {
								this.audioService.playerType = 3;
								this.audioService.setAutoPlay(false);
								this.audioService.stopPlayback();
								if (this.audioCacheService != null) {
									this.audioCacheService.setProgress(this.playlist.getUrl(id), 0);
								}
								cleared = true;
							} else if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUrl(id), 0);
								cleared = true;
							}
							if (cleared) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Delete goes straight to the bound cache service, or else as a DELETE intent
					// started on AudioCacheService.
					case 19:
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(id);
							if (audioItem != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.deleteCached(audioItem.uri);
								} else {
									intent = new Intent("com.evronor.hiphop.AudioCache.action.DELETE",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
									this.startService(intent);
								}
							}
						}
						break;
					// Download only (12) applies to downloadable items that are not live streams
					// and asks for no auto-play.
					case 12:
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(id);
							if (audioItem != null &&
									audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream()) {
								if (this.audioCacheService != null) {
									this.audioCacheService.requestDownload(audioItem.uri);
								} else {
									intent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
						break;
					// Download then play (11). A PLAY intent is wrapped in a PendingIntent that
					// runs once the file is available. It carries the track index, playlist id,
					// manager prefix, title and a pending load intent, so the list can be loaded
					// again before playing.
					case 11:
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(id);
							if (audioItem != null &&
									audioItem.isDownloadable() &&
									!audioItem.type.isLiveStream()) {
								// Each download gets a fresh request code, so its PendingIntent is
								// not matched to an earlier one.
								int requestCode = IdGenerator.next();
								PendingIntent onAvailable = null;
								if (this.playlist != null) {
									String title = audioItem.title;
									intent = new Intent("com.evronor.hiphop.audio.action.PLAY",
											null,
											this,
											AudioService.class);
									intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", id);
									intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
									if (this.playlist != null) {
										intent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID", this.playlist.id);
									}
									intent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX", Radio75513_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										intent.putExtra("com.evronor.hiphop.extra.TITLE", title);
									}
									Intent source = Radio75513_PlaylistManager.buildLoadIntent(this, "Radio75513_playlist.json");
									// Each PendingIntent gets its own IdGenerator.next() value.
									// PendingIntent matching ignores extras, so with a shared
									// request code and flag 0, a later download would get the
									// earlier intent back, with that intent's track index and
									// title.
									PendingIntent pendingSource = PendingIntent.getService(this, IdGenerator.next(), source, 0);
									intent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT", pendingSource);
									onAvailable = PendingIntent.getService(this, requestCode, intent, 0);
								}
								if (onAvailable != null) {
									if (this.audioCacheService != null) {
										this.audioCacheService.download(audioItem.uri, false, true, onAvailable);
									} else {
										Intent downloadIntent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT", onAvailable);
										this.startService(downloadIntent);
									}
									this.getAnalyticsEventName();
									this.getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
											.show();
								}
							}
						}
						break;
					case 13:
						if (this.playlist != null) {
							if (this.audioCacheService != null) {
								audioItem = this.playlist.getItem(id);
								if (audioItem != null) {
									this.audioCacheService.cancelDownload(audioItem.uri);
								}
							}
						}
						break;
					// Groups 14 and 15 both play the chosen row.
					case 14:
					case 15:
						this.playTrack(id);
						this.getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						break;
					default:
						return super.onContextItemSelected(item);
				}
		}
		// Every group handled above counts as consumed, even when its guard skipped the work.
		return true;
	}

	/**
	 * The share action is pinned to the action bar with its icon, or removed when shareVisible is
	 * false. The refresh action survives only when refreshNeeded is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			// Replays an indicator that was requested before this menu item existed.
			if (this.progressWhenReady) {
				this.startRefreshIndicator();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Goes to the base class overload that takes the inflater and a boolean, not to the
		// one-argument platform method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Order: player stub and buttons, list view, restored state, launch extras, then the playlist
	 * is built or requested, and finally ads and colors.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio75513_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps whatever id the radio_controls layout gives it.
			musicControlsStub.setInflatedId(View.NO_ID);
			View stubView = musicControlsStub.inflate();
			if (stubView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, because the result is used without a null check.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = NameUtils.getNameResId(this);
		}
		boolean needDataInitialFetch = false;
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// A showing or pending info dialog calls for fresh playlist data at once. This value
			// feeds the max-age choice below.
			needDataInitialFetch = this.showingTrackInfo;
			// The keys must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			needDataInitialFetch |= this.trackInfoItem != null;
			String title = bundle.getString("TrackInfoTitle");
			this.trackInfoTitle = title;
			title = bundle.getString("TrackInfoAlbum");
			this.trackInfoAlbum = title;
			title = bundle.getString("TrackInfoArtist");
			this.trackInfoArtist = title;
			title = bundle.getString("TrackInfoYear");
			this.trackInfoYear = title;
			title = bundle.getString("TrackInfoShoutcast");
			this.trackInfoShoutcast = title;
			title = bundle.getString("TrackInfoDescription");
			this.trackInfoDescription = title;
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Restored activities and launches from a notification never auto-play track 0. An
		// explicit AutoPlayTrack still applies.
		this.autoPlayPending = bundle == null && !fromNotification;
		// When the manager is idle, an expandable list is loaded through it, and a fixed list is
		// built from resources right here and shown at once.
		if (!Radio75513_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75513_track_types, R.array.Radio75513_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// Reload at once while track info is shown or pending, otherwise accept a day-old list
				this.refreshPlaylist(!this.showingTrackInfo && !needDataInitialFetch ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Radio75513/radio_playlist_2";
				builder = builder.withResources(this, R.array.Radio75513_track_files, R.array.Radio75513_track_titles, R.array.Radio75513_track_descriptions, R.array.Radio75513_track_types);
				builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
				builder.shuffleMode = this.getPlaybackMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshList();
			}
		} else {
			// When the manager is busy, its result will arrive as a broadcast. On a fresh start
			// only the expandable and refresh flags are worked out here.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio75513_track_types, R.array.Radio75513_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Radio75513_PlaylistManager.isExpanding(this)) {
				this.startRefreshIndicator();
			}
		}
		this.setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// Passing -1 makes applyToolbarColors take the text color from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background of -1 means no swatch color, so the control strip keeps its current background.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int body) {
		if (background != -1) {
			this.toolbarBackground = background;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarBackground);
			}
		}
		this.applyToolbarColors(body);
	}

	/**
	 * With body -1, the accent comes from the toolbar theme's text color. If the theme attribute
	 * is missing, accentColor keeps its previous value. The play, pause and stop icons and the two
	 * text views are then tinted with it.
	 */
	private void applyToolbarColors(int body) {
		if (body == -1) {
			int toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
			}
		} else {
			this.accentColor = body;
		}
		this.toolbarTint = this.accentColor;
		int toolbar_theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			// toolbarTint is only stored here, and nothing in this class reads it.
			this.toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbar_theme), this.accentColor);
		}
		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) this.findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.accentColor);
		}
		TextView curposText = (TextView) this.findViewById(R.id.time_current);
		if (curposText != null) {
			curposText.setTextColor(this.accentColor);
		}
		ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Dialog 2 shows fetched track info in an inflated view, which is kept in trackInfoView for
	 * onPrepareDialog. Dialog 3 is the progress dialog shown during a fetch. Both are created once
	 * per dialog id and filled on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Closing the dialog clears the flag, so it is not reopened after
								// a rotation.
								Radio75513.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Radio75513.this.showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog, so the next showDialog(3) builds a new one.
						if (Radio75513.this.trackInfoTask != null) {
							Radio75513.this.trackInfoTask.cancel(true);
							Radio75513.this.trackInfoTask = null;
							Radio75513.this.trackInfoItem = null;
							Radio75513.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Dialog 2 fills the title and then five optional sections: artist, album, year, the
	 * trackInfoShoutcast text and description. Each section's heading, divider and text appear
	 * only when its string is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleTextView;
		View headingView;
		View lineView;
		TextView textView;
		switch (id) {
			case 2:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleTextView.setText(this.trackInfoTitle);
						} else {
							// A missing title shows a placeholder string rather than an empty
							// line.
							titleTextView.setText(this.getString(R.string.track_has_no_title));
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.artist_heading);
					lineView = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.album_heading);
					lineView = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.year_heading);
					lineView = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = this.trackInfoView.findViewById(R.id.description_heading);
					lineView = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// The scroll is posted so it runs after the dialog's layout pass,
								// when the content has a height to scroll within.
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, Radio75513.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Showing the progress dialog with no item, as after a restore with nothing
				// pending, removes it. The removal is posted so it runs after this prepare call
				// returns.
				if (this.trackInfoItem == null) {
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public final void run() {
								Radio75513.this.removeDialog(3);
							}
						});
					}
				} else {
					final AudioItem localItem = this.trackInfoItem;
					// A live stream is fetched through HtmlFetchTask. If the same URI failed last
					// time, its info is shown at once from ListenerInfo.empty() with no fetch.
					if (localItem.type.isLiveStream()) {
						if (this.isNewHtml(localItem.uri)) {
							this.trackInfoItem = localItem;
							HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
								@Override
								public final void onStreamInfo(ListenerInfo info) {
									// A null result is a failed fetch.
									if (info != null) {
										Radio75513.this.showTrackInfo(localItem, info);
										return;
									}
									Radio75513.this.lastBadHtml = localItem.uri;
									Radio75513.this.removeDialog(3);
									Radio75513.this.showToast(Radio75513.this.getString(R.string.no_info));
									Radio75513.this.trackInfoTask = null;
									Radio75513.this.trackInfoItem = null;
								}
							};
							HtmlFetchTask streamTask = new HtmlFetchTask(listener);
							this.trackInfoTask = streamTask;
							streamTask.execute(new String[]{localItem.uri});
						} else {
							this.showTrackInfo(localItem, ListenerInfo.empty());
						}
					} else {
						this.trackInfoItem = localItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(AudioItem info) {
								// A null result means the tags could not be read.
								if (info == null) {
									Radio75513.this.removeDialog(3);
									Radio75513.this.showToast(Radio75513.this.getString(R.string.no_info));
									Radio75513.this.trackInfoTask = null;
									Radio75513.this.trackInfoItem = null;
									return;
								}
								String title = info.title;
								Radio75513.this.removeDialog(3);
								Radio75513.this.trackInfoItem = null;
								Radio75513.this.trackInfoTask = null;
								// A tag title wins. If it is empty, the playlist's own title for
								// the item is used.
								Radio75513.this.trackInfoTitle = title != null && title.length() > 0 ? title : localItem.title;
								Radio75513.this.trackInfoAlbum = info.album;
								Radio75513.this.trackInfoArtist = info.artist;
								Radio75513.this.trackInfoYear = info.year;
								// Tag results carry no stream statistics, so that section stays
								// hidden.
								Radio75513.this.trackInfoShoutcast = "";
								Radio75513.this.trackInfoDescription = localItem.description;
								Radio75513.this.trackInfoScrollY = 0;
								Radio75513.this.showingTrackInfo = true;
								Radio75513.this.showDialog(2);
							}
						};
						if (localItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							this.trackInfoTask = assetTask;
							try {
								String uri = localItem.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								// Assets live under the playlist's folder. Folder "music" and URI
								// "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor afd = this.getAssets().openFd(uri);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared at
								// once, and the dialog removal and toast are posted after this
								// prepare call.
								e.printStackTrace();
								this.trackInfoTask = null;
								this.trackInfoItem = null;
								if (this.handler != null) {
									this.handler.post(new Runnable() {
										@Override
										public final void run() {
											Radio75513.this.removeDialog(3);
											Radio75513.this.showToast(Radio75513.this.getString(R.string.no_info));
										}
									});
								}
							}
						} else {
							StreamInfoTask infoTask = new StreamInfoTask(callback);
							this.trackInfoTask = infoTask;
							infoTask.execute(new String[]{localItem.uri});
						}
					}
				}
		}
	}

	/**
	 * Returns false for null or for the URI whose last fetch failed.
	 */
	private boolean isNewHtml(String s) {
		return s != null && !s.equals(this.lastBadHtml);
	}

	/**
	 * Clears the fetch state at once. The dialog swap and the field updates are posted to the
	 * handler.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerInfo info) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio75513.this.removeDialog(3);
					String sep = System.getProperty("line.separator");
					String shoutcast = "";
					// ListenerInfo.empty() is compared by identity, so only that shared instance
					// counts as having no stream data.
					if (info != null && info != ListenerInfo.empty()) {
						String songTitle = info.getSongTitle();
						if (songTitle.length() > 0) {
							// The station title and the song title are separated by a blank line,
							// as in "Station", empty line, "Song".
							Radio75513.this.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						} else {
							Radio75513.this.trackInfoTitle = item.title;
						}
						// Status 0 reads as offline and any other value as online. The listener
						// counts and the bitrate each follow on their own line.
						shoutcast = Radio75513.this.getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
								sep +
								Radio75513.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								sep +
								Radio75513.this.getString(R.string.metadata_peak_listeners, info.peakListeners) +
								sep +
								Radio75513.this.getString(R.string.metadata_max_listeners, info.maxListeners) +
								sep +
								Radio75513.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						Radio75513.this.trackInfoTitle = item.title;
					}
					Radio75513.this.trackInfoShoutcast = shoutcast;
					// Stream info has no tag fields, so those sections are hidden.
					Radio75513.this.trackInfoArtist = "";
					Radio75513.this.trackInfoAlbum = "";
					Radio75513.this.trackInfoYear = "";
					Radio75513.this.trackInfoDescription = item.description;
					Radio75513.this.trackInfoScrollY = 0;
					Radio75513.this.showingTrackInfo = true;
					Radio75513.this.showDialog(2);
					Radio75513.this.isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
	 * only while it shows. Otherwise the key is left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds with the START action, and registers each receiver only when its field is null. onStop
	 * unregisters them and nulls the fields, so each start and stop cycle registers them once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.evronor.hiphop.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
		}
		IntentFilter filter;
		if (this.audioStateReceiver == null) {
			filter = new IntentFilter("com.evronor.hiphop.broadcast.STATE_CHANGED");
			filter.addAction("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evronor.hiphop.broadcast.POSITION_CHANGED");
			filter.addAction("com.evronor.hiphop.broadcast.TRACK_CHANGED");
			filter.addAction("com.evronor.hiphop.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioStateReceiver = new AudioServiceReceiver();
			if (this.audioStateReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioStateReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			filter = new IntentFilter("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Refreshes the player area at once, in case the service was already bound.
		this.updatePlayerViews();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. The
	 * progress callbacks are removed from both views because the updater can be posted on either
	 * one.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable &&
				!Radio75513_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.progressUpdater);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.progressUpdater);
		}
		this.stopBlinking();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioStateReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioStateReceiver);
			this.audioStateReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Nulling these views makes the next update look them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshIndicator();
	}

	@Override
	public void onDestroy() {
		// A fetch still running is cancelled, so its listener does not act on a destroyed
		// activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position on every pause so refreshList can restore it.
		this.saveListState();
		this.retainingConfig = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable list, the manager's saved status decides the action on return. EXPANDED
	 * triggers a new expand, and SAVED a load that accepts a copy up to one day old (24 * 60 * 60
	 * * 1000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio75513_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio75513_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Gives the manager an empty playlist skeleton with this activity's name, modes and owner,
	 * plus the resource ids to expand it from. SAVE_AFTER_EXPANDING is true.
	 * PlaylistManagerReceiver takes the result from getCurrentPlaylist on PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.evronor.hiphop.Radio75513.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio75513_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio75513/radio_playlist_2";
		builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
		builder.shuffleMode = this.getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio75513_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75513_track_files);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75513_track_titles);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75513_track_descriptions);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75513_track_types);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75513_playlist.json");
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The indicator stops again on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in
		// onStop.
		startRefreshIndicator();
	}

	/**
	 * Asks the manager to load the saved JSON no older than max_age_msec. A PLAYLIST_NOT_LOADED
	 * reply makes the receiver call expandPlaylist instead.
	 */
	private void refreshPlaylist(long max_age_msec) {
		Intent intent = new Intent("com.evronor.hiphop.Radio75513.PlaylistManager.action.LOAD",
				null,
				Radio75513.this,
				Radio75513_PlaylistManager.class);

		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75513_playlist.json");
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_msec);
		Radio75513.this.startService(intent);
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist afterwards, so the
	 * RecyclerView keeps its adapter. Afterwards it restores the scroll position and runs the same
	 * one-time auto-play as onServiceConnected.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio75513));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreListScroll();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean same_playlist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !same_playlist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				boolean same_playlist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !same_playlist)) {
					this.playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		this.getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The item is read through the adapter. If the adapter lacks that position or the service is
	 * not bound, only the playlist's current index changes.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null &&
				this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(),
					null,
					this,
					this.audioService.getClass());
			intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", position);
			this.startService(intent);
			// Nulling the title view makes updatePlayerViews load the new track's now-playing
			// text.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				// When not bound, it binds with the same play intent, and onServiceConnected then
				// updates the views.
				this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
			} else {
				this.updatePlayerViews();
			}
		}
	}

	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the title can be saved and
		// restored.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Acts only while the service holds this playlist. A position of -1 shows "0:00". While
	 * playing, the first progress update is scheduled one second later.
	 */
	private void updatePlayerViews() {
		if (this.audioService != null && isPlayingCurrent()) {
			if (this.audioService.hasTrack()) {
				// The title is fetched only after the view reference was reset, so it does not
				// overwrite text already set by a broadcast.
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private void startBlinking() {
		if (this.blinkTask != null) {
			this.blinkTask.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time view visible, so it never stays hidden on an off phase of
		// the blink.
		if (this.blinkTask != null && this.timeCurrentView != null) {
			this.blinkTask.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes both the seek bar and the time text when playback stops.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	// Hands the playlist to the service, keeping the service's current track when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service's list already matches this activity's list, it gets the new
				// one as it is. When it matches neither list, the service is left untouched.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index if its item there is still the item playing.
					// Otherwise the new list is searched by item and then by URI. If track 7 of
					// the old list is found at 5, the new list's current index becomes 5.
					int loaded_track_index = servicePlaylist.getCurrentIndex();
					if (loaded_track_index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(loaded_track_index), this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							loaded_track_index = newPlaylist.indexOf(audioItem);
							if (loaded_track_index == -1) {
								loaded_track_index = newPlaylist.indexOf(audioItem.uri);
							}
						} else {
							loaded_track_index = -1;
						}
					}
					if (newPlaylist.isValidIndex(loaded_track_index)) {
						newPlaylist.setCurrentIndex(loaded_track_index);
					}
				}
				// Copies the player state into the new list so its rows show what the service is
				// doing.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * False without a bound cache service or with an empty file name. Otherwise it checks whether
	 * the file exists in the cache directory.
	 */
	private boolean cacheFileExists(String filename) {
		return this.audioCacheService != null && filename != null && filename.length() > 0 &&
				new File(this.audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * The saved PLAYLIST_MODE wins, then the playlist's mode, then the service's, then SEQUENTIAL.
	 * valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					mode = this.audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Reads the first row index saved by saveListState from this activity's own preferences, or 0
	 * if none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences state = this.getPreferences(MODE_PRIVATE);
		if (state != null) {
			int top = state.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(top);
			}
		}
	}

	private void saveListState() {
		if (this.layoutManager != null) {
			// The index is -1 when no row is completely visible, which is stored as 0.
			int top = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (top == -1) {
				top = 0;
			}
			SharedPreferences state = this.getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor ed = state.edit();
				if (ed != null) {
					ed.putInt("listIndex", top);
					if (this.playlist != null) {
						ed.putString("playerState", this.playlist.playerState.name());
						ed.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 * The broadcast handlers use this test to ignore other playlists.
	 */
	private boolean isPlayingCurrent() {
		boolean playing = false;
		if (this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
			playing = true;
		}
		return playing;
	}

	private boolean canWriteSettings() {
		boolean ok = true;
		if (Build.VERSION.SDK_INT >= 23) {
			ok = android.provider.Settings.System.canWrite(this);
		}
		return ok;
	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.evronor.hiphop.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Without a TelephonyManager the device is assumed to have a phone. Only PHONE_TYPE_NONE rules
	 * one out.
	 */
	private boolean isPhoneAvailable() {
		boolean phoneAvailable = true;
		TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				phoneAvailable = false;
			}
		}
		return phoneAvailable;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setMediaWithPermission(int type, int position) {
		// pendingRequestCode ends up holding the menu group (1 ringtone, 2 notification, 3 alarm)
		// and pendingItemPosition the list position. Every path below that settles the request
		// resets both to -1.
		this.pendingRequestCode = type;
		this.pendingItemPosition = position;
		// Without storage permission there are two paths. After an earlier refusal a rationale
		// dialog comes first. Otherwise the system prompt is requested directly, with the menu
		// group as request code so onRequestPermissionsResult can map it back.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Radio75513.this.pendingRequestCode = -1;
								Radio75513.this.pendingItemPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The permission request reuses the stored pendingRequestCode, so
								// a confirmed rationale ends in onRequestPermissionsResult like
								// the direct request.
								ActivityCompat.requestPermissions(Radio75513.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio75513.this.pendingRequestCode);
								break;
							default:
								Radio75513.this.pendingRequestCode = -1;
								Radio75513.this.pendingItemPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio75513.this.pendingRequestCode = -1;
						Radio75513.this.pendingItemPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// With permission already granted, the sound is set at once. Group 3 falls into the
			// empty default, which changes nothing.
			switch (type) {
				case 1:
					setMediaAsType(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setMediaAsType(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setMediaAsType(position, RingtoneManager.TYPE_ALARM);
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemPosition = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * and for ringtones a phone available. Each failed check shows its own toast, and only a
	 * passing item is sent to SetRingtoneService.
	 */
	private void setMediaAsType(int position, int type) {
		if (Radio75513.isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (isPhoneAvailable() ||
								type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other type throws, and the callers here pass
	 * only the three handled types.
	 */
	private String getTypeLabel(int type) {
		int res_id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				res_id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res_id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res_id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(res_id);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * If the refresh item exists, its action view expands now. Otherwise progressWhenReady asks
	 * onCreateOptionsMenu to start it once the item exists.
	 */
	private void startRefreshIndicator() {
		boolean start = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			start = false;
		}
		this.progressWhenReady = start;
	}

	private void stopRefreshIndicator() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
	 * intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.evronor.hiphop.Radio75513.PlaylistManager.action.SAVE",
				null,
				this,
				Radio75513_PlaylistManager.class);

		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75513_playlist.json");
		Radio75513_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Each run flips the time view's visibility. How often it runs is up to BlinkHandler.
	 */
	private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (Radio75513.this.timeCurrentView != null) {
				Radio75513.this.timeCurrentView.setVisibility(Radio75513.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
				Radio75513.this.blinkOn = !Radio75513.this.blinkOn;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio75513.this.audioService != null) {
				if (Radio75513.this.seekBar != null) {
					int position = Radio75513.this.audioService.getPosition();
					if (position != -1) {
						Radio75513.this.seekBar.setProgress(position);
						Radio75513.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio75513.this.seekBar.setProgress(position);
						Radio75513.this.setTimeText("0:00");
					}
					if (Radio75513.this.audioService.isPlaying()) {
						Radio75513.this.seekBar.postDelayed(Radio75513.this.progressUpdater, 1000L);
					}
					return;
				}
				int position = Radio75513.this.audioService.getPosition();
				if (position != -1) {
					Radio75513.this.setTimeText(TimeFormatter.format(position));
				} else {
					Radio75513.this.setTimeText("0:00");
				}
				if (Radio75513.this.audioService.isPlaying()) {
					// Reached only when seekBar is null. timeCurrentView is assumed set by then,
					// because the earlier setTimeText call looks it up.
					Radio75513.this.timeCurrentView.postDelayed(Radio75513.this.progressUpdater, 1000L);
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.evronor.hiphop.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evronor.hiphop.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Drops every broadcast unless the service holds this activity's playlist, so another list's
	 * playback never changes these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio75513.this.isPlayingCurrent()) {
				return;
			}
			if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(action)) {
				String state_name = intent.getStringExtra("com.evronor.hiphop.extra.STATE");
				intent.getIntExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name. A null or unknown value makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state_name)) {
					// Paused shows play and starts the blink. Playing and Preparing show pause and
					// stop it. Preparing also loads the new title and zeroes the time. Any state
					// change ends with a row redraw.
					case Paused:
						Radio75513.this.updatePlayPauseButtons(false);
						Radio75513.this.startBlinking();
						break;
					case Playing:
						Radio75513.this.updatePlayerViews();
						Radio75513.this.updatePlayPauseButtons(true);
						Radio75513.this.stopBlinking();
						break;
					case Preparing:
						if (Radio75513.this.audioService != null) {
							Radio75513.this.setTrackTitle(Radio75513.this.audioService.getNowPlayingText());
						}
						Radio75513.this.updatePlayPauseButtons(true);
						Radio75513.this.stopBlinking();
						if (Radio75513.this.seekBar != null) {
							Radio75513.this.seekBar.setProgress(0);
						}
						Radio75513.this.setTimeText("0:00");
						break;
					case Stopped:
						Radio75513.this.resetProgress();
						Radio75513.this.updatePlayPauseButtons(false);
						Radio75513.this.stopBlinking();
						// On Stopped the title is blanked, unless it is already null or shows the
						// no-track placeholder.
						if (Radio75513.this.statusText == null ||
								Radio75513.this.statusText.equals(getString(R.string.no_track))) {
						} else {
							Radio75513.this.setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = Radio75513.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio75513.this.seekBar != null) {
					int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
					Radio75513.this.seekBar.setProgress(position);
					Radio75513.this.setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
					Radio75513.this.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. While stopped, incoming text only blanks the
				// title, unless the title already shows the placeholder.
				if (status == null ||
						status.length() == 0) {
					status = Radio75513.this.getString(R.string.no_track);
				} else {
					if (Radio75513.this.audioService != null) {
						if (Radio75513.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (Radio75513.this.statusText != null) {
								if (!Radio75513.this.statusText.equals(Radio75513.this.getString(R.string.no_track))) {
									status = "";
								}
							}
						}
					}
				}
				Radio75513.this.setTrackTitle(status);
			} else if ("com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.evronor.hiphop.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");
				if (text != null) {
					Radio75513.this.setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with repeat
	 * OFF and the saved shuffle mode. LOADED also saves it at once and redraws the player area.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no list or holds the old one, so the service follows the new list.
				boolean wasPlayingThisPlaylist = Radio75513.this.audioService != null &&
						(Radio75513.this.audioService.getPlaylist() == null ||
						Radio75513.this.audioService.getPlaylist().isSamePlaylist(Radio75513.this.playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = Radio75513.this.getPlaybackMode();
				Playlist newPlaylist = Radio75513_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio75513.this.playlist = newPlaylist;
					Radio75513.this.playlist.repeatMode = repeat;
					Radio75513.this.playlist.shuffleMode = shuffle;
					Radio75513.this.syncServicePlaylist(Radio75513.this.playlist);
					Radio75513.this.refreshList();
					Radio75513.this.savePlaylist();  // Save immediately
					if (wasPlayingThisPlaylist) {
						Radio75513.this.audioService.setPlaylist(Radio75513.this.playlist);
						Radio75513.this.audioService.playerType = 3;
					}
					Radio75513.this.updatePlayerViews();
					// A paused track on the new list resumes the blink, as in onServiceConnected.
					if (Radio75513.this.audioService != null &&
							Radio75513.this.isPlayingCurrent() &&
							Radio75513.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Radio75513.this.startBlinking();
					}
				}
			} else if ("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio75513.this.expandPlaylist();
			} else if ("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisPlaylist = Radio75513.this.audioService != null &&
						(Radio75513.this.audioService.getPlaylist() == null ||
						Radio75513.this.audioService.getPlaylist().isSamePlaylist(Radio75513.this.playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = Radio75513.this.getPlaybackMode();
				Playlist newPlaylist = Radio75513_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio75513.this.playlist = newPlaylist;
					Radio75513.this.playlist.repeatMode = repeat;
					Radio75513.this.playlist.shuffleMode = shuffle;
					Radio75513.this.syncServicePlaylist(Radio75513.this.playlist);
					Radio75513.this.refreshList();
					if (wasPlayingThisPlaylist) {
						Radio75513.this.audioService.setPlaylist(Radio75513.this.playlist);
						Radio75513.this.audioService.playerType = 3;
					}
				}
				Radio75513.this.stopRefreshIndicator();
			} else if ("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.evronor.hiphop.Radio75513.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status_code = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");
				if (status_code != null) {
					// valueOf throws on a status name outside PlaylistStatus. Only ERROR_EXPANDING
					// stops the indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(status_code);
					switch (status) {
						case ERROR_EXPANDING:
							Radio75513.this.stopRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries for every playlist track with the files on disk and with the
	 * service's playback state. The activity field must be set before execute. It returns a
	 * Boolean telling onPostExecute whether to redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio75513 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				boolean cache_enabled = CacheSettings.isCacheEnabled();
				boolean downloads_enabled = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean playlistIsCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When this list is not the service's, AudioItem.empty() stands in for the
					// current item in the comparisons below.
					AudioItem current_item = playlistIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int track_count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < track_count && !this.isCancelled(); i++) {
						AudioItem track_item = this.activity.playlist.getItem(i);
						if (track_item == null) {
							continue;
						}
						String uri = track_item.uri;
						boolean current = track_item.isSameAs(current_item);
						if (this.activity.audioCacheService.hasEntry(uri)) {
							CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
							// A finished entry whose file is gone, or whose caching is disabled,
							// loses its finished mark.
							if (item.finished) {
								if (!(cache_enabled && this.activity.cacheFileExists(item.fileName))) {
									this.activity.audioCacheService.setFinished(uri, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (cache_enabled && this.activity.cacheFileExists(item.fileName)) {
									this.activity.audioCacheService.setFinished(uri, true);
								} else {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = item.state;
							// Queued entries get a download request when auto-download is enabled,
							// and only for downloadable tracks that are not live streams.
							if (downloads_enabled &&
									state == CacheItem.CacheState.QUEUED) {
								if (track_item.isDownloadable() &&
										!track_item.type.isLiveStream()) {
									this.activity.audioCacheService.requestDownload(track_item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!playlistIsCurrent || !current)) {
								this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playlistIsCurrent &&
								current) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (this.activity.audioService.isPaused()) {
								this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the finished and downloaded marks are reconciled
					// against the files.
					int track_count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < track_count && !this.isCancelled(); i++) {
						AudioItem track_item = this.activity.playlist.getItem(i);
						if (track_item == null) {
							continue;
						}
						String uri = track_item.uri;
						if (this.activity.audioCacheService.hasEntry(uri)) {
							CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
							if (item.finished) {
								if (cache_enabled && this.activity.cacheFileExists(item.fileName)) {
									continue;
								}
								this.activity.audioCacheService.setFinished(uri, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cache_enabled && this.activity.cacheFileExists(item.fileName)) {
									this.activity.audioCacheService.setFinished(uri, true);
								} else {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean returned by doInBackground.
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
