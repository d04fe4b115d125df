/*
 * Shows a radio playlist in a RecyclerView and drives a bound audio service by handing it the
 * playlist and sending it play, pause, stop, previous and next intents. Creation restores dialog
 * and status state and decides on auto-play. It then either builds the playlist from resource
 * arrays or asks the playlist manager service to load or expand it, and the manager's answers
 * arrive through a local broadcast receiver. onStart binds the service and registers three
 * receivers; onStop saves, cancels background work and undoes both. Context menu items carry the
 * track index as id and the action as group, leading to ringtones, sharing, track info and cache
 * requests.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the control-button click listener and both adapter callbacks, which is why
 * refreshPlaylistView passes this activity to the adapter three times. Row taps play a track, and
 * long presses build the per-track context menu.
 */
public class Radio75520 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextListener {
//--------------------------------------------------------------------------------------------------
// Constants
//--------------------------------------------------------------------------------------------------
    private static final String LIST_INDEX = "listIndex";
    /**
     * These keys and the list index key above go into the activity's own getPreferences file in
     * savePlaylistState. Within this class only the list index is read back, by
     * restoreScrollPosition.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. Its value lies outside 1 to 3, so it is never confused with
     * a ringtone permission request.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    /**
     * Each of these three codes does three jobs: it is the context menu group id, the ringtone
     * type token carried through setMediaWithPermission, and the runtime permission request code.
     * onRequestPermissionsResult switches on them, and setMediaWithPermission maps them to the
     * RingtoneManager type constants.
     */
    private static final int RINGTONE_CODE = 1;
    private static final int NOTIFICATION_CODE = 2;
    private static final int ALARM_CODE = 3;

    // Context menu groups
    private static final int SHARE_GROUP = 4;
    /**
     * Group ids for the track info and share entries. onContextItemSelected dispatches purely on
     * group id, so these must stay distinct from the ringtone codes and from the numbered groups
     * 11 to 19 handled there.
     */
    private static final int TRACK_INFO_GROUP = 6;

    /**
     * Returned as the analytics activity type, and lower-cased by getEventType, which yields
     * "radio_event".
     */
    private static final String ACTIVITY_TYPE = "Radio";

    /**
     * Keys in the shared preferences file returned by getPrefs. Values are enum constant names
     * written with name() and read back with valueOf, so a stored name that no longer matches a
     * ShuffleMode constant would make getPlaylistMode throw.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. The getting-track-info key
     * holds the parcelable trackInfoItem, and its presence is what tells onCreate a fetch was in
     * progress.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written to the status line to blank it after playback stops, instead of showing the no-track
     * string.
     */
    private static final String EMPTY_TITLE = "";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
     * the progress dialog is what starts a metadata fetch, and the stream info dialog shows the
     * result.
     */
    private static final int DIALOG_STREAM_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

//--------------------------------------------------------------------------------------------------
// Static data
//--------------------------------------------------------------------------------------------------
    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable queries
     * it with a style name.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

    //--------------------------------------------------------------------------------------------------
    // Instance data
    //--------------------------------------------------------------------------------------------------
    // UI
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and restoreScrollPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The refresh item exists only after onCreateOptionsMenu runs, so showRefreshItem sets
     * progressPending when called earlier and onCreateOptionsMenu starts the progress view later.
     * needRefreshAction decides whether the refresh item stays in the menu at all. Both flags
     * survive recreation through the bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    // Data
    private String statusText;
    /**
     * Can be replaced by the service's own Playlist object in onServiceConnected, or by the
     * manager's in PlaylistManagerReceiver. Whenever the reference changes the adapter must
     * receive it too, or the rows would show the old list.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist the manager can expand. It enables
     * loading, saving and expanding through the manager and keeps the refresh menu item.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set on a fresh start that did not come from a notification. Whichever of onServiceConnected
     * or refreshPlaylistView first sees both a playlist and a service consumes and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    // Popup text
    private Toast statusToast = null;
    /**
     * Resolved lazily in onCreate, with -1 meaning not yet resolved. Share text falls back to the
     * app name looked up with this id when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * Starting colors that applyThemeColor replaces in onCreate and again when the toolbar swatch
     * arrives.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    // Service
    private AudioService audioService;
    /**
     * audioServiceBound becomes true only in onServiceConnected. bindRequested, below, is set as
     * soon as bindService is called, so onStart does not bind a second time before the connection
     * arrives.
     */
    private boolean audioServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Filled only by audioCacheConnection. The context menu actions check for null and, where they
     * have one, fall back to sending intents to the cache service class instead of calling it.
     */
    private boolean audioCacheBound;
    private AudioCacheApi audioCacheApi;
    /**
     * Cancelled and dropped in onStop, so cache reconciliation does not keep running once the
     * screen is no longer visible.
     */
    private CacheSyncTask cacheTask;
    // Ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A value of -1 in either field means no request is pending. The pair carries a ringtone
     * request across the explanation dialog, the system settings screen and the permission result
     * callback. Every exit path, whether granted, refused or cancelled, resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when bindService is called, so onStart does not bind again while a bind is outstanding.
     * onStop unbinds when either this flag or audioServiceBound is set, so a bind that never
     * connected is still released.
     */
    private boolean bindRequested = false;
    // Options
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuVisible = true;
    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    // Other
    private boolean blinkVisible = false;
    // Track info
    AudioItem trackInfoItem;
    /**
     * The running fetch task is kept so cancelling the progress dialog or destroying the activity
     * can stop it. trackInfoItem above is the item being described, and the strings below are the
     * last fetched details that onPrepareDialog renders. All of them except the task are saved in
     * onSaveInstanceState, so a rotation keeps the dialog content.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    /**
     * Holds the URL of the last live stream whose station fetch returned null. isNewHtml compares
     * against it, so that stream skips a new fetch and shows only its item data. Declared volatile
     * so a write made in a fetch callback is visible to other threads.
     */
    volatile String lastFailedHtml;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    // Toolbar
    private int toolbarColor;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper. Dialog work is posted through it to run on a later pass of the loop.
     */
    private final Handler uiHandler = new Handler();
    // Internal
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It takes priority over
     * autoPlayPending and is cleared after one attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;

//--------------------------------------------------------------------------------------------------
// Blinking current time view
//--------------------------------------------------------------------------------------------------
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {

        @Override
        public void run() {
            // Each run shows or hides the time view according to blinkVisible and then flips the
            // flag, so successive runs alternate between visible and hidden. The state handlers
            // start the blinker on Paused and stop it, restoring visibility, on the other states.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

//--------------------------------------------------------------------------------------------------
// Playback position updates
//--------------------------------------------------------------------------------------------------
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Polls the service position, where -1 means there is none and the clock shows 0:00.
            // While the service reports playing, it reposts itself after 1000 ms: on the seek bar
            // if one is attached, otherwise on the time view. Updates therefore stop on their own
            // once playback ends, and onStop removes the runnable from both views.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // keep updating while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                // keep updating while playing
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

//--------------------------------------------------------------------------------------------------
// Player activity service connection
//--------------------------------------------------------------------------------------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The service publishes itself through the binder's reference; the null checks on
            // audioService below allow for that lookup giving null. Marking the service bound
            // comes before updatePlaybackUi, so the buttons and clock reflect the service as soon
            // as the connection exists.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // Set play/pause visibility
            updatePlaybackUi();

            // update blinking based on current service state
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Restarts the blinking time when the screen comes back while this playlist is
                // paused in the service.
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Compare the current playlist with the one the service has
            // and either set the service playlist to ours or get a reference
            // to the service's playlist, whichever is most appropriate
            if (playlist != null && audioService != null) {
                // check playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three outcomes. A service with no playlist, or an empty one, is given
                // ours. A service already holding the same playlist has its object adopted here,
                // so both sides share one current index and player state. A service holding a
                // different playlist is left playing it untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist
                    // so give it our own playlist
                    audioService.setPlaylist(Radio75520.this.playlist);
                    // Every hand-over in this class sets playerType to 3 together with
                    // setPlaylist, and here service auto-play is also switched off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (Radio75520.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // Service has our playlist
                    // so use the service's object
                    Radio75520.this.playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // reset playlist in adapter
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }
                // Auto-play is allowed only when the service is stopped, or paused on some other
                // playlist. Example: the service is paused on this station's list, so canAutoPlay
                // is false and the user's paused track is not replaced. If it is paused on another
                // list, the value is true.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused()
                        && !Radio75520.this.playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the start intent wins over the generic first-track
                // request. Both flags are cleared even when auto-play is refused, so the request
                // is not retried later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference itself is cleared in
            // onDestroy.
            audioServiceBound = false;
        }

    };

//--------------------------------------------------------------------------------------------------
// Cache activity service connection
//--------------------------------------------------------------------------------------------------
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // Once connected, the cache service opens its shared data file and is asked to load
            // this screen's own cache file. Both names are fixed strings.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio75520_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The bound flag and the API reference are cleared, while audioCacheService keeps its
            // last value.
            audioCacheApi = null;
        }

    };

