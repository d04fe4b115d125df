/*
 * Presents one radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it action intents through startService. The shared playlist field is built from resource
 * arrays, or loaded and expanded by Radio75517_PlaylistManager, which hands results back through a
 * static holder plus a local broadcast. onStart binds the service and registers three local
 * receivers for service, ringtone and playlist-manager broadcasts, and onStop saves the playlist,
 * unbinds and unregisters them. Row context menus carry the action in the group id and the list
 * position in the item id. Those actions cover track info dialogs, permission-gated ringtone
 * setting, sharing and audio cache downloads.
 */
package com.evronor.hiphop;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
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

import com.evronor.hiphop.AudioService.PlaybackState;
import com.evronor.hiphop.CacheItem.CacheState;
import com.evronor.hiphop.Playlist.AdvanceMode;
import com.evronor.hiphop.Playlist.PlaylistExpander;
import com.evronor.hiphop.Playlist.PlaylistSourceType;
import com.evronor.hiphop.Playlist.RepeatMode;
import com.evronor.hiphop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the click and context-menu
 * listener for the list rows, so the adapter reports positions back here.
 */
public class Radio75517 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {

	/**
	 * Overwritten in onStart from PodcastPreferences, while every service call in this class
	 * passes the fixed player type 3.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 means the app name resource has not been resolved yet; onCreate resolves it once through
	 * NameUtils, and share texts fall back to that name when no track text can be built.
	 */
	int appNameResId = -1;

	private static boolean restoreEnabled = true;

	/**
	 * Created in onCreate, but its adapter is only attached later by refreshList, so code reading
	 * getAdapter() must handle null; several methods cast it to AudioListAdapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Together with pendingPosition, remembers a ringtone request while permission dialogs, the
	 * system write-settings screen or the permission callback are outstanding. -1 means nothing
	 * pending. Values 1 to 3 are the context menu groups, mapped to setRingtone types 1, 2 and 4.
	 */
	private int pendingRingtoneType = -1;
	private int pendingPosition = -1;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Color.WHITE is 0xFFFFFFFF, and clearing the 0x20000000 bit leaves 0xDFFFFFFF, i.e. white
	 * with alpha 223. applyToolbarColor replaces this from the theme or the toolbar swatch.
	 */
	private int normalColor = Color.WHITE & ~0x20000000;
	/**
	 * Last swatch color from onToolbarSwatchReady; it is also painted behind the controls layout
	 * when present.
	 */
	private int toolbarColor;
	/**
	 * Tint derived from normalColor by applyToolbarColor when a toolbar theme is set, otherwise a
	 * copy of normalColor.
	 */
	private int themedColor = Color.WHITE & ~0x20000000;

	/**
	 * audioServiceBinding is set before bindService returns and audioServiceBound once the
	 * connection arrives. onStart checks both so a bind in progress is not repeated, and onStop
	 * unbinds if either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	/**
	 * Only non-null while the options menu holds the refresh item; showRefreshMenu and
	 * hideRefreshMenu expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu replays it. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Feature switches for the row context menu and share action; entries for a false switch are
	 * neither added to the menu nor acted on if selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * True when the track resources describe a playlist that the playlist manager must expand; it
	 * enables saving in onStop and reloading or re-expanding in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests a one-time start of track 0 on a fresh launch. It is consumed by whichever of the
	 * service connection or refreshList first has both a playlist and a service.
	 */
	private boolean autoPlayPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean resumeFromRetain;

	/**
	 * Current phase of the blinking time text; flipped on every blink tick.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the activity on the main thread; task callbacks post through it so dialog and
	 * toast work runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display captured in onCreate; stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent extra "AutoPlayTrack"; -1 means none. It takes
	 * priority over autoPlayPending, and both are cleared after the first attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Track info state: showingTrackInfo is true while the info dialog is meant to be visible, and
	 * the trackInfo strings are the texts onPrepareDialog fills into it. All of them are saved and
	 * restored around recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is waiting. It is
	 * parcelled into the saved state so onCreate knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running background fetch; cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose HTML fetch returned no result. isNewHtml compares against it so
	 * that stream is not fetched again. It is volatile because the fetch callback writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog(2) and reused by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Both views are looked up lazily: timeCurrentView on first setTimeText, seekBar only in the
	 * Stopped branch of the service receiver. onStop clears seekBar.
	 */
	private TextView timeCurrentView;
	private SeekBar seekBar;

