/*
 * Runs a playlist screen for streamed audio. It builds or loads a Playlist, shows it through
 * AudioListAdapter, and drives AudioService with play, pause and stop intents while bound to it.
 * Loading, saving and expanding the playlist run in Radio75511_PlaylistManager, which answers with
 * local broadcasts to PlaylistManagerReceiver. Playback state comes back through
 * AudioServiceReceiver broadcasts and through progressUpdater polling. onStart binds the service
 * and registers the receivers, and onStop undoes both after saving the playlist. Track-info,
 * share, cache and set-as-sound requests come from the per-track context menu, and their in-flight
 * state is kept in fields and in the saved Bundle so it survives recreation.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Radio player activity.
 */
public class Radio75511 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {
    /**
     * Returned by getActivityTypeForAnalytics and, lowercased with an "_event" suffix, by
     * getEventName, which therefore yields "radio_event".
     */
    private static final String EVENT_CATEGORY_PREFIX = "Radio";

    /**
     * Context-menu group ids. onCreateTrackContextMenu adds each entry with one of these as the
     * group and the track position as the item id, and onContextItemSelected switches on the group
     * to pick the action.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Further groups matched by the same switch in onContextItemSelected. They start at 11, so
     * they stay distinct from the menu groups above, which run from 1 to 6.
     */
    private static final int CONTEXT_MENU_CACHE_STREAM_STATION = 11;
    private static final int CONTEXT_MENU_CACHE_ADD = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_DELETE = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    // Permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Each value doubles as the pendingSoundType marker and as the runtime-permission request
     * code. That lets onRequestPermissionsResult map a grant straight back to the sound type that
     * was asked for.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * sound request that was parked while the user decided.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Sent to SetRingtoneService in the RINGTONE_TYPE extra. getSoundTypeName maps 1, 2 and 4 to
     * display names and throws for any other value, so only these three may reach it.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Written to AudioService.playerType and to the PLAYER_TYPE extra on the intents this activity
     * sends, so the service treats requests from here as stream playback.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * File name that PlaylistManager loads, saves and expands into. It is also given to the
     * service as part of the reload intent.
     */
    private static final String PLAYLIST_FILENAME = "Radio75511_playlist.json";
    /**
     * Opened on the cache service as soon as its binding connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Managed dialog ids. The progress dialog starts the info fetch in onPrepareDialog and is
     * replaced by TRACK_INFO_DIALOG once data arrives.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    private static boolean defaultEnabled = true;

    /**
     * Static and shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when the binding connects and cleared in onDestroy. It is null until then, which is why
     * almost every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a finished sync never redraws a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the inflated track-info layout. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Track-info values are held in fields rather than in the dialog. That way onSaveInstanceState
     * can store them and onCreate can restore them, so the dialog can be rebuilt after a
     * configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means a fetch is in flight; the fetch listeners
     * return early when it has been cleared, so a cancelled fetch shows nothing.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info came back empty. isNewHtml compares against it so the
     * same failing page is not fetched again, and the value is saved and restored across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list is produced by PlaylistManager rather than built inline from
     * resources. It gates saving in onStop, reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0. It is consumed by whichever of the service connection and
     * refreshTrackList first sees both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    private boolean wasRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu item existed.
     * onCreateOptionsMenu starts it once the item is available.
     */
    private boolean refreshProgressRunning;
    /**
     * Whether the options menu keeps its refresh item; set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up. It is saved so that a recreated activity asks for a fresh
     * playlist load.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioCacheApi audioCacheApi;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Resolved lazily in onCreate and used for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Remember which sound type and track a permission or settings round trip is for, with -1
     * meaning none. Every outcome path resets both, so a stale request cannot fire later.
     */
    private int pendingSoundType = -1;
    private int pendingSoundItem = -1;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast and the error paths, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting colours; applyThemeColor replaces them in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * Bound means the connection has delivered the service. Binding means bindService was called
     * and has not been undone; onStop checks both so a still-pending binding is also unbound.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Each flag gates its context-menu entry in onCreateTrackContextMenu and its handler in
     * onContextItemSelected. Share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility to apply on the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and used to post dialog and toast work from fetch callbacks onto
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is cleared
     * after one use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the bound AudioService. The callback reconciles the service's playlist with this
     * screen's playlist and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder that carries a reference to the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            // Refreshes title, time and buttons at once to make up for broadcasts missed while
            // unbound. Blinking then resumes if this playlist is paused.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // An empty service gets this screen's list with autoplay off, so binding alone
                // does not start playback.
                if (serviceList == null || serviceList.size() == 0) {
                    // Load the playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;

                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java groups this as stopped OR (paused AND different list). Example: if the
                // service is paused on another playlist, canAutoPlay is true; if it is paused on
                // this playlist, it is false, so the user's paused track is not replaced.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
                // An explicit track index takes precedence over autoPlayPending. Both flags are
                // cleared even when canAutoPlay is false, so autoplay is attempted at most once
                // per launch.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service, opens the cache file and requests a load as soon as it connects.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.openFile(CACHE_FILENAME);
            audioCacheService.requestLoad("Radio75511_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The bound flag and the API handle are cleared together when the service goes away.
            audioCacheApi = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {

        @Override
        public void run() {
            // Applies the current blinkVisible value and then flips it, so successive ticks
            // alternate between showing and hiding the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the seek bar and time text, and reposts itself after
     * 1000 ms while the service reports playing. The loop therefore ends by itself once playback
     * stops, and onStop removes any pending post from both views.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String timeText;
                    // A position of -1 means the service has no position, and the text shows
                    // "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost is
                    // scheduled on the time view instead.
                    int progress = audioService.getPosition();
                    String timeText;
                    if (progress != -1) {
                        timeText = TimeFormatter.format(progress);
                    } else {
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75511_activity_title);

        // Swaps the controls stub for radio_controls. Setting the inflated id to NO_ID lets the
        // inflated root keep the id declared in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held and gets this activity as its click
        // listener. onClick then dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is required here; later code dereferences recyclerView and its adapter
        // without further checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the id as not yet resolved.
        if (appNameResId == -1) {
            appNameResId = NameUtils.getNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState, reading each value under the same key
        // it was written with. A present "GettingTrackInfo" item means an info fetch was in
        // progress when the activity was torn down.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.pendingTrackItem = trackItem;
            gettingTrackInfo = trackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the last title keeps the status line from going blank after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras: an optional track to autoplay, and whether the launch came from the
        // playback notification.
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the home screen gives true, while recreation after rotation
        // or a launch from the notification gives false, so playback is not restarted in those
        // cases.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Decides how the list is obtained, but only when the manager is idle. If it is already
        // loading or expanding, its broadcast will deliver the list instead.
        if (!Radio75511_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays together.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75511_track_types, R.array.Radio75511_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks the manager for the saved file with a one-day maximum age. It asks with 0
                // when the info dialog was open or loading before recreation.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // This name and these settings match the ones in expandPlaylist, so the static list
                // and an expanded list are built the same way.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio75511/radio_playlist_0";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Radio75511_track_files,
                        R.array.Radio75511_track_titles, R.array.Radio75511_track_descriptions,
                        R.array.Radio75511_track_types);
                expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // Built synchronously, so a fixed playlist is on screen immediately without
                // waiting for any broadcast.
                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            // On recreation the flags already came from the Bundle, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio75511_track_types, R.array.Radio75511_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While an expansion is running, the refresh spinner is shown again.
            // startRefreshProgress defers this if the menu is not built yet.
            if (Radio75511_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation is recorded only when a default display is available; otherwise it stays
            // -1.
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to derive the colour from the toolbar theme rather than use a
        // given value.
        applyThemeColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag stops a second bindService while one is still connecting. onStop unbinds
        // and resets both flags.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The START action carries the stream player type. BIND_AUTO_CREATE creates the
            // service if it is not running, and the result arrives in audioServiceConnection.
            Intent startServiceIntent = new Intent("com.evronor.hiphop.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so every start registers each one exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.hiphop.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.hiphop.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.hiphop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's load, save, expand and error results under this
        // screen's action prefix.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Syncs the controls from the service when it is already connected.
        updatePlaybackUi();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY_PREFIX;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu. An id of -1 belongs
        // to another menu and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog when that dialog is prepared.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // From Android M on, the app may need the user to allow system-settings
                    // writes. Without it, the request is parked in the pending fields and the user
                    // is sent to the settings screen.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    AudioItem selectedItem;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // getNowPlayingText returns "" when the item has neither title nor
                            // uri. The app-name text is used in that case.
                            String nowPlayingText = getNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(
                                        R.string.listening_to, NameUtils.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Queues a download and prepares a PLAY intent for this track and playlist, wrapped in
            // a PendingIntent for the cache service. It is handed over directly when the service
            // is bound, or through a DOWNLOAD intent with AUTOPLAY set otherwise.
            case CONTEXT_MENU_CACHE_STREAM_STATION:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Live streams and items not marked downloadable are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String url = audioItem.uri;
                        String title = audioItem.title;

                        // Fresh request codes keep this PendingIntent and the load PendingIntent
                        // from being matched to, and reusing, earlier PendingIntents that have
                        // equal intents.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        Intent intent = new Intent("com.evronor.hiphop.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", position);
                        intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75511_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.evronor.hiphop.extra.TITLE", title);
                        }

                        // Attaches a service PendingIntent that reloads this screen's playlist
                        // file, carried inside the PLAY intent.
                        Intent loadIntent = Radio75511_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent,
                                0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", url);
                                downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playback, either through the bound service or by starting
            // it with a DOWNLOAD intent.
            case CONTEXT_MENU_CACHE_ADD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent cacheAudioIntent;
                        if (audioCacheService == null) {
                            cacheAudioIntent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheAudioIntent.putExtra("com.evronor.hiphop.extra.FROM_URI",
                                    audioItem.uri);
                            cacheAudioIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                            startService(cacheAudioIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case CONTEXT_MENU_CANCEL_CACHE:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Only acts when the service is on this playlist and the chosen row is its current
            // track; a pause on any other row is ignored.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isSameTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                    isSameTrackSelected = isSameTrackSelected && playlist.isCurrentIndex(position);
                    if (isSameTrackSelected) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Same condition as pause: only the service's current track on this playlist can be
            // stopped from its row.
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isSameTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                    isSameTrackSelected = isSameTrackSelected && playlist.isCurrentIndex(position);
                    if (isSameTrackSelected) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // If the row is the track playing now, playback stops before its cache progress is
            // reset to 0. Otherwise only the reset happens, and only with a bound cache service.
            // The list redraws only when something changed.
            case CONTEXT_MENU_DELETE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);

                        // Stop playback before removing the cached file
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent cacheAudioIntent;
                        if (audioCacheService == null) {
                            cacheAudioIntent = new Intent("com.evronor.hiphop.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheAudioIntent.putExtra("com.evronor.hiphop.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheAudioIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reaches here, including the ones whose preconditions failed.
        return true;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem currentItem = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon when showShareAction is set, and removed
        // from the menu otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only for an expandable playlist. Progress requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.share:
                // Prefers the service's now-playing text wrapped in listening_to, skipping the
                // no_track placeholder, and appends the uri when it is shareable. Otherwise the
                // playlist's current item is used, then the app name. Example: text "Song" with a
                // shareable uri gives listening_to("Song") + " " + uri.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    // Append link to html page if track has one
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            NameUtils.getName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            // Saves the scroll position first, because expansion rebuilds the list and
            // refreshTrackList restores from the saved index.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // These cases leave handled false, so the item is also passed to the superclass
            // afterwards.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat changes are applied only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        // Unhandled ids fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio75511_activity_title);
        return title;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means no row; it is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are persisted on every pause.
        saveListState();
        wasRetained = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the REQUEST_* value that setSoundWithPermission passed. On a grant, the
        // stored track is set as the matching sound type.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundItem, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundItem, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case REQUEST_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSoundItem, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every outcome, including denial and foreign request codes.
        pendingSoundItem = pendingSoundType = -1;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only an expandable playlist, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio75511_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops blinking, leaves the time visible, and removes progressUpdater from both views
        // because it may be posted on either one.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind must be unbound too; both flags are reset so the next onStart binds
        // again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title view makes updatePlaybackUi rewrite the title on the next
        // start; the seek bar is looked up again when needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }
        int buttonId = button.getId();

        // Hands this playlist to the service and plays its current index, or 0 when there is no
        // playlist.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // While the service plays this playlist it moves to the previous track itself.
            // Otherwise only the local selection moves and the list redraws.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            // Same split as previous: the service advances during playback, or the local selection
            // advances as a manual step.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or null mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK or cancel keeps the dialog from
                                        // coming back after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running task and clears
                        // pendingTrackItem, so a callback that still arrives returns early and
                        // shows nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Runs each time the info dialog is shown. The title falls back to
                // track_has_no_title. Each other section's heading, divider and text appear only
                // when that value is non-empty, and are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album uses the same show-or-hide rule as artist.
                    View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // This section holds the stream status and listener lines built in
                    // showTrackInfo; it is empty for non-live tracks.
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; scrolling before
                                // that would be lost. It restores the offset saved across
                                // recreation, or 0 for a new dialog.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Entry point of the info fetch. The progress dialog is being prepared, and the
                // item chosen in the context menu, or the one restored from the Bundle, is read
                // here.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem == null) {
                    // The removal and error toast are posted so they run after this preparation
                    // returns, instead of while the dialog is still being set up.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                showingTrackInfo = false;
                                if (toast != null) {
                                    toast.cancel();
                                    toast = null;
                                }
                                toast = Toast.makeText(Radio75511.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                    return;
                }

                // Live streams get their info from the stream page, unless that URL last came back
                // empty. In that case the dialog opens at once with empty info.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        // Create a new track info task and execute it
                        pendingTrackItem = trackItem;
                        HtmlFetchTask.Listener reader = new HtmlFetchTask.Listener() {

                            @Override
                            public void onStreamInfo(ListenerInfo streamInfo) {
                                // A null pendingTrackItem means the user cancelled, so the late
                                // result is dropped.
                                if (pendingTrackItem == null) {
                                    return;
                                }
                                showTrackInfo(trackItem, streamInfo != null ? streamInfo : ListenerInfo.empty());
                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(reader);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] { trackItem.uri });
                    } else {
                        showTrackInfo(trackItem, ListenerInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // Non-live tracks read their tags. The listener clears the in-flight state,
                    // replaces the spinner, and shows the info dialog.
                    TrackInfoTask.Listener metaDataLoader = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(AudioItem audioInfo) {
                            if (pendingTrackItem == null) {
                                return;
                            }

                            pendingTrackItem = null;
                            trackInfoTask = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                            // Defaults come from the playlist item with empty tag fields. Each
                            // non-null metadata field then overrides its default.
                            trackInfoTitle = trackItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            if (audioInfo != null) {
                                if (audioInfo.title != null) {
                                    trackInfoTitle = audioInfo.title;
                                }
                                if (audioInfo.artist != null) {
                                    trackInfoArtist = audioInfo.artist;
                                }
                                if (audioInfo.album != null) {
                                    trackInfoAlbum = audioInfo.album;
                                }
                                if (audioInfo.year != null) {
                                    trackInfoYear = audioInfo.year;
                                }
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metaDataLoader);
                        trackInfoTask = assetTask;
                        try {
                            String trackPath = trackItem.uri;
                            // Example: folder "music" and uri "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves the uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + trackPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        showingTrackInfo = false;
                                        if (toast != null) {
                                            toast.cancel();
                                            toast = null;
                                        }
                                        toast = Toast.makeText(Radio75511.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(metaDataLoader);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { trackItem.uri });
                    }
                }
                break;
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback state for
     * each track. It returns whether any entry changed, and onPostExecute redraws the list only in
     * that case and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... arg0) {
            boolean hasChanges = false;
            if (playlist != null && audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in for the current
                    // track, so currentTrackSelected is expected to stay false.
                    AudioItem currentTrackItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = playlist.size();
                    // Checking isCancelled on every iteration lets onStop end a long sync early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String trackUri = trackItem.uri;
                        boolean currentTrackSelected = trackItem.isSameAs(currentTrackItem);

                        if (audioCacheService.hasEntry(trackUri)) {
                            CacheItem item = audioCacheService.getCacheItem(trackUri);
                            // A finished entry whose file is gone, or whose cache is turned off,
                            // is marked unfinished.
                            if (item.finished) {
                                // Verify that the cached file still exists
                                if (!(useCache && isCacheFilePresent(item.fileName))) {
                                    audioCacheService.setFinished(trackUri, false);
                                    hasChanges = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && isCacheFilePresent(item.fileName)) {
                                    audioCacheService.setFinished(trackUri, true);
                                } else {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                hasChanges = true;
                            }
                            CacheItem.CacheState cacheState = item.state;
                            // Queued downloadable non-live entries are requested when auto
                            // download is on. Entries marked playing or streaming that are not the
                            // service's current track are set to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    audioCacheService.requestDownload(trackItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentPlaylist || !currentTrackSelected)) {
                                audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other state skips the change
                        // flag.
                        if (isPlayingCurrentPlaylist && currentTrackSelected) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(trackUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(trackUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(trackUri,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            hasChanges = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run, and entries that need no change
                    // are skipped.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String trackUri = trackItem.uri;

                        if (audioCacheService.hasEntry(trackUri)) {
                            CacheItem item = audioCacheService.getCacheItem(trackUri);
                            if (item.finished) {
                                // Verify that the cached file still exists
                                if (useCache && isCacheFilePresent(item.fileName)) {
                                    continue;
                                }
                                audioCacheService.setFinished(trackUri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useCache && isCacheFilePresent(item.fileName)) {
                                    audioCacheService.setFinished(trackUri, true);
                                } else {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            hasChanges = true;
                        }
                    }
                }
            }
            return hasChanges;
        }

        @Override
        protected void onPostExecute(Boolean hasChanges) {
            if (!isCancelled() && hasChanges) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private static String getEventName() {
        String eventName = EVENT_CATEGORY_PREFIX.toLowerCase() + "_event";
        return eventName;
    }

    private void startRefreshProgress() {
        // Expands the refresh action view when the item exists; otherwise it records the request.
        // Example: with no menu yet the flag becomes true, and onCreateOptionsMenu later expands
        // the item.
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        refreshProgressRunning = pending;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        // Reads the saved mode name, falling back to the playlist's mode, then the service's, then
        // SEQUENTIAL. valueOf requires the stored text to be an exact enum name, which
        // setShuffleMode writes.
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressRunning = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evronor.hiphop.Radio75511.PlaylistManager.action.SAVE",
                null, this, Radio75511_PlaylistManager.class);
        // The playlist travels through setCurrentPlaylist rather than in the intent. The SAVE
        // request carries only the file name.
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio75511_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver;
        // the max age is passed on unchanged.
        Intent intent = new Intent(
                "com.evronor.hiphop.Radio75511.PlaylistManager.action.LOAD",
                null, this, Radio75511_PlaylistManager.class);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context listener;
        // later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio75511));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Same autoplay rule as the service connection. It acts only when the service is stopped,
        // or paused on another list, and clears the request either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Returning here leaves autoPlayPending set for the service connection to use.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListScroll() {
        // Reads the "listIndex" value that saveListState stored in this activity's own
        // preferences, defaulting to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void updatePlaybackUi() {
        // Initialize text display with current track details, to make up
        // for missed broadcast events

        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only while the view is unresolved. onStop and playTrack
                // null it, so this runs once after each of them.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                String timeText;
                if (progress != -1) {
                    timeText = TimeFormatter.format(progress);
                } else {
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseVisibility(isPlaying);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Show pause button and hide play button while playing
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.evronor.hiphop.Radio75511.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75511_PlaylistManager.class);

        // Builds an empty template with the same name and settings as the inline list in onCreate
        // and passes the resource array ids. The manager expands it, saves it, and replies with
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio75511/radio_playlist_0";
        expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist templatePlaylist = expander.build();
        Radio75511_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75511_track_files);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75511_track_titles);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75511_track_descriptions);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75511_track_types);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a fetch is in flight, because onCreate treats the key's presence as
        // "fetch in progress".
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is up; otherwise the last value
        // stays in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only an explicit PHONE_TYPE_NONE blocks
        // ringtone use.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getAudioPreferences() {
        // One preference file for playback settings, holding the PLAYLIST_MODE and REPEAT_MODE
        // keys written by the mode setters.
        SharedPreferences preferences = getSharedPreferences(
                "com.evronor.hiphop.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 comes back when no row is completely visible; 0 is stored instead so
            // restoreListScroll gets a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setSoundWithPermission(int type, int position) {
        // The pending fields are set first because the permission callback and the rationale
        // dialog only know the request code.
        pendingSoundType = type;
        pendingSoundItem = position;

        // Without storage permission the request is deferred, with a rationale dialog first when
        // the system asks for one, and it finishes in onRequestPermissionsResult. With permission
        // the sound is set immediately.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(
                                                Radio75511.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                    default:
                                        // The negative button falls through to the default branch
                                        // and drops the pending request.
                                        pendingSoundItem = pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingSoundItem = pendingSoundType = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {

            // Permission has already been granted
            switch (type) {
                // Maps the request code to the matching sound type.
                case REQUEST_RINGTONE:
                    setTrackAsSound(position, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(position, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case REQUEST_ALARM_SOUND:
                    setTrackAsSound(position, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            pendingSoundItem = pendingSoundType = -1;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed. An EXPANDED status triggers a fresh expansion,
        // a SAVED status reloads the file with a one-day maximum age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio75511_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load playlist from cache
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    private void applyThemeColor(int color) {
        // -1 derives the colour from the toolbar theme's text colour and keeps the previous colour
        // if the attribute is missing; any other value is used directly.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }

        // The tint starts from the theme colour and is adjusted by the toolbar theme when one
        // resolves.
        toolbarTint = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        // The play, pause and stop icons and both text views are recoloured, and any view not
        // present is skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int mutedDarkColor) {
        // A muted colour of -1 means none, so the control bar keeps its background; the dark
        // colour is still applied.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(mutedDarkColor);
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached; onStop keeps this view, unlike the title view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is what onSaveInstanceState stores. It is kept even when the view is missing,
        // so the title survives recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused, so rapid messages replace each other.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Both the screen's list and the service's list get the mode, and the mode name is
            // persisted for getShuffleMode.
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first, then the local list; the mode name is saved under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the pending item cleared, so a late callback finds
        // nothing to show.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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
     * Applies playlist manager results: a loaded or expanded list replaces the current one, a
     * missing file triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced. It is true when the service
                // has no list or the same one, and it can only be true when audioService is
                // non-null.
                boolean wasPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    wasPlayingThisPlaylist = serviceList == null || serviceList.isSamePlaylist(playlist);
                }

                // Each loaded list starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist freshPlaylist = Radio75511_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the list is redrawn and the playlist saved
                    // back through the manager.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylist();
                    // Forces the service to look at the new playlist
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
                return;
            } else if ("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be used, so one is built from resources.
                expandPlaylist();
                return;
            } else if ("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    wasPlayingThisPlaylist = serviceList == null || serviceList.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same handling as a load, except the manager already saved the list and the
                // spinner is stopped afterwards.
                Playlist freshPlaylist = Radio75511_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // Forces the service to look at the new playlist
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                // Stopped even when no playlist came back.
                stopRefreshProgress();
                return;
            } else if ("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            } else if ("com.evronor.hiphop.Radio75511.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track position when both lists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list the new list is simply handed over. Otherwise, when the service
        // list does not match the screen's list but is the same playlist, the service's current
        // track is carried over; a different playlist returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item still equals the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. Example: index 3 points at another track, the
                    // item is found at 5, and the new index becomes 5.
                    int position = serviceList.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state so the new list's state is correct when the
                // list is redrawn.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    private boolean isCacheFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty name, then checks that the resolved cache
        // path exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void showWriteSettingsDialog(final int type, final int position) {
        // The request is parked here and resumed in onActivityResult after the settings screen
        // returns.
        pendingSoundType = type;
        pendingSoundItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data URI opens this app's own entry in the
                                // write-settings screen.
                                intent.setData(Uri
                                        .parse("package:com.evronor.hiphop"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingSoundItem = pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingSoundItem = pendingSoundType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M no runtime grant exists, so writing is assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // On return the grant is checked again. If it is now allowed, the parked request
                // re-enters setSoundWithPermission, which still checks storage permission.
                if (canWriteSettings()) {
                    // Permission was granted. Try to set sound
                    if (pendingSoundType != -1 && pendingSoundItem != -1) {
                        setSoundWithPermission(pendingSoundType, pendingSoundItem);
                    }
                } else {
                    // Permission was not granted, drop the pending sound
                    pendingSoundItem = pendingSoundType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the given track as ringtone, notification or alarm sound.
     * 
     * @param position the track index
     * @param ringtoneType the sound type
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and telephony for ringtones. The first failure shows a toast and stops.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type go to SetRingtoneService, whose
                    // result is broadcast back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a user friendly name for error messages.
     * 
     * @param ringtoneType one of the available ringtone types
     * @return the name of the provided ringtone type
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RINGTONE_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    /**
     * Shows a confirmation dialog.
     * 
     * @param message message to be shown
     * @param listener that listens for the OK and cancel click events.
     * @param cancelListener called when the dialog is cancelled
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the playlist before the service gets it, so the service starts
            // from that track.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; with no adapter or no item, nothing is sent.
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;
            // When not bound, the same PLAY intent is used to bind, and the connection callback
            // refreshes the UI; otherwise the UI is refreshed at once.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns now playing message for user initiated sharing
     * @param currentAudioItem the track to describe
     * @return the share text
     */
    private String getNowPlayingText(AudioItem currentAudioItem) {
        String nowPlayingText = "";
        if (currentAudioItem != null) {
            if (currentAudioItem.title != null
                    && currentAudioItem.title.length() > 0) {
                nowPlayingText = currentAudioItem.title;

                String artist = currentAudioItem.artist;
                String album = currentAudioItem.album;
                String year = currentAudioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details go in parentheses, joined by ", ", in artist, album, year order.
                // Example: artist "A" and year "1999" with no album give " (A, 1999)", and year
                // alone gives " (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", ";
                            nowPlayingText += album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    } else {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Append link to html page if track has one
                if (currentAudioItem.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentAudioItem.uri;
                }
            } else if (currentAudioItem.uri != null && currentAudioItem.uri.length() > 0) {
                nowPlayingText = currentAudioItem.uri;
            }
        }
        // A non-empty result is wrapped in listening_to. Example: title "Song", artist "A" and year
        // "1999" give "Song (A, 1999)" inside that text. Without a title, only the uri is used.
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;

        return nowPlayingText;
    }

    /**
     * Fills the track info fields from the given item and stream information
     * and shows the track info dialog.
     */
    void showTrackInfo(AudioItem trackItem, ListenerInfo streamInfo) {
        // The in-flight state is cleared on the calling thread; the dialog changes are posted to
        // the UI thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            final AudioItem item = trackItem;
            final ListenerInfo info = streamInfo;
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String shoutcastText = "";
                    // Only non-empty stream info adds the song on air, two line separators below
                    // the title, and the listener lines. The status shows online for any non-zero
                    // status.
                    if (info != null && info != ListenerInfo.empty()) {
                        // Info is compared to ListenerInfo.empty() by reference. Example: title
                        // "Radio" and song "Tune" give "Radio", two line separators, then "Tune";
                        // an empty song title leaves just "Radio".
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle()
                                .length() > 0 ? item.title + lineSeparator + lineSeparator
                                + info.getSongTitle()
                                : item.title;
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastText += lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners));
                        shoutcastText += lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners));
                        shoutcastText += lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners));
                        shoutcastText += lineSeparator
                                + getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // An empty result records the URL, so isNewHtml skips refetching it next time.
                    if (info == null || info == ListenerInfo.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Returns true if given html is new, i.e. it differs from one that had
     * failed previously
     * 
     * @param urlString the page address
     * @return A boolean
     */
    private boolean isNewHtml(String urlString) {
        // A null URL is never new, and only the last failed URL is remembered.
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, so another screen's
            // playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evronor.hiphop.extra.STATE");
                intent.getIntExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button, stops blinking and resets progress
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps to the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, stops blinking, and clears the
                        // title unless the no_track placeholder is showing.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is applied to the bar when present, and the time text is
                // always updated.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeText = TimeFormatter.format(progress);
                    setCurrentTimeText(timeText);
                } else {
                    int progress = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(progress);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real title is blanked unless the
                // placeholder is showing, matching the Stopped branch above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // Keep the title cleared while playback is stopped
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.evronor.hiphop.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