//--------------------------------------------------------------------------------------------------
// Player activity lifecycle
//--------------------------------------------------------------------------------------------------
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order in onCreate: the controls and the list are set up, saved state is restored,
        // auto-play is decided, and then the playlist is built or requested. The service is not
        // bound until onStart, so any auto-play decided here is carried out later, in
        // onServiceConnected or refreshPlaylistView.
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers all three receivers with it and onStop
        // unregisters them.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75520_activity_title);

        // Inflate the player controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub receives the radio control layout. With View.NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize the control buttons
        if (playButton == null) {
            playButton =  (ImageButton) findViewById(R.id.play);
        }
        // Each button sends its clicks to onClick, which dispatches on view id. A layout without a
        // given button leaves that field null, and the null checks skip it.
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

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list reuses one LinearLayoutManager, which savePlaylistState and
        // restoreScrollPosition query for the first visible row.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appNameResId == -1) {
            appNameResId = NameUtils.getNameResId(this);
        }

        // Restore instance state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {

            // Check if the track info dialog is being shown
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            // Get last track HTML
            lastFailedHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // Get track for when getting track info
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A non-null item means a track info fetch was in flight when the activity was
            // destroyed. That changes the maximum age passed to loadPlaylist below.
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            // Track info
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // Defaults to 0 when the dialog was not showing at save time, because the scroll value
            // is written only then.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Get status text
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the last status line back on screen before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            // Get state of refresh progress indicator
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            // retrieve saved instance values
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            // These restored values can be overwritten below when the playlist manager is idle and
            // expandability is computed again.
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Check start intent
        Intent intent = getIntent();
        // check intent contents
        if (intent != null) {
            // get track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Auto-play is pending only on a fresh start that was not launched from a
            // notification. Example: a notification tap with no saved state gives false, a
            // launcher start gives true, and any recreation gives false. AutoPlayTrack is read on
            // every creation because getIntent returns the same start intent each time.
            autoPlayPending = (savedInstanceState == null
                    && intent.getBooleanExtra("fromNotification", false) == false);
        }
        else {
            // auto-play the first song if tracks would be first loaded
            autoPlayPending = (savedInstanceState == null);
        }

        // Set up the playlist if necessary
        if (!Radio75520_PlaylistManager.isLoadingOrExpanding(this)) {
            // see if this list can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio75520_track_types,
                    R.array.Radio75520_track_files);

            // While the manager is idle, an expandable playlist is loaded from its saved JSON with
            // a maximum age of 86400000 ms (one day), or 0 when a track info dialog was showing or
            // being fetched. A fixed playlist is instead built here synchronously. When the
            // manager is busy, its broadcast delivers the playlist later.
            if (playlistExpandable) {
                // force an expand
                needRefreshAction = true;

                // do a load if necessary
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);

            }
            else {
                // not expandable so just create playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Name, source, modes and owner match the builder in expandPlaylist. Keep both
                // in step so either path yields the same playlist identity.
                builder.name = "Radio75520/radio_playlist_8";
                // withResources attaches the files, titles, descriptions and track types arrays.
                // Shuffle comes from the stored preference, while repeat always starts OFF, as it
                // also does for playlists adopted from the manager.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio75520_track_files,
                        R.array.Radio75520_track_titles,
                        R.array.Radio75520_track_descriptions,
                        R.array.Radio75520_track_types);
                resourceBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                // Built synchronously, so refreshPlaylistView can create the adapter at once.
                // audioService is still null on a new instance, so any auto-play waits for
                // onServiceConnected.
                playlist = resourceBuilder.build();

                // Recreate the playlist view
                refreshPlaylistView();
            }
        }
        else {
            // restore states from saved instance
            if (savedInstanceState == null) {
                // set expandable status
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio75520_track_types,
                        R.array.Radio75520_track_files);
                // Only on a fresh start; after recreation the restored flags are kept, since the
                // manager is already busy for this screen.
                needRefreshAction = playlistExpandable;
            }

            // show the progress while the playlist manager is expanding
            if (Radio75520_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so this only sets progressPending, and
                // onCreateOptionsMenu shows the progress view later.
                showRefreshItem();
            }
        }

        // Set the volume controls to control the same stream as the audio player
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Recorded once per creation; a missing display leaves the field at -1.
        WindowManager winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Get and set default colors
        applyThemeColor(-1);

    }