	/**
	 * Each receiver field is non-null exactly while it is registered; onStart creates and
	 * registers, onStop unregisters and nulls.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set from the binder on connection. onServiceDisconnected does not clear it, so methods check
	 * audioService for null rather than relying on audioServiceBound.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection when that connection is established. Context menu actions use
	 * it directly when present and fall back to intents for AudioCacheService otherwise.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop so a cache pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi serviceHandle;

	/**
	 * Static, so a single helper is shared by every instance of this activity; isParentReachable
	 * asks it about the "material" theme.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	// Playback control
	private ImageButton playButton;
	/**
	 * Play and pause share one slot: updatePlayPauseButtons keeps exactly one of them visible.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The list shown by the adapter. It may be swapped for the service's own instance, for one
	 * built from resources, or for one delivered by the playlist manager, and is null until one of
	 * those happens.
	 */
	private Playlist playlist;

	/**
	 * Cached title view. playTrack and onStop null it, which is also the signal that makes
	 * updateNowPlaying rewrite the title from the service.
	 */
	private TextView trackTitleView;

	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether a stop clears the title.
	 */
	private String statusText;

	/*
	 * ServiceConnection (audio player service)
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

			// The binder is assumed to be a ServiceBinder; the service comes from its serviceRef
			// holder.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			audioServiceBound = true;
			// Refreshes title, time and buttons first, so they reflect the service even if the
			// playlist checks below change nothing.
			updateNowPlaying();

			// A service already paused on this playlist gets the blinking time text straight away,
			// just as a Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkRunner != null) blinkRunner.start();
				}
			}

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service holds a non-empty playlist that is not this one, neither branch
				// below runs and the service keeps playing its own list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					// Adopting the service's instance means the current index and playback state
					// seen by the list are the ones the service updates.
					if (playlist.isSamePlaylist(servicePlaylist)) {

						// Keep the service's playlist instance and refresh the list adapter with it.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The audio service has no playlist yet, so give it this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Example: stopped service gives true; paused on another list gives true; paused
				// on this list, or playing anything, gives false. So a paused or running track is
				// never restarted by an autoplay request.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// The specific track wins over the generic autoplay. Both flags are cleared even
				// when mayAutoPlay is false, so autoplay is attempted at most once per launch.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays in place.
			audioServiceBound = false;
		}
	};

	/*
	 * ServiceConnection (audio cache service)
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {

			// Same binder convention as the audio connection; the cache service reference is kept
			// for the context menu actions and the cache sync task.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheServiceBound = true;

			// Opens the cache data file and asks for the per-activity cache file to be loaded as
			// soon as the connection exists.
			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio75517_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The handle is dropped together with the connection so nothing keeps using it after
			// disconnect.
			serviceHandle = null;
		}
	};

	// Makes the current time text blink while playback is paused.
	private BlinkHandler blinkRunner = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Starting from false, the first tick hides the text and later ticks alternate.
				// Callers that stop the blinker force the text VISIBLE, so it is never left
				// hidden.
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/*
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio75517_activity_title);

		// The controls stub is replaced by the radio_controls layout. Inflating with NO_ID leaves
		// the inflated layout's own id in place, and the stub is hidden if nothing was produced.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);

			View controlsView = controlsStub.inflate();

			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are found once and wired to onClick; updatePlayPauseButtons repeats the lookup
		// later if they were missing here.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView, so fixed size lets it skip relayout when the
		// adapter data changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only while still -1, so a value set before onCreate is kept.
		if (appNameResId == -1) {
			appNameResId = NameUtils.getNameResId(this);
		}

		boolean gettingTrackInfo = false;

		// Restores the track info and menu state written by onSaveInstanceState. gettingTrackInfo
		// becomes true if the info dialog was showing or a fetch was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title view straight away, before the service
			// connects.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null) {
			// Either extra may be absent; -1 and false are then the defaults.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a first launch from the launcher autoplays; a rotation (saved state present) or
		// a launch from the playback notification does not.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the playlist manager is idle, this activity decides how to obtain the list;
		// otherwise the running load or expand will report back through the receiver registered in
		// onStart.
		if (!Radio75517_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio75517_track_types, R.array.Radio75517_track_files);

			if (playlistExpandable) {
				// Load the saved playlist; the Refresh action lets the user expand it again.
				needRefreshAction = true;
				// A max age of 0 is sent when track info was showing or being fetched, otherwise
				// 86,400,000 ms (one day). The result arrives as PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				requestPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0l : 1000l * 60l * 60l * 24l); // 1 day
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no playlist manager round trip.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.name = "Radio75517/radio_playlist_6";
				expander = expander.withResources(this, R.array.Radio75517_track_files, R.array.Radio75517_track_titles, R.array.Radio75517_track_descriptions, R.array.Radio75517_track_types);
				expander.sourceType = PlaylistSourceType.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// The playlist is already being loaded or expanded.
			if (savedInstanceState == null) {
				// On a fresh start the flags are computed from resources; after recreation the
				// restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75517_track_types, R.array.Radio75517_track_files);
			}

			// While an expansion is running the refresh progress is shown. If the menu does not
			// exist yet, the request is stored for onCreateOptionsMenu.
			if (Radio75517_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Advertising...
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Only the rotation is kept; no display means displayRotation stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no body color, so the text color of the toolbar theme is used until a swatch
		// arrives.
		applyToolbarColor(-1);
	}

	/*
	 * Paused activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is persisted on every pause so refreshList can restore it after any
		// reload.
		saveListPosition();
		resumeFromRetain = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark again.
		resumeFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 * Saves the playlist, unbinds the audio service and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// If the manager is already saving or expanding, no second save is started. An expansion
		// started here saves on completion because it passes SAVE_AFTER_EXPANDING.
		if (playlistExpandable) {
			if (!Radio75517_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// progressRunnable may be queued on either view, so callbacks are removed from both to
		// stop the one-second updates.
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
		if (seekBar != null) seekBar.removeCallbacks(progressRunnable);
		// Stopping the blinker mid-cycle could leave the time invisible, hence the explicit
		// VISIBLE.
		if (blinkRunner != null && timeCurrentView != null) {
			blinkRunner.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding even while only binding is in progress ensures the connection requested in
		// onStart or playTrack is released.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling the title view makes the next updateNowPlaying rewrite the title. Nulling the
		// seek bar forces a fresh lookup next time it is needed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	/*
	 * The app has been restarted
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded. EXPANDED re-runs the expansion; SAVED reloads
		// with a one-day (86,400,000 ms) max age; any other status leaves the list as it is.
		if (playlistExpandable) {
			// The ad refresh is tied to the same expandable-playlist condition.
			AdManager.refresh();

			PlaylistStatus status = Radio75517_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L); // 1 day
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/*
	 * Called when the activity is about to become visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The preference is read again on each start, so a change made elsewhere applies after
		// returning here.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor binding. BIND_AUTO_CREATE creates the service if it is
		// not running, and the START action carries player type 3.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;

			Intent intent = new Intent("com.evronor.hiphop.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Five service broadcasts are routed to AudioServiceReceiver. Through
		// LocalBroadcastManager only broadcasts sent within this process arrive.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evronor.hiphop.broadcast.STATE_CHANGED");
			filter.addAction("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evronor.hiphop.broadcast.POSITION_CHANGED");
			filter.addAction("com.evronor.hiphop.broadcast.TRACK_CHANGED");
			filter.addAction("com.evronor.hiphop.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Ringtone results arrive here after setRingtone starts SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Load, save, expand and error results from the playlist manager are all handled by
		// PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// The service is usually not connected yet at this point, in which case this does nothing
		// and the connection callback repeats it.
		updateNowPlaying();
	}

	/*
	 * Cancels a running track info task and drops the service reference.
	 */
	@Override
	public void onDestroy() {

		// Cancelling the fetch and dropping the pending item here means a restarted instance
		// relies only on the saved state.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * Saves the track info and list state so they can be restored in onCreate().
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a fetch is pending; its presence is what onCreate reads as "fetch in
		// progress".
		if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured from the live dialog only while it is showing. Otherwise
		// the key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * Called when the activity is ready for user interaction.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent activity can be navigated to is decided by the shared theme helper
		// for the "material" theme.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {

		// A swatch color other than -1 becomes the background of the controls.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			// If no LinearLayout with this id is found, the swatch is only stored.
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(bodyColor);
	}

	private void applyToolbarColor(int bodyColor) {

		// Without a body color, use the base color of the toolbar theme.
		if (bodyColor == -1) {
			int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (themeAttr != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, themeAttr);
				normalColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else {
			normalColor = bodyColor;
		}

		themedColor = normalColor;

		// themedColor is derived from normalColor through the toolbar theme's tint; it is computed
		// here but not applied to any view.
		int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, themeAttr);
			themedColor = ThemeUtils.getTintColor(themedContext, normalColor);
		}

		// SRC_IN keeps each icon's shape and alpha but replaces its color, so play, pause and stop
		// all take normalColor; the title and time texts use it too.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(normalColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(normalColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * User has made a selection from the list of audio items
	 */
	@Override
	public void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// the item id carries the position; onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item; otherwise only the generic
				// header is shown.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, because setting a ringtone on a device
			// without a phone is refused in setRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands this playlist to the service and sends the play action with the list's
		// current index, or 0 without a list. Sending it through startService makes the service a
		// started one, so it keeps running after onStop unbinds.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop go to whatever the service is playing, even if it is another
				// playlist.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this list it moves the track itself; otherwise only the local
			// index moves, and the list is redrawn to show the new current row.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE using the saved preference first, and
			// confirms with a toast.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist it
			// starts from OFF.
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		final int itemId = item.getItemId();