//--------------------------------------------------------------------------------------------------
// Set / Unset items
//--------------------------------------------------------------------------------------------------
    private void setMediaWithPermission(int ringtoneType, int trackIndex) {
        // save pending data
        pendingRingtoneType = ringtoneType;
        // The pending values are stored first because the permission result can arrive in
        // onRequestPermissionsResult after this method returns. If storage permission is already
        // granted, the ringtone is set at once and the pending values are cleared. Otherwise
        // permission is requested, after an explanation dialog when the system asks for one.
        pendingTrackIndex = trackIndex;

        // check permission
        int permission = android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // request permission if necessary
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Uses the stored type, read when the button is tapped, as the
                                    // request code, so onRequestPermissionsResult sees 1, 2 or 3.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Get permission
                                        ActivityCompat.requestPermissions(Radio75520.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // Refusing the explanation abandons the request and clears
                                    // both pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            }
            else {
                // The ringtone type doubles as the request code, which is how
                // onRequestPermissionsResult knows which RingtoneManager type to set.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else {
            // Maps the menu codes to RingtoneManager types. Any other value sets nothing but still
            // clears the pending values below.
            switch (ringtoneType) {
                case RINGTONE_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset pending data
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that switches on which button was pressed. The cancel
     * listener covers dismissal by back press or an outside touch, and callers use it to clear
     * their pending state.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

//--------------------------------------------------------------------------------------------------
// Built-in play, pause etc. buttons
//--------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Every branch that needs the service does nothing until it is bound. Previous and next
        // still move the local cursor without it.
        if (v == null) return;

        int id = v.getId();
        // Play first hands this playlist to the service so it plays this list. It then sends the
        // play action with the playlist's current index as given, or 0 when there is no playlist.
        // The service is started, not just bound, so the command reaches it through its start
        // path.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX",
                        (playlist != null? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
                startService(intent);

                // analytics
                getEventType();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop build intents from the service's own action strings, addressed to its
            // class.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                // call the service to perform the pause
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                // call the service to perform the stop
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // If this playlist is currently loaded
            if (isPlayingCurrentPlaylist()) {
                // call the service to perform the previous
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                // When the service holds this playlist, previous and next go through it so the
                // playing track changes. Otherwise only this playlist's cursor moves, and the rows
                // are redrawn to show the new current track.
                startService(intent);
            }
            else if (playlist != null) {
                // move to previous track in our playlist only
                playlist.previous();

                // notify adapter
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
            if (isPlayingCurrentPlaylist()) {
                // call the service to start the next
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // move to next track in our playlist only
                playlist.next(Playlist.AdvanceMode.MANUAL);

                // notify adapter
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
            // Get and toggle the playlist mode
            Playlist.ShuffleMode mode = getPlaylistMode();
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode becomes
            // SEQUENTIAL, with a toast naming the new state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Update the playlist mode
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            }
            else {
                // Update the playlist mode
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));

            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // get and toggle the repeat value
            switch (mode) {
                case OFF:
                    // Update the repeat mode
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));

                    break;
                case ONE_TRACK:
                    // Update the repeat mode
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

                    break;
                case ALL_TRACKS:
                    // Update the repeat mode
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

//--------------------------------------------------------------------------------------------------
// Context menu listeners
//--------------------------------------------------------------------------------------------------
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // check track
        AudioItem item = null;
        // An invalid position returns before anything is added, leaving the menu empty. Each item
        // added uses the track position as its id and the action as its group, and
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        else {
            return;
        }

        // create context menu for track
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            // Reached only when a valid index yields a null item; that track then gets no info
            // entry.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since isPhoneAvailable is false for a device
        // that reports no phone type.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(RINGTONE_CODE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_CODE, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // get command
        int id = item.getItemId();

        // Items without an id are handled by the parent
        if (id == -1) {
            // An item whose id is -1 carries no track index, so it goes to the parent unchanged.
            return super.onContextItemSelected(item);
        }

        // Get menu type id
        int groupId = item.getGroupId();

        // The group id selects the action, and the item id is the track index set when the menu
        // was built.
        switch (groupId) {
            case RINGTONE_CODE:
                if (ringtoneEnabled) {
                    // There are two permission stages. Write-settings access is checked first and,
                    // if missing, requested through the system screen. Its return in
                    // onActivityResult continues into the storage permission step in
                    // setMediaWithPermission.
                    if (canWriteSettings()) {
                        setMediaWithPermission(RINGTONE_CODE, id);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_CODE, id);
                    }
                }
                break;
            case NOTIFICATION_CODE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(NOTIFICATION_CODE, id);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_CODE, id);
                    }
                }
                break;
            case ALARM_CODE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(ALARM_CODE, id);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_CODE, id);
                    }
                }
                break;
            case TRACK_INFO_GROUP: {
                // get track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        // Save playing item for checking /updating track info
                        trackInfoItem = audioItem;

                        // trackInfoItem must be set before showDialog, because onPrepareDialog reads
                        // it and it is also saved across recreation.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // buildListeningText returns an empty string when the item has neither a title nor a
            // URL. The share text then falls back to the listening message with the app name.
            case SHARE_GROUP: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            String title = buildListeningText(audioItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        NameUtils.getName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads the track through the cache service and has playback start when it is
            // done; live streams and items that cannot be downloaded are ignored. The play intent
            // carries this track index, player type 3, this playlist's id, the manager's action
            // prefix, the title when there is one, and a pending intent that loads the saved
            // playlist JSON.
            case 11: {
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Schedule next request code
                        int rc = IdGenerator.next();

                        // Build play intent
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.evronor.hiphop.audio.action.PLAY",
                                null, this, AudioService.class
                        );
                        playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75520_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evronor.hiphop.extra.TITLE", title);
                        }

                        // Build load intent
                        Intent loadIntent = Radio75520_PlaylistManager.createLoadIntent(
                                this, "Radio75520_playlist.json");
                        // Each PendingIntent takes its own request code from IdGenerator.next().
                        // With flags 0, reusing a code for an intent equal apart from its extras
                        // returns the earlier PendingIntent with its old extras.
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                rc, playIntent, 0);
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent carrying the URI, the auto-play flag and the
                        // same pending intent starts it. A null pending intent shows an error
                        // toast instead.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        playPendingIntent);
                            }
                            else {
                                // Create cache intent
                                Intent cacheIntent = new Intent(
                                        "com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.evronor.hiphop.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                            // analytics
                            getEventType();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download with auto-play off. It is sent as an intent when the cache service is
            // not bound and as a direct request when it is; live streams are ignored.
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // If the download service is not valid, use indirect service
                        // mechanism to start download
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class
                            );
                            cacheIntent.putExtra("com.evronor.hiphop.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            // Just request the download
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens, since this
            // case has no intent to fall back on.
            case 13: {
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen track through the same path as tapping its row.
            case 14:
            case 15:
                playTrack(id);

                // analytics
                getEventType();
                getActivityTitleForAnalytics();
                break;
            // Pause here, and stop in the next group, act only when the chosen row is the current
            // track of the service's playlist; a long press on any other row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // send pause intent
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // send stop intent
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // Resets a track's progress. Example: on the service's current track, playback stops
            // and the cached progress is set to 0. On any other row only the cached progress is
            // reset, and only when the cache service is bound. The list is redrawn only if one of
            // these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // stop player
                        audioService.stopPlayback();

                        // reset progress on cache item
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        // reset progress on cache item
                        audioCacheService.setProgress(playlist.getUrl(id), 0);
                        changed = true;
                    }

                    // reset view
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes through a DELETE intent when the cache service is not bound, and
            // through a direct call when it is.
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.evronor.hiphop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evronor.hiphop.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                        else  {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Unhandled groups return the parent's answer. Every handled group reports true, even
            // when its guard blocked the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemClick(int trackIndex) {
        // A negative index is ignored, so no play intent is sent.
        if (trackIndex < 0) return;

        // play the track
        playTrack(trackIndex);

        // analytics
        getEventType();
        getActivityTitleForAnalytics();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that a configuration change is retaining state; the parent supplies the
        // returned object.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

//--------------------------------------------------------------------------------------------------
// Result activity handling
//--------------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the permission is checked again rather than
        // read from resultCode. If it was granted, a complete pending request moves on to the
        // storage permission step; otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setMediaWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                // reset pending values
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

//--------------------------------------------------------------------------------------------------
// Permission results
//--------------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone code passed to requestPermissions, and the track comes
        // from pendingTrackIndex. An empty result array, which Android delivers when the request
        // is interrupted, counts as a refusal.
        switch (requestCode) {
            case RINGTONE_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Unrelated request codes go to the parent, but the pending ringtone values are still
            // cleared afterwards.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset pending values
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

//--------------------------------------------------------------------------------------------------
// Activity lifecycle
//--------------------------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart. EXPANDED status triggers a new
        // expand, SAVED reloads the saved JSON with a one-day maximum age, and any other status
        // leaves the playlist as it is.
        super.onRestart();

        // playlist expand / reload
        if (playlistExpandable) {
            AdManager.refresh();

            // get playlist manager status
            PlaylistStatus status = Radio75520_PlaylistManager.readStatus(this);

            // Expand or load
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // check existing playlist
                loadPlaylist(86400000L);    // playlists expire after one day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track info item is written only when non-null, so its absence tells onCreate that no
        // fetch was running.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        // save last track HTML
        outState.putString(LAST_BAD_HTML, lastFailedHtml);

        // record status of track info dialog
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only while the dialog
        // is showing. Otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Track info
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // save states
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // save status text
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Runs on each return to the foreground, paired with onStop, which undoes every
        // registration and the bind made here.
        super.onStart();

        // Set the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioServiceBound) {
            // The START action and player type 3 go in the bind intent. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent(
                        "com.evronor.hiphop.audio.action.START",
                        null, this, AudioService.class
                );
                intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Audio service messages
        if (audioServiceReceiver == null) {
            // Receivers are registered with the local broadcast manager, so only broadcasts sent
            // within this app's process reach them. The null check keeps each receiver from being
            // registered twice.
            IntentFilter audioFilter = new IntentFilter("com.evronor.hiphop.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evronor.hiphop.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evronor.hiphop.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evronor.hiphop.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Ringtone service messages
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Playlist manager messages
        if (playlistManagerReceiver == null) {
            // Listens for the manager's loaded, not-loaded, saved, expanded and error results, all
            // under this screen's own action prefix.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Ensure UI is correct
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        super.onStop();

        // Update the playlist in the manager
        if (playlistExpandable &&
                !Radio75520_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker thread, and doInBackground also checks isCancelled
        // between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop the pause blinker, showing the time again, and the position updates
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // Visibility is restored because the blinker may have stopped on a hidden phase. The
        // updater is removed from both views because it may be queued on either one.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Unbind from the player service
        if (audioServiceBound || bindRequested) {
            // Unbinding when either flag is set also releases a bind that was requested but never
            // connected.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Remove audio service messages receiver
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove setRingtone messages receiver
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Remove playlist manager messages receiver
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up UI
        trackTitleView = null;
        // The cached title view and seek bar are dropped so they are looked up again later. The
        // seek bar is looked up again only when a Stopped state arrives.
        seekBar = null;

        // Also clears progressPending, so a request made before the stop is not replayed by
        // onCreateOptionsMenu.
        hideRefreshItem();    // remove any reference
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled before the activity goes away, and the track item
        // and service references are dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do
    }

    @Override
    public void onPause() {
        // The scroll position and playlist state are saved on every pause, and a pause always
        // comes before a stop or destroy.
        super.onPause();

        // Save the list position and playlist state
        savePlaylistState();

        // Cancel retained configuration
        retainingConfig = false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {
        // -1 means no background color was found, so the control bar keeps its color. The text
        // color goes to applyThemeColor either way, where -1 selects the toolbar theme's color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(color);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

//--------------------------------------------------------------------------------------------------
// Track info dialog
//--------------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only when a result is waiting and onCreateDialog has inflated
        // the view. Each optional section has a heading, a divider and a text view: all three are
        // shown when the value is non-empty and all hidden otherwise. The title always shows,
        // falling back to the no-title string.
        if (id == DIALOG_STREAM_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleView.setText(trackInfoTitle);
                    }
                }
                // Artist (may or may not exist)
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                // Album (may or may not exist)
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                // Year (may or may not exist)
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                // Shoutcast info (may or may not exist)
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                // Description (may or may not exist)
                View trackHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackHeading != null) trackHeading.setVisibility(View.VISIBLE);
                    if (trackLine != null) trackLine.setVisibility(View.VISIBLE);
                    if (trackView != null) {
                        trackView.setText(trackInfoDescription);
                        trackView.setVisibility(View.VISIBLE);

                        // restore the scroll position on the next UI loop
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs on a later pass, after the dialog
                            // has taken the new text, and then reapplies the saved offset.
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
                    if (trackHeading != null) trackHeading.setVisibility(View.GONE);
                    if (trackLine != null) trackLine.setVisibility(View.GONE);
                    if (trackView != null) trackView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // trackInfoItem is assigned the clicked item
            // during onContextItemSelected() to allow saving across calls
            final AudioItem currentItem = trackInfoItem;

            // Preparing the progress dialog starts the fetch. A live stream whose URL last failed
            // skips the network and shows only its item data. Other tracks use the asset task for
            // packaged files and the stream task otherwise, and each path ends in showTrackInfo.
            if (currentItem != null) {
                // For a live stream whose URL equals lastFailedHtml, the dialog opens with no extra
                // station data. Only a changed URL starts an HtmlFetchTask.
                if (currentItem.type.isLiveStream()) {
                    // Live radio streams
                    if (!isNewHtml(currentItem.uri)) {
                        showTrackInfo(currentItem, ListenerInfo.empty());
                    }
                    else {
                        // Request more up to date info using background task
                        trackInfoItem = currentItem;
                        // A null result records this URL as failed, and the dialog still opens
                        // with the item's own title and description.
                        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {

                            @Override
                            public void onStreamInfo(ListenerInfo info) {
                                if (info == null) {
                                    lastFailedHtml = currentItem.uri;
                                }
                                showTrackInfo(currentItem, info);
                            }

                        });
                        metadataTask = task;
                        task.execute(currentItem.uri);
                    }
                }
                else {
                    // All other options
                    trackInfoItem = currentItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(AudioItem info) {
                            showTrackInfo(currentItem, ListenerInfo.empty());
                        }

                    };

                    // Asset paths are prefixed with the playlist folder when one is set. Example:
                    // folder "audio" and uri "intro.mp3" open "audio/intro.mp3", while an empty or
                    // null folder opens the uri as it is. If opening fails, the task is dropped
                    // and the dialog opens on the next loop with item data only.
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            // get asset file descriptor
                            String track = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                track = folder + "/" + track;
                            }
                            task.execute(getAssets().openFd(track));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;

                            // Do on next UI loop
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(currentItem, ListenerInfo.empty());
                                    }

                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(currentItem.uri);
                    }
                }
            }
            else {
                // Nothing to show
                if (uiHandler != null) {
                    // With no item to describe, the progress dialog is removed on the next loop
                    // rather than while it is still being prepared.
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the toolbar with its icon only when shareMenuVisible is set;
        // otherwise it is removed from the inflated menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        // The refresh item stays only when the playlist can be refreshed. A progress request made
        // before the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // initialize the progress item
            if (progressPending) showRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // result stays false for the shuffle items and when the playlist is missing, so those
        // cases also reach the parent's handler.
        boolean result = false;
        switch (id) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            // Stop consumes the menu item even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;
            // This item always shows the no-current-track message and consumes the selection.
            case R.id.goto_current_track:
                // There is no current track to go to
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Refresh saves the scroll position, restarts the expand through the manager and shows
            // the progress view until PLAYLIST_EXPANDED or an expand error arrives.
            case R.id.refresh:
                savePlaylistState();

                // Reload the playlist
                expandPlaylist();

                // analytics
                getEventType();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Share text prefers the service's now-playing text, wrapped in the listening message
            // and followed by a space and the current item's URL when it is shareable. Without a
            // service track it uses the local current item, and as a last resort the app name. The
            // no-track placeholder never counts as a title.
            case R.id.share: {
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    // get current track
                    String currentTitle = audioService.getNowPlayingText();

                    // Handle missing title
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }

                    // get current track info
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // get the title from the current track
                    title = buildListeningText(playlist.getCurrentItem());
                }

                // Handle still missing title
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            NameUtils.getName(this, appNameResId));
                }

                // Send intent for current song
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);

                result = true;
                break;
            }
            default:
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == DIALOG_STREAM_INFO) {
            // Inflate the track info view
            LayoutInflater factory = LayoutInflater.from(this);
            // The info view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            // Create dialog within track info view
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears showingTrackInfo, so a later recreation
                            // does not reopen it; the cancel listener below does the same.
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // An indeterminate progress dialog shown while metadata is fetched. Its cancel
            // listener stops the pending task.
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only acts while a task is pending. It interrupts the task and
                    // clears trackInfoItem so the request is not restored after recreation.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

            });
        }
        else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