		// Item id -1 cannot be a list position, so such items go to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		// Groups 6 and 1–4 are the ones added in onCreateTrackContextMenu. The item id is the list
		// position in every case.
		switch (groupId) {
			// Track info: the progress dialog is shown first, and its onPrepareDialog starts the
			// fetch for pendingTrackInfoItem.
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Ringtone types first need the system write-settings permission and then, in
			// checkPermissionAndSetRingtone, storage permission. Either step may finish
			// asynchronously.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					// Share text comes from buildNowPlayingText, with the app name as fallback
					// when that yields an empty string.
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) text = getString(R.string.listening_to, NameUtils.getName(this, appNameResId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Download then play: builds a PLAY intent carrying the index, playlist id, manager
			// prefix, optional title and a pending load intent for the saved playlist file, and
			// wraps it for the cache service to fire after the download.
			case 11:
				// Download and then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.
						// PendingIntents whose intents differ only in extras are otherwise treated
						// as the same one, and the extras of the first would be reused.
						int requestCode = IdGenerator.next();
						Playlist playlistHandle = playlist;
						final String title = audioItem.title;

						Intent playActionIntent = new Intent("com.evronor.hiphop.audio.action.PLAY", null, this, AudioService.class);
						playActionIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", itemId);
						playActionIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);

						if (playlistHandle != null) {
							playActionIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID", playlistHandle.id);
						}

						playActionIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX", Radio75517_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) playActionIntent.putExtra("com.evronor.hiphop.extra.TITLE", title);

						Intent loadIntent = Radio75517_PlaylistManager.createLoadIntent(this, "Radio75517_playlist.json");

						playActionIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playActionPendingIntent = PendingIntent.getService(this, requestCode, playActionIntent, 0);

						if (playActionPendingIntent != null) {

							// The bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent carrying the same pending play intent is started
							// after the switch.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playActionPendingIntent);
							}
							else {
								intent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
								intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT", playActionPendingIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					// Downloads are offered only for downloadable items that are not live streams.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
						}
						else {
							audioCacheService.requestDownload(audioItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop apply only when the service plays this list and the row is its
			// current track, so a row for another track cannot pause the active one.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isValid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

					if (isValid) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean isValid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

					if (isValid) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				}
				break;
			// Resets the stored progress for the row's URL to 0. If the row is the playing track,
			// playback is stopped first. The list is redrawn only if a reset actually happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isValid = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					boolean progressSet = false;

					if (isValid) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						}

						progressSet = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
							progressSet = true;
						}
					}

					if (progressSet) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletion of the cached file goes through the bound service when available, otherwise
			// through a DELETE intent for AudioCacheService.
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.evronor.hiphop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
						}
						else {
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Cases that needed the cache or audio service without a bound instance leave an intent
		// here, started once after the switch.
		if (intent != null) startService(intent);

		return true;
	}

	/*
	 * Create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its own icon, or removed when sharing is
		// not shown.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is replayed now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Handle the selected menu option.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			// Menu-driven repeat changes pass a null message, so no toast is shown, unlike the
			// repeat button.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Stop counts as handled even when no service is bound.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			// Text priority: the service's now-playing text (unless it equals the no_track string)
			// plus the item's shareable URL, else the playlist's current item, else the app name.
			// Example: title "X" with shareable URI u gives the listening_to text for "X" followed
			// by " u".
			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl()) {
						if (text.length() > 0) text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) text = getString(R.string.listening_to, NameUtils.getName(this, appNameResId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				handled = true;
				break;
			}

			// The scroll position is saved before expanding so the reloaded list can return to it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// The shuffle entries leave handled false, so the superclass also sees them after the
			// mode is changed.
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				// This entry always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/*
	 * Check permission (if necessary) first, then set ringtone
	 */
	private void checkPermissionAndSetRingtone(int ringtoneType, final int position) {
		// Stored first because the request may continue in a dialog, the permission callback or
		// onActivityResult.
		pendingRingtoneType = ringtoneType;
		pendingPosition = position;
		boolean shouldShowRequestRationale = false;

		// Storage permission is checked each time; when missing, either the rationale dialog or
		// the system request is shown and this call ends.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			shouldShowRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShowRequestRationale) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:
								// The request code equals the ringtone type (1 to 3), which
								// onRequestPermissionsResult maps back to a setRingtone type.
								ActivityCompat.requestPermissions(Radio75517.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingPosition = -1;
								break;

							default:
								pendingRingtoneType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingPosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}

			return;
		}

		// Menu type 3 (alarm) maps to setRingtone type 4; 1 and 2 pass through unchanged. The
		// pending state is cleared after either path.
		switch (ringtoneType) {
			case 1:
				setRingtone(position, 1);
				break;

			case 2:
				setRingtone(position, 2);
				break;

			case 3:
				setRingtone(position, 4);
				break;
		}

		pendingRingtoneType = -1;
		pendingPosition = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request codes 1 to 3 come from the ringtone flow; a grant sets the remembered
		// position. A denial does nothing more.
		switch (requestCode) {

			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including those passed to the superclass.
		pendingRingtoneType = -1;
		pendingPosition = -1;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		// Returning from the system's write settings screen
		if (reqCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingPosition != -1) {
					checkPermissionAndSetRingtone(pendingRingtoneType, pendingPosition);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(reqCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime write-settings grant, so writing is treated as
		// allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingRingtoneType = ringtoneType;
		pendingPosition = position;

		// Positive opens this package's system write-settings page for result 50. Negative, any
		// other button and cancelling all discard the pending request.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evronor.hiphop"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingPosition = -1;
						break;

					default:
						pendingRingtoneType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		});
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same layout used in onCreate once the delayed ad load fires.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 2 shows track info, dialog 3 shows progress while fetching. Created dialogs are
		// cached by the framework, and onPrepareDialog runs on every showDialog.
		switch (id) {

			case 2:
				// Track info
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Inflated without a parent, and kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dismissal paths clear showingTrackInfo so a recreated activity does
						// not reopen the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				// Progress while getting the track info
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops a running fetch. removeDialog discards the
				// cached dialog so the next showDialog(3) builds and prepares a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, shoutcast, description) is shown with its
		// heading and line only when its text is non-empty, and hidden with GONE otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					String title;
					// A missing or empty title falls back to the track_has_no_title string.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}
					else {
						title = trackInfoTitle;
					}
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its
						// content; scrolling before layout would have no effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			if (pendingTrackInfoItem != null) {

				final AudioItem item = pendingTrackInfoItem;

				if (item.type.isLiveStream()) {
					// A stream whose last HTML fetch failed is not fetched again; its dialog opens
					// with the empty ListenerInfo instead.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {

							@Override
							public void onStreamInfo(ListenerInfo result) {
								// A null result records the URL as bad and still opens the dialog,
								// without stream statistics.
								if (result == null) lastBadHtml = item.uri;
								showTrackInfo(item, result);
							}
						};
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
						trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[]{item.uri});
					}
					else {
						// Show the track info without shoutcast metadata.
						showTrackInfo(item, ListenerInfo.empty());
					}
				}
				else {
					// Track is a file, so read its tag info.
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(AudioItem result) {
							// The fetched result is not used; the dialog is built from the
							// playlist item alone.
							showTrackInfo(item, null);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3" as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.could_not_get_track_metadata, item.title));
									}
								});
							}
						}
					}
					else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							showToast(getString(R.string.could_not_get_track_metadata, ""));
						}
					});
				}
			}
		}
	}

	/**
	 * Null URLs count as not new, so they are never fetched.
	 */
	private boolean isNewHtml(String urlString) {
		return urlString != null && !urlString.equals(lastBadHtml);
	}

	/**
	 * The fetch state is cleared at once, while the dialog work is posted through handler to the
	 * main thread.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerInfo info) {
		pendingTrackInfoItem = null;
		trackInfoTask = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// For streams with listener info, add its title and the shoutcast statistics.
					if (info != null && info != ListenerInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							// Example: item title "Radio" and song title "Song" give "Radio", two
							// line separators, then "Song".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online. Current with unique listeners, peak,
						// maximum and bitrate each follow on their own line.
						trackInfoShoutcast =  (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so those sections of the
					// dialog stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Showing dialog 2 runs onPrepareDialog, which copies the fields just set into
					// the view.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showRefreshMenu() {
		// Without a menu item the request is remembered, and onCreateOptionsMenu calls this again
		// once the item exists.
		startProgressWhenReady = refreshMenuItem == null;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private boolean isPlayingThisPlaylist() {
		// Compares with the service's list through isSamePlaylist; false whenever the service or
		// playlist is missing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.evronor.hiphop.Radio75517.PlaylistManager.action.SAVE", null, this, Radio75517_PlaylistManager.class);
		saveIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75517_playlist.json");
		// The playlist travels through the manager's static holder rather than the intent. The
		// PLAYLIST_SAVED reply is ignored by the receiver.
		Radio75517_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void restoreListPosition() {

		// Reads the activity-private preferences written by saveListPosition; the default 0
		// scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {

			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void requestPlaylistLoad(long maxAge) {

		// maxAge is in milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
		// triggers an expansion.
		Intent loadIntent = new Intent("com.evronor.hiphop.Radio75517.PlaylistManager.action.LOAD", null, this, Radio75517_PlaylistManager.class);
		loadIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75517_playlist.json");
		loadIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.evronor.hiphop.Radio75517.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio75517_PlaylistManager.class);
		// The expander carries only name, modes and owner; the resource arrays go to the manager
		// as extras, and SAVE_AFTER_EXPANDING makes it save the result itself.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.name = "Radio75517/radio_playlist_6";
		expander.sourceType = PlaylistSourceType.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio75517_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75517_track_files);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75517_track_titles);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75517_track_descriptions);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75517_track_types);
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75517_playlist.json");
		intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// hides it.
		showRefreshMenu();
	}

	private void updateNowPlaying() {
		if (audioService != null) {

			// Nothing is updated while the service plays another list, so the controls keep their
			// own state.
			if (isPlayingThisPlaylist()) {

				if (audioService.hasTrack()) {
					// The title is rewritten only when the cached view was dropped, as playTrack
					// and onStop do.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					// A position of -1 means none is known, shown as "0:00".
					setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
					// While playing, the one-second progress loop is started from the time view.
					if (audioService.isPlaying()) if (timeCurrentView != null) timeCurrentView.postDelayed(progressRunnable, 1000);
				}
				else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file for playback modes, separate from the activity-private
		// preferences that hold the list position.
		return getSharedPreferences("com.evronor.hiphop.AudioActivity", MODE_PRIVATE);
	}

	private void setPlaylistMode(ShuffleMode mode, String msg) {
		// The mode is set on both the local and the service playlist, which may be the same
		// instance, then persisted so getPlaylistMode and later expansions use it.
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	private void setRepeatMode(RepeatMode mode, String msg) {
		// The service is told directly, and the mode is also stored on the local list and in
		// preferences.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) showToast(msg);
	}

	private ShuffleMode getPlaylistMode() {
		// Order: saved preference, then the local playlist, then the service, then SEQUENTIAL. A
		// saved name that is not a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void saveListPosition() {

		if (layoutManager != null) {

			// Save the list position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// Player state and current track are stored next to the scroll index,
						// while restoreListPosition reads back only the index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio75517_activity_title);
	}

	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Message with OK and Cancel buttons
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while the service is playing this playlist. Example: the service
		// plays another list, so play stays visible here.
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts
		// as none.
		return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Example: title "T", artist "A", album "B" gives "T (A, B)", followed by the URI if it is
	 * shareable, all inside the listening_to string. Without a title the URI alone is used, and an
	 * empty result is returned as "" without wrapping.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String audioText = "";

		if (audioItem != null) {

			if (audioItem.title != null && audioItem.title.length() > 0) {

				String audioTitle = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					audioTitle += " (";

					if (hasArtist) {
						audioTitle += artist;

						if (hasAlbum) {
							audioTitle += ", ";
							audioTitle += album;
						}

						if (hasYear) {
							audioTitle += ", ";
							audioTitle += year;
						}
					}
					else if (hasAlbum) {
						audioTitle += album;

						if (hasYear) {
							audioTitle += ", ";
							audioTitle += year;
						}
					}
					else if (hasYear) {
						audioTitle += year;
					}

					audioTitle += ")";
				}

				audioText = audioTitle;

				if (audioItem.hasShareableUrl()) {
					if (audioText.length() > 0) audioText += " ";
					audioText += audioItem.uri;
				}
			}
			else {
				String url = audioItem.uri;

				if (url != null && url.length() > 0) {
					audioText = audioItem.uri;
				}
			}
		}

		return audioText.length() > 0 ? getString(R.string.listening_to, audioText) : audioText;
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the lookup. The item itself comes from the adapter, so
			// nothing plays until refreshList has attached one.
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;

		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Dropping the title view makes updateNowPlaying rewrite the title for the new
				// track.
				trackTitleView = null;

				// When not yet bound, the play intent is also used to bind, and the connection
				// callback then refreshes the UI; otherwise the UI is refreshed at once.
				if (!audioServiceBound) {
					// Bind as well so the activity can talk to the started service.
					audioServiceBinding = true;
					bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created lazily once and reused; null or empty text is ignored.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setRingtone(int position, int type) {
		// Checks run in order: external storage mounted, playlist present, index valid, not a live
		// stream, and telephony for type 1. Each failure shows a toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			else {
				audioItem = null;
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The item, the playlist folder and the type go to SetRingtoneService, which
				// reports back through the receiver registered in onStart.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int type) {

		int resId;

		// Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException. The
		// callers in this class pass only those three.
		switch (type) {

			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void setTrackTitle(String track) {
		// statusText is updated even when no title view exists, so the saved state still carries
		// the text.
		statusText = track;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(track);
		}
	}

	private void setTimeText(String time) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/*
	 * Hands the new playlist to the audio service, keeping the current track if the service plays the same list.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new list to playlist first, so matches() compares the service's list
		// with the new one. A service list that neither matches it nor is the same playlist is
		// left in place.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Called before comparing, since the comparisons rely on the playlist data being
				// loaded.
				Playlist.ensureLoaded();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept only if its item is the one being played.
					// Otherwise the played item is looked up in the new list, first as an item and
					// then by URI. Example: played track at 4 in the old list and at 6 in the new
					// one gives 6.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);

							if (index == -1) {
								index = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached both after reconciliation and when the service had no list at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored entirely while the service plays another playlist, so its
			// controls are left untouched.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText = intent.getStringExtra("com.evronor.hiphop.extra.STATE");
				intent.getIntExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 0);
				// The state text is parsed with valueOf; a missing or unknown value throws.
				PlaybackState playbackState = PlaybackState.valueOf(playbackStateText);

				switch (playbackState) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the seek bar and time to zero.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// Paused shows the play button and starts the blinking time text.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null) blinkRunner.start();
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;

					// Stopped resets seek bar and time, shows play, and clears the title unless it
					// already shows the no_track text.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Rows show per-track state, so the whole list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The seek position updates both seek bar and time text, or only the time text when no
			// seek bar has been found.
			if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(action)) {

				int seekPosition;

				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekPosition = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. While stopped, any other text is
				// blanked unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					// Clear the text once playback has stopped.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
				return;
			}

			// Track changes need no handling here; the following state broadcasts update the UI.
			if ("com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.evronor.hiphop.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");

				// Errors replace the title text; a broadcast without a message changes nothing.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				return;
			}
		}
	}

	/**
	 * Receives broadcasts from the caching service; they are currently ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Receives broadcasts from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Both ringtone outcomes are received and returned from without any UI change.
			String action = intent.getAction();

			if ("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			if ("com.evronor.hiphop.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/*
	 * Receives broadcasts from the PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Only give the service the new playlist if it has none or plays this one.
				boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded list comes from the manager's static holder. Repeat is reset to OFF
				// and shuffle taken from preferences.
				final Playlist newPlaylist = Radio75517_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					// refreshList also runs any pending autoplay now that a list exists.
					refreshList();
					// The loaded list is saved again right away.
					savePlaylist();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkRunner != null) blinkRunner.start();
						}
					}
				}
				return;
			}

			// A load that yields nothing falls back to expanding the resources.
			if ("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Same hand-over as for a load, but without saving here, since expansions from this
			// class ask the manager to save afterwards. The refresh progress is hidden even if no
			// list arrived.
			if ("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Only give the service the new playlist if it has none or plays this one.
				boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio75517_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshList();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshMenu();
				return;
			}

			if ("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			// Only ERROR_EXPANDING has a visible effect: it ends the refresh progress. The status
			// text is parsed with valueOf.
			if ("com.evronor.hiphop.Radio75517.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {

						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;

						default:
							break;
					}
				}
				return;
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) return;

		// The adapter is created once with this activity as its listeners; later calls only swap
		// in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75517));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position stored by saveListPosition is restored after every refresh.
		restoreListPosition();

		// Autoplay here needs both a list and a connected service; if the service is not yet
		// connected, the connection callback handles autoplay instead.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());

				// This if has no braces, so only the playTrack call below is conditional and the
				// reset of autoPlayTrack always runs. Because && binds tighter than ||, the test
				// reads isStopped() || (isPaused() && !playlistsAreEqual).
				if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual)

					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());

				// Braceless as well: only playTrack(0) depends on the test, and autoPlayPending is
				// cleared either way. The grouping is isStopped() || (isPaused() &&
				// !playlistsAreEqual).
				if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual)

					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	// Runnables

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs once per second while playing. It reschedules itself on the seek bar if one
			// exists, otherwise on the time view, and stops when the service is no longer playing.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					// No seek bar in the layout
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * A background pass that reconciles cache entries for every playlist item with the files on
	 * disk and with the playback state. The activity field must be set before execute. It returns
	 * TRUE when any entry changed, and onPostExecute then redraws the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio75517 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Boolean changed = Boolean.FALSE;

			// Without a playlist or a bound cache service there is nothing to reconcile.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return changed;
			}

			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			boolean playlistIsCurrent = false;

			// With a service the pass also syncs playing, streaming and paused states and queues
			// auto-downloads. Without one, only the file checks run.
			if (activity.audioService != null) {
				playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When another list is playing, the empty item is used so no entry here counts as
				// current.
				AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int size = activity.playlist.size();

				for (int i = 0; i < size; i++) {
					// Cancellation is checked before each item, so onStop's cancel ends the pass
					// within one item.
					if (isCancelled()) return changed;

					AudioItem audioItem = activity.playlist.getItem(i);

					if (audioItem != null) {
						String url = audioItem.uri;
						boolean currentEntry = audioItem.isSameAs(currentItem);

						if (activity.audioCacheService.hasEntry(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							// With caching disabled isDownloaded stays false, so every finished
							// entry is marked unfinished.
							if (cacheItem.finished) {
								boolean isDownloaded = false;

								if (cacheEnabled) {
									// Make sure the file exists on the file system.
									isDownloaded = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}

								// The cached file is missing, so the entry is no longer finished.
								if (!isDownloaded) {
									activity.audioCacheService.setFinished(url, false);
									changed = Boolean.TRUE;
								}
							}
							else {
								// An unfinished DOWNLOADED entry becomes finished if its file
								// exists, otherwise it is reset to NONE; either way the list
								// changed.
								if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean isDownloaded = false;

									if (cacheEnabled) {
										// Make sure the file exists on the file system.
										isDownloaded = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									}

									if (isDownloaded) {
										activity.audioCacheService.setFinished(url, true);
									}
									else {
										// The cached file is missing, so reset the entry.
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}

									changed = Boolean.TRUE;
								}
							}

							// The state was read with the cache item, before the status updates
							// above, so those updates do not affect the choice below.
							CacheState state = cacheItem.state;

							if (autoDownload && state == CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.requestDownload(audioItem.uri);
								}
							}
							else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// Entries marked as playing that aren't the current track are stopped.
								if (!playlistIsCurrent || !currentEntry) {
									activity.audioCacheService.setStatus(url, CacheState.STOPPED);
									changed = Boolean.TRUE;
								}
							}
						}

						// Match the status of the current item to the playback state.
						if (playlistIsCurrent && currentEntry) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheState.PLAYING);
								}
								changed = Boolean.TRUE;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheState.PAUSED);
								changed = Boolean.TRUE;
							}
						}
					}
				}
			}
			else {
				// Same file checks as above, without the playback-state and auto-download steps.
				int size = activity.playlist.size();

				for (int i = 0; i < size; i++) {
					if (isCancelled()) return changed;

					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) continue;
					String url = audioItem.uri;

					if (activity.audioCacheService.hasEntry(url)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

						if (cacheItem.finished) {
							boolean isDownloaded = false;

							if (cacheEnabled) {
								// Make sure the file exists on the file system.
								isDownloaded = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
							}

							// The cached file is missing, so the entry is no longer finished.
							if (!isDownloaded) {
								activity.audioCacheService.setFinished(url, false);
								changed = Boolean.TRUE;
							}
						}
						else {
							if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean isDownloaded = false;

								if (cacheEnabled) {
									// Make sure the file exists on the file system.
									isDownloaded = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								}

								if (isDownloaded) {
									activity.audioCacheService.setFinished(url, true);
								}
								else {
									// The cached file is missing, so reset the entry.
									activity.audioCacheService.setStatus(url, CacheState.NONE);
								}

								changed = Boolean.TRUE;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// A cancelled pass or one without changes leaves the list as is.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