//--------------------------------------------------------------------------------------------------
// Show dialog box
//--------------------------------------------------------------------------------------------------
    private void showTrackInfo(final AudioItem item, final ListenerInfo info) {
        // Cleared at once, before the posted work runs, so a state save in between no longer
        // records a fetch in progress.
        metadataTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // parse track info
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ListenerInfo.empty() is compared by reference and treated like null: the
                    // title falls back to the item title and the station section is blanked.
                    if (info != null && info != ListenerInfo.empty()) {
                        String NEWLINE = System.getProperty("line.separator");

                        // Example: item title "Station" and song title "Track" give "Station", two
                        // line separators, then "Track"; an empty song title leaves just
                        // "Station".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + NEWLINE + NEWLINE + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Non-zero status selects the online heading. Both variants list
                        // current/unique, peak and max listeners, and the bitrate.
                        if (info.status != 0) {
                            trackInfoShoutcast = getString(R.string.metadata_status_online)
                                    + NEWLINE
                                    + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                                    + NEWLINE
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                    + NEWLINE
                                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                                    + NEWLINE
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else {
                            trackInfoShoutcast = getString(R.string.metadata_status_offline)
                                    + NEWLINE
                                    + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)
                                    + NEWLINE
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                    + NEWLINE
                                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                                    + NEWLINE
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                        }
                    }
                    else {
                        // Reset track info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so their sections stay
                    // hidden, and the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Always show track info after getting it
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true.
                    showDialog(DIALOG_STREAM_INFO);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Example: with lastFailedHtml null, any non-null URL counts as new. Once URL "u" has failed,
     * "u" is no longer new, but any other URL still is.
     */
    private boolean isNewHtml(String urlString) {
        // True only for a non-null URL that differs from lastFailedHtml.
        return urlString != null && !urlString.equals(lastFailedHtml);
    }

//--------------------------------------------------------------------------------------------------
// Playlist handling
//--------------------------------------------------------------------------------------------------
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to this playlist and to the service's playlist, which may be the
        // same object. It is then stored by name with a synchronous commit, so getPlaylistMode
        // finds it on the next creation.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Display a message indicating the current mode
        if (message != null && message.length() > 0) {
            // Menu selections pass a null message, so only the toggle buttons show a toast.
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes to the service through its setter and to this playlist's field, and is
        // stored by name. Playlists that this class builds or adopts still start with repeat OFF.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Display a message indicating the current mode
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the given playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist simply receives the new one. Otherwise, when the service's
        // list does not match the current playlist, it must be the same playlist as the new one,
        // or the service keeps its own. The new list then takes the service's current track.
        // Example: the service index is -1 while it plays item X, and X sits at 5 in the new list,
        // so index 5 becomes current. The service's player state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points at the item the
                    // service reports as current. Otherwise the item is searched for by object,
                    // then by URL.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

//--------------------------------------------------------------------------------------------------
// Permission methods
//--------------------------------------------------------------------------------------------------
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // save pending data
        pendingRingtoneType = ringtoneType;
        // Opens the system screen where the user grants this package write-settings access; the
        // result returns to onActivityResult under WRITE_SETTINGS_CODE.
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );
                                intent.setData(Uri.parse("package:com.evronor.hiphop"));
                                startActivityForResult(intent, WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // reset pending values
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset pending values
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 this access needs no runtime grant, so the check passes there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

//--------------------------------------------------------------------------------------------------
// Phone utilities
//--------------------------------------------------------------------------------------------------
    private boolean isPhoneAvailable() {
        // Reports true when no telephony manager is returned, and false only for a device that
        // reports PHONE_TYPE_NONE.
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;

        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

//--------------------------------------------------------------------------------------------------
// General utilities
//--------------------------------------------------------------------------------------------------
    private static boolean isExternalStorageMounted() {
        // Checked in setRingtone; any state other than mounted, including read-only, counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventType() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick toggles replace its text rather than queue separate
            // toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private boolean isCacheFilePresent(String filename) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // for the file at the service's cache path.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

//--------------------------------------------------------------------------------------------------
// Status message
//--------------------------------------------------------------------------------------------------
    private void setTrackTitle(String status) {
        // Persist the status
        statusText = status;

        // get cached view reference
        if (trackTitleView == null) {
            // statusText is stored even when the view is missing, so the saved bundle and later
            // lookups keep the latest status.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

//--------------------------------------------------------------------------------------------------
// Time change
//--------------------------------------------------------------------------------------------------
    private void setTimeText(String text) {
        // The time view is looked up once and kept. Every clock update goes through here, so a
        // layout without the view simply skips it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

//--------------------------------------------------------------------------------------------------
// Player controls
//--------------------------------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only while the service is playing this playlist. Example: the
        // service is playing another station's list, so this screen shows play.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is refreshed only when
        // the cached title view was dropped, as playTrack and onStop do. The clock shows the
        // position or 0:00, and position polling starts while playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // start position updates while playing
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist index is set first, even when there is no service. Then, given an adapter item
     * and a service, the service receives the playlist and a play intent for this index. The
     * cached title view is cleared so updatePlaybackUi refreshes the title, and an unbound service
     * is bound with the same intent.
     */
    private void playTrack(int trackNumber) {
        // Sets the current index of the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        // Retrieve the selected audio item
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackNumber);
        }

        if (item != null && audioService != null) {
            // Set service's playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // Clear out any old cached references
            trackTitleView = null;

            // Bind to the service if not yet bound
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

//--------------------------------------------------------------------------------------------------
// Ringtones and notifications
//--------------------------------------------------------------------------------------------------
    private void setRingtone(int trackNumber, int ringtoneType) {
        // check storage
        if (!isExternalStorageMounted()) {
            // Checks run in order: storage mounted, a playlist present, a valid index with an
            // item, not a live stream, and telephony for the ringtone type only. Each failure
            // shows a toast and stops. The chosen item, the playlist folder and the type then go
            // to SetRingtoneService.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        // check playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get track
        AudioItem audioItem;
        if (playlist.isValidIndex(trackNumber)) {
            audioItem = playlist.getItem(trackNumber);
        }
        else  {
            audioItem = null;
        }

        // check item
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (!isPhoneAvailable() &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

//--------------------------------------------------------------------------------------------------
// Ringtone type lookup
//--------------------------------------------------------------------------------------------------
    private String getRingtoneTypeName(int ringtoneType) {
        // Throws for any type other than the three RingtoneManager types; setRingtone is only ever
        // reached with one of them.
        int id = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }

        return getString(id);
    }

//--------------------------------------------------------------------------------------------------
// Refresh button
//--------------------------------------------------------------------------------------------------
    private void showRefreshItem() {
        // expandActionView starts the item's progress action view. Without the item, the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;    // refresh request was handled
        }
        else {
            progressPending = true;        // item not set yet so pend a request
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // clear any previous requests
        progressPending = false;
    }

//--------------------------------------------------------------------------------------------------
// Audio service receiver
//--------------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service is bound and holds this playlist, so
            // playback of another playlist leaves this screen alone.
            String action = intent.getAction();

            // ignore intent if for a different playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Handle audio state change
            if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(action)) {
                // Get current player state
                String stateName = intent.getStringExtra("com.evronor.hiphop.extra.STATE");

                intent.getIntExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of an AudioService.PlaybackState constant.
                // Enum.valueOf throws NullPointerException on a missing extra and
                // IllegalArgumentException on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button before playback starts and resets the
                    // clock. Stopped resets the clock, shows play and blanks the status unless it
                    // already shows the no-track string. Playing refreshes the whole bar, and
                    // Paused starts the blinking time.
                    case Preparing:
                        // update track info
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Make time visible
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // reset seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar is looked up again here after onStop cleared it, and in
                            // no other case.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // reset clock
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Set current time visible
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // clear the status text
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(EMPTY_TITLE);
                        }
                        break;
                    case Playing:
                        // update everything else
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update views on this screen
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // After any state change the rows are redrawn, so each one can show the new
                // playing state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            // Update position
            else if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // update clock
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    // get position
                    int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);

                    // update clock
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. When the service is stopped and the
                // status line shows something other than the no-track string, the line is blanked
                // instead. Example: after a stop the status still shows an old title, new text
                // arrives, and the line clears.
                String text = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                text = EMPTY_TITLE;
                            }
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            // Handle internal errors in audio service
            else if ("com.evronor.hiphop.broadcast.ERROR".equals(action)) {
                // Error text replaces the status line; a missing message leaves the line
                // unchanged.
                String errorMessage = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

//--------------------------------------------------------------------------------------------------
// Cache service receiver
//--------------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

//--------------------------------------------------------------------------------------------------
// Ringtone activity service broadcast receiver
//--------------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.evronor.hiphop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evronor.hiphop.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

//--------------------------------------------------------------------------------------------------
// Playlist manager receiver
//--------------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService starts true and is cleared when no service is bound or the service
            // holds a different non-null playlist. Example: the service is playing another
            // station, so the loaded list is shown here but not handed over; a service with no
            // playlist receives it.
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only update the service when it has no other playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio75520_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist gets repeat OFF and the stored shuffle mode, and is then
                // synced with the service, shown, and written back through savePlaylist.
                // setPlaylist below runs only when updateService held, which also means a service
                // is bound.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            // A failed load falls back to a full expand from the resource arrays.
            if ("com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load but without saving, since expandPlaylist already asked the
            // manager to save after expanding. The refresh progress is hidden either way.
            if ("com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // only update the service when it has no other playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio75520_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
                return;
            }
            // The condition amounts to the ERROR action. Only an ERROR_EXPANDING status acts, by
            // hiding the progress view. The status must name a PlaylistStatus constant, or valueOf
            // throws.
            if (!"com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evronor.hiphop.Radio75520.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

//--------------------------------------------------------------------------------------------------
// Cache state synchronization
//--------------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio75520 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Walks the playlist off the main thread and reconciles each cache entry with the
            // files on disk and with the service's state, stopping early once cancelled. The
            // returned Boolean says whether any entry changed.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Flags denoting cache and auto download allowed
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentSamePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, the current item is
                    // AudioItem.empty() and currentSamePlaylist is false, so the current-track
                    // branch below never runs.
                    AudioItem currentItem = currentSamePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean sameTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A finished entry whose file is missing, or whose cache is
                                // disabled, is marked unfinished. Example: the file was deleted,
                                // so setFinished(url, false) runs and changed becomes true.
                                if (cacheItem.finished) {
                                    // Set to not finished if file not present
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setFinished(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet finished becomes finished
                                    // when its file exists and caching is on; otherwise it returns
                                    // to NONE.
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFinished(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // start download rather than setting state to ready
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto download is on.
                                // Entries left PLAYING or STREAMING for a track that is not the
                                // service's current one become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                // handle playing or streaming items that are not current
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!currentSamePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // handle current track
                            if (currentSamePlaylist && sameTrack) {
                                CacheItem.CacheState nextState;
                                // The current track's entry follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED when paused, and left alone when
                                // neither.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        nextState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    nextState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, nextState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only file presence is reconciled, using the same finished
                    // and DOWNLOADED rules as above.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.finished) {
                                    // Set to not finished if file not present
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFinished(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFinished(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

//--------------------------------------------------------------------------------------------------
// Refresh playlist
//--------------------------------------------------------------------------------------------------
    private void expandPlaylist() {
        // create intent to start expand all
        Intent expand = new Intent(
                "com.evronor.hiphop.Radio75520.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio75520_PlaylistManager.class
        );

        // create temp playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // An empty playlist with the same name, source, modes and owner is handed to the manager
        // before its service starts. The EXPAND intent carries the resource array ids plus a
        // request to save to the JSON file afterwards, and the result arrives as
        // PLAYLIST_EXPANDED.
        builder.name = "Radio75520/radio_playlist_8";
        builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio75520_PlaylistManager.setCurrentPlaylist(builder.build());

        expand.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75520_track_files);
        expand.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75520_track_titles);
        expand.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75520_track_descriptions);
        expand.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75520_track_types);

        // request save
        expand.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75520_playlist.json");
        expand.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // expand the playlist
        startService(expand);

        // Show progress to the user
        showRefreshItem();
    }

//--------------------------------------------------------------------------------------------------
// Refresh the current playlist
//--------------------------------------------------------------------------------------------------
    private void refreshPlaylistView() {
        // check recyclerView
        if (recyclerView == null) return;

        // Refresh the playlist view
        if (recyclerView.getAdapter() == null) {
            // Recreate the playlist view
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio75520));
        }
        else {
            // An existing adapter only receives the new playlist; the first call instead creates
            // it with this activity as its listeners.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // load list position
        restoreScrollPosition();

        // if play pending try to play the requested or first track
        if (playlist != null && audioService != null) {
            // play immediately
            if (autoPlayTrack >= 0) {
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play of the requested track happens when the service reports isStopped(), or
                // when it is paused on some other playlist. autoPlayTrack is cleared either way,
                // so a refused request is not retried.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(autoPlayTrack);
                }

                // clear temp state
                autoPlayTrack = -1;
            }
            // auto-play in case of fresh start
            else {
                // Without a requested track, the first track plays only on a pending fresh start,
                // so the method returns early when nothing is pending.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this is the same test as above: stopped, or paused
                // on another playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused()) && !playlistsAreEqual) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending fresh-start request is used up once a
            // playlist and a service are both present, even when nothing played.
            autoPlayPending = false;
        }
    }

//--------------------------------------------------------------------------------------------------
// Playlist management
//--------------------------------------------------------------------------------------------------
    private void loadPlaylist(long ttlMillisecs) {
        // create intent to start load
        Intent load = new Intent(
                "com.evronor.hiphop.Radio75520.PlaylistManager.action.LOAD",
                null,
                this,
                Radio75520_PlaylistManager.class
        );

        // The file name and maximum age in milliseconds go to the manager, whose answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        load.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75520_playlist.json");
        load.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", ttlMillisecs);

        // load the playlist
        startService(load);
    }

//--------------------------------------------------------------------------------------------------
// Status text
//--------------------------------------------------------------------------------------------------
    private String buildListeningText(AudioItem item) {
        // Example: title "Intro", no artist, album "Live", year "2001" gives "Intro (Live, 2001)".
        // For a shareable item, " " plus its URL follows. An item without a title falls back to
        // its URL. A non-empty result is wrapped in the listening_to string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String fullTitle = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Check main fields
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Check for meta data
                if (hasArtist || hasAlbum || hasYear) {
                    // start with title
                    fullTitle = title;

                    // add meta-data
                    fullTitle += " (";
                    // Example: title "Intro", artist "A", no album and year "2001" give "Intro (A,
                    // 2001)"; a year alone gives "Intro (2001)".
                    if (hasArtist) {
                        // add artist
                        fullTitle += artist;

                        // add album
                        if (hasAlbum) {
                            fullTitle += ", " + album;
                        }
                        // add year
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        // add album
                        fullTitle += album;

                        // add year
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        // add year
                        fullTitle += year;
                    }
                    fullTitle += ")";
                }

                // Add url if applicable
                if (item.hasShareableUrl()) {
                    // The title is non-empty on this path, so a space always separates it from the
                    // URL.
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    fullTitle += item.uri;
                }

                // set full title
                nowPlaying = fullTitle;
            }
            else {
                // Try the resource url
                String itemUrl = item.uri;
                // An item without a title falls back to its URL, which is used without any
                // metadata.
                if (itemUrl != null && itemUrl.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // An empty result is returned unwrapped, so callers can detect it and choose their own
        // fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

//--------------------------------------------------------------------------------------------------
// Content view
//--------------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75520_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void applyThemeColor(int color) {
        // -1 reads the text color from the toolbar theme when that theme attribute resolves, and
        // otherwise keeps the current color; any other value is used as given. The color then
        // tints the play, pause and stop icons and colors the title and time text.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            this.textColor = color;
        }

        // set alt color on complement if necessary
        tintColor = textColor;

        // Adjust alt text color only if toolbar theme is present
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    textColor);
        }

        // set button and textview theming
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

//--------------------------------------------------------------------------------------------------
// Parent resolution
//--------------------------------------------------------------------------------------------------
    /**
     * @return the parent activity classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible. With a
            // playlist, its player state name and current index are saved too, committed
            // synchronously.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            // save to prefs
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped; false while no service is bound.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onDelayedAdLoad() {
        // Tries again to load the banner into the same layout after the parent's delayed-load
        // handling.
        super.onDelayedAdLoad();

        // Attempt to show ad again
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void savePlaylist() {
        // create intent to start save playlist
        Intent save = new Intent("com.evronor.hiphop.Radio75520.PlaylistManager.action.SAVE",
                null, this, Radio75520_PlaylistManager.class);

        // request save
        save.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75520_playlist.json");
        // The manager takes the playlist from its static current slot, so the slot is set before
        // the SAVE intent starts the service.
        Radio75520_PlaylistManager.setCurrentPlaylist(playlist);

        // start playlist manager to save
        startService(save);
    }

//--------------------------------------------------------------------------------------------------
// Preferences
//--------------------------------------------------------------------------------------------------
    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences, that holds the shuffle and
        // repeat modes.
        return getSharedPreferences(
                "com.evronor.hiphop.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored preference wins; otherwise this playlist's mode, then the service's, then
        // SEQUENTIAL. Example: nothing is stored, there is no playlist, and the service is bound
        // in SHUFFLE, so the result is SHUFFLE. An unknown stored name makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, null);
            if (name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
        }

        // get from playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

//--------------------------------------------------------------------------------------------------
// Restore playlist scroll position
//--------------------------------------------------------------------------------------------------
    private void restoreScrollPosition() {
        // get prefs
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // check prefs
        if (prefs != null) {
            // get list position
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            // set position
            if (layoutManager != null) {
                // Uses the index saved by savePlaylistState, or 0 when none was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

}
