/*
 * Shows a list of radio items in a RecyclerView with play, pause and stop controls, and drives
 * playback through an AudioService that onStart starts and binds and onStop unbinds. The playlist
 * is built at once from string-array resources, or, when those arrays mark it as expandable, it
 * comes from a playlist manager service that loads, expands and saves a JSON cache and answers
 * with local broadcasts handled by PlaylistManagerReceiver. Player state, now-playing text,
 * position and errors arrive as local broadcasts in AudioServiceReceiver, which ignores them
 * unless the service holds a playlist equivalent to this screen's one. Row context menus offer
 * track info behind a progress dialog, sharing, setting a sound after permission checks, downloads
 * and stream control. Shuffle mode and the list scroll position persist in shared preferences.
 */
package com.evronor.hiphop;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class Radio75519 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {
    /**
     * Resource id of the app name, with -1 meaning not looked up yet; onCreate fills it once, and
     * the share texts use it as the fallback when no track text is available.
     */
    int appNameResId = -1;

    // Toolbar color
    private int toolbarColor;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper sharedHelper = new AndromoActivity.ThemeHelper();
    /**
     * Start values for the control colours; applyToolbarTheme replaces textColor with the argument
     * or the theme colour, and accentColor starts from textColor.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Flipped on each blink tick; when true, the next tick makes the time view visible again,
     * otherwise it hides it.
     */
    private boolean blinkVisible = false;

    // Shared preferences
    private final static String PREFS_NAME = "com.evronor.hiphop.AudioActivity";
    /**
     * These three keys go into the activity's own getPreferences file, not the PREFS_NAME file,
     * which holds only the shuffle and repeat modes; saveListPosition writes all three and
     * restoreListPosition reads the list index.
     */
    private final static String PREFS_LIST_INDEX = "listIndex";
    private final static String PREFS_PLAYER_STATE = "playerState";
    private final static String PREFS_CURRENT_TRACK = "currentTrack";

    // Menus
    private final static int RINGTONE_MENU = 1;
    /**
     * Context-menu group ids; onContextItemSelected switches on them. The ringtone, notification
     * and alarm ids also serve as permission request codes and as pendingPermissionType values, so
     * onRequestPermissionsResult and requestStorageAndSetSound switch on the same numbers.
     */
    private final static int NOTIFICATION_MENU = 2;
    private final static int ALARM_MENU = 3;
    private final static int SHARE_MENU = 4;
    private final static int TRACK_INFO_MENU = 6;
    private final static int DOWNLOAD_AND_PLAY_MENU = 11;
    private final static int DOWNLOAD_MENU = 12;
    private final static int CANCEL_DOWNLOAD_MENU = 13;
    private final static int PLAY_TRACK_MENU = 14;
    private final static int PLAY_CACHED_TRACK_MENU = 15;
    private final static int PAUSE_STREAM_MENU = 16;
    private final static int STOP_STREAM_MENU = 17;
    private final static int RESET_STREAM_MENU = 18;
    private final static int DELETE_CACHED_MENU = 19;

    // Shared
    private String statusText;
    /**
     * isBinding is set before bindService and isBound once the connection arrives, so onStart
     * never binds a second time while a bind is outstanding; onStop unbinds when either is set and
     * clears both.
     */
    private boolean isBound = false;
    private boolean isBinding = false;
    /**
     * Stays null until playerConnection receives the binder, so every use checks for null first;
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so a null value means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; when it is null, the download, delete and autoplay menu actions fall
     * back to starting AudioCacheService with an intent that carries the same data.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and applied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * These strings hold exactly what the info dialog shows; applyTrackInfo fills them and they
     * round-trip through the saved instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up, non-null from the menu selection until showTrackInfo or
     * a failure clears it; it is saved as a parcelable so onCreate can tell that a lookup was
     * under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose HTML fetch gave no listener info; isNewHtml compares
     * against it so that URL is not fetched again, and it is kept across recreation. Being
     * volatile, a write is visible to any thread that reads it later.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays say the playlist must be expanded by the manager; it decides
     * whether onCreate and onRestart load the cache and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a first launch that did not come from a notification; whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, held only while needRefresh keeps it in the menu; while it is null
     * showRefreshAction cannot expand it and records the request in startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it once the refresh item is found.
     */
    private boolean startProgressPending;
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; it is saved so the
     * dialog is refilled after recreation, and while it is set onCreate asks for a cache age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. When the service already holds an equivalent playlist,
     * onServiceConnected replaces this with the service's instance, so both then change the same
     * object.
     */
    private Playlist playlist;

    private AudioCacheApi cacheRequest;

    private android.widget.SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Permissions
    private int pendingPermissionType = -1;
    /**
     * Sound request waiting for permission: the menu group id and the row index, with -1 in both
     * meaning nothing pending. They survive the rationale dialog, the settings screen and the
     * permission callback, and are cleared once any of those finishes.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerPrefType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and reused, so each new message updates the same toast
     * with setText and show.
     */
    private android.widget.Toast toast = null;

    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to close and open dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int screenRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio75519_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int defaultTextColor) {
        // -1 means no swatch colour came, so the control bar keeps its current background.
        if (defaultColor != -1) {
            this.toolbarColor = defaultColor;

            android.widget.LinearLayout linearLayout = (android.widget.LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Text and icon colours are refreshed even when no background colour arrived.
        this.applyToolbarTheme(defaultTextColor);
    }

    /**
     * Picks the text colour from the argument or, for -1, from the toolbar_theme attribute,
     * derives the accent from that theme tinted against the text colour, then tints the play,
     * pause and stop icons and colours the title and time texts. Each view is looked up and
     * skipped when absent.
     */
    private void applyToolbarTheme(int defaultTextColor) {
        if (defaultTextColor != -1) {
            this.textColor = defaultTextColor;
        } else {
            // A theme attribute that resolves to 0 leaves textColor at its previous value, which
            // is the field's start value on the first call.
            int textThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (textThemeResId != 0) {
                android.content.Context themeContext = ThemeUtils.getThemedContext(this, textThemeResId);
                this.textColor = ThemeUtils.getTextColor(themeContext);
            }
        }

        // The accent starts equal to the text colour so it has a value when no toolbar theme
        // resolves.
        this.accentColor = this.textColor;
        int accentThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            android.content.Context accentThemeContext = ThemeUtils.getThemedContext(this, accentThemeResId);
            this.accentColor = ThemeUtils.getTintColor(accentThemeContext, this.textColor);
        }

        android.widget.ImageView playImageView = (android.widget.ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with textColor.
            playImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        android.widget.ImageView pauseImageView = (android.widget.ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }

        android.widget.ImageView stopImageView = (android.widget.ImageView) this.findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Builds the controls and list, restores saved fields, reads the autoplay instructions, then
     * obtains the playlist: built at once from resources when not expandable, requested from the
     * manager's JSON cache when expandable, or left to the manager's coming broadcast when it is
     * already loading or expanding. Receivers and the service binding come later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        this.setToolbarTitle(R.string.Radio75519_activity_title);

        android.view.ViewStub musicControlsViewStub = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            // The stub is given the radio controls layout, and setInflatedId with View.NO_ID lets
            // the inflated root keep the id from that layout.
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            android.view.View musicControls = musicControlsViewStub.inflate();
            if (musicControls == null) {
                musicControlsViewStub.setVisibility(android.view.View.GONE);
            }
        }

        // Play, pause, stop buttons
        if (this.playButton == null) {
            this.playButton = (android.widget.ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (android.widget.ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (android.widget.ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Setup the audio list recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // With a fixed size, adapter content changes do not make the RecyclerView resize itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get resource ids
        if (appNameResId == -1) {
            appNameResId = NameUtils.getNameResId(this);
        }

        // Becomes true when the saved state held a lookup item; together with showingTrackInfo it
        // chooses the cache age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the key written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back right away, before the service connection can supply
                // one.
                this.setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent for instructions
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; refreshPlaylistView or onServiceConnected plays the
            // given index and resets it to -1.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If we are not returning from memory, autoplay
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // Get/create the playlist
        if (!Radio75519_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75519_track_types, R.array.Radio75519_track_files);
            if (playlistExpandable) {
                // Load the playlist from the cache file
                needRefresh = true;
                final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;
                // While the info dialog is showing or a lookup was running, 0 is passed; otherwise
                // one day, 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo ? MILLISECS_IN_A_DAY : 0);
                loadPlaylistFromCache(maxAge);
            } else {
                // Populate from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio75519/radio_playlist_7";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Radio75519_track_files,
                        R.array.Radio75519_track_titles,
                        R.array.Radio75519_track_descriptions,
                        R.array.Radio75519_track_types);
                loadedExpander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                loadedExpander.shuffleMode = this.getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                // On a first launch the service has not connected yet, so audioService is null
                // here and autoplay is left to onServiceConnected.
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh start computes these flags; a recreated activity already restored them
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75519_track_types, R.array.Radio75519_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio75519_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, this only sets startProgressPending for
                // onCreateOptionsMenu to replay.
                this.showRefreshAction();
            }
        }

        // Set volume
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        android.view.Display display = ((android.view.WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Set default toolbar colors
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only during a lookup, so onCreate's getParcelable finds null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is written and onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            android.view.View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Starts and binds the player service unless a bind is already outstanding, registers the
     * three local receivers, then brings the controls up to date. On a first start the service is
     * not connected yet, so the state update waits for onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerPrefType = PodcastPreferences.getPlayerType(this);

        if (!isBound && !isBinding) {
            // Start the player service and bind to it
            isBinding = true;
            Intent playerIntent = new Intent("com.evronor.hiphop.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives in
            // playerConnection.
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unregisters and nulls each receiver, so every start registers a fresh set exactly
        // once.
        if (audioServiceReceiver == null) {
            // Add broadcast receiver(s)
            IntentFilter intentFilter = new IntentFilter("com.evronor.hiphop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evronor.hiphop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evronor.hiphop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evronor.hiphop.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update playback service state
        updateServiceState();
    }

    /**
     * For an expandable playlist, reads the manager's stored status: EXPANDED runs the expansion
     * again, SAVED reloads the cache with a one-day limit (86,400,000 ms), and any other status
     * does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio75519_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                // The return skips the cache load, since the expansion delivers its playlist
                // through PLAYLIST_EXPANDED.
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save audio list position
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Tears down in order: save the playlist unless the manager is saving or expanding, cancel the
     * cache task, stop blinking and progress updates, unbind the service, unregister the
     * receivers, drop cached views and collapse the refresh action.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist, if we still have it
        if (playlistExpandable && !Radio75519_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToCache();
        }

        // Cancel cache sync if running
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop the pause blinker, showing the time again, and the progress updates
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        // progressRunnable may be posted on either the time view or the seek bar, so it is removed
        // from both.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(android.view.View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Unbind from the music service
        if (isBound || isBinding) {
            unbindService(this.playerConnection);
            isBound = false;
            isBinding = false;
        }

        // Unregister broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist broadcast receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces fresh lookups; with trackTitleView null, updateServiceState takes
        // the title from the service again on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running info lookup and drops the pending item and the service reference before
     * the superclass destroys the activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Routes control clicks by view id. Play hands the service this playlist and starts it at the
     * current index (0 with no playlist). Previous and next go to the service when it plays this
     * playlist, and otherwise only move the local index and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Give the service the playlist and start playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
                    startService(playerIntent);
                    this.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is true only with a non-null service, so audioService can
                // be used on this branch.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // single-track repeat.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (repeatMode) {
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
    }

    /**
     * Shows the share item as an action icon or removes it, keeps the refresh item only while
     * needRefresh is set, and replays a spinner request that came before this menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (Radio75519.this.shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the option items; refresh stores the list position and then asks the manager for a
     * fresh expansion, and each repeat item is handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                this.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                // Share text: "listening to" plus the service's now-playing text, then a space and
                // the URL when the current item has a shareable one. Without a service track, the
                // playlist's current item is used. Only when both give nothing does the text name
                // the app through appNameResId.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, NameUtils.getName(this, appNameResId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Code 50 matches startActivityForResult in requestWriteSettingsAndSetSound. If settings are
     * now writable and a request is waiting, it moves on to the storage permission step; otherwise
     * the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission was granted
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    this.requestStorageAndSetSound(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request codes are the menu group ids that requestStorageAndSetSound passes, and
     * grantResults is empty when the request was cancelled. The pending values are cleared after
     * every result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    this.setAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    this.setAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU:
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    this.setAsSound(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Dialog 2 shows track info, with its view kept in trackInfoView for onPrepareDialog, and
     * confirming or cancelling it clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog, and cancelling it cancels the lookup and removes the dialog so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            public void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when one is restored after recreation.
     * For dialog 2 it fills the title and shows each optional section (artist, album, year, stream
     * info, description) only when its text is non-empty, hiding heading, divider and text
     * together otherwise. For dialog 3 it starts the lookup that fits the pending item, or closes
     * the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            android.widget.TextView titleTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows the track_has_no_title string instead.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            android.view.View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            android.view.View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            android.widget.TextView artistTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(android.view.View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(android.view.View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(android.view.View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(android.view.View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(android.view.View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(android.view.View.GONE);
                }
            }

            android.view.View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            android.view.View albumLineView = trackInfoView.findViewById(R.id.album_line);
            android.widget.TextView albumTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(android.view.View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(android.view.View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(android.view.View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(android.view.View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(android.view.View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(android.view.View.GONE);
                }
            }

            android.view.View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            android.view.View yearLineView = trackInfoView.findViewById(R.id.year_line);
            android.widget.TextView yearTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(android.view.View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(android.view.View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(android.view.View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(android.view.View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(android.view.View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(android.view.View.GONE);
                }
            }

            android.view.View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            android.view.View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            android.widget.TextView shoutcastTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(android.view.View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(android.view.View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(android.view.View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(android.view.View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(android.view.View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(android.view.View.GONE);
                }
            }

            android.view.View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            android.view.View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            android.widget.TextView descriptionTextView = (android.widget.TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(android.view.View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(android.view.View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(android.view.View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out and the
                    // scrollable height is known.
                    final android.widget.ScrollView scrollView = ((android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview));
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(android.view.View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(android.view.View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(android.view.View.GONE);
                }
            }
        } else if (id == 3 && pendingTrackItem != null) {
            final AudioItem item = pendingTrackItem;
            if (item.type.isLiveStream()) {
                // A null URL or the last URL that gave no info skips the fetch and shows the
                // dialog with ListenerInfo.empty(), which applyTrackInfo treats like no info.
                if (isNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                        @Override
                        public void onStreamInfo(ListenerInfo listenerInfo) {
                            // A null result marks this URL as bad, so the next lookup of the same
                            // stream shows the plain item without fetching.
                            if (listenerInfo == null) {
                                lastBadHtml = item.uri;
                            }
                            showTrackInfo(item, listenerInfo);
                        }
                    });
                    trackInfoTask = htmlFetchTask;
                    htmlFetchTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, ListenerInfo.empty());
                }
            } else {
                pendingTrackItem = item;
                final TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(AudioItem info) {
                        // Non-stream items are shown from their own fields, with no listener info.
                        showTrackInfo(item, null);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String contentUrl = item.uri;
                        String contentPrefix = playlist != null ? playlist.folder : null;
                        // An empty or missing folder leaves the URI unchanged; folder "audio" and
                        // URI "a.mp3" give the asset path "audio/a.mp3".
                        String assetPath = (contentPrefix != null && !"".equals(contentPrefix)
                                ? contentPrefix + "/" + contentUrl : contentUrl);
                        android.content.res.AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetInfoTask.execute(new android.content.res.AssetFileDescriptor[]{afd});
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                }
            }
        } else if (id == 3 && handler != null) {
            // No item to look up, so close the progress dialog
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                }
            });
        }
    }

    /**
     * Clears the lookup state right away, then on the main thread closes the progress dialog,
     * fills the info strings, resets the scroll offset to 0, marks the dialog as showing and opens
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ListenerInfo listenerInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, listenerInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real listener info the title gets two line separators and the song title appended when
     * that is non-empty, so "Station" with song "Track" becomes "Station", a blank line, then
     * "Track". The stream info lists online or offline status, current and unique listeners, peak,
     * maximum and bitrate, one per line, and artist, album and year are emptied so their sections
     * hide.
     */
    private void applyTrackInfo(final AudioItem item, final ListenerInfo listenerInfo) {
        String title;
        String infoText = "";
        // ListenerInfo.empty() is compared by reference, so the empty placeholder is handled
        // exactly like null.
        if (listenerInfo != null && listenerInfo != ListenerInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            title = (listenerInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + listenerInfo.getSongTitle() : item.title);
            infoText += (listenerInfo.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + lineSeparator;
            infoText += getString(R.string.metadata_current_listeners,
                    listenerInfo.currentListeners, listenerInfo.uniqueListeners) + lineSeparator;
            infoText += getString(R.string.metadata_peak_listeners, listenerInfo.peakListeners) + lineSeparator;
            infoText += getString(R.string.metadata_max_listeners, listenerInfo.maxListeners) + lineSeparator;
            infoText += getString(R.string.metadata_bitrate, listenerInfo.bitrate);

        } else {
            title = item.title;
        }
        trackInfoTitle = title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = infoText;
        trackInfoDescription = item.description;
    }

    private void showPermissionRationale(String message,
            android.content.DialogInterface.OnClickListener listener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause instead of play only when playing and the service holds this screen's playlist,
     * so playback of another playlist leaves play visible here; the stop button is never hidden.
     */
    private void updatePlayButtons(boolean playing) {
        boolean uiIsPlaying = (playing && this.isPlayingThisPlaylist());

        if (playButton == null) {
            this.playButton = (android.widget.ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (uiIsPlaying) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            this.pauseButton = (android.widget.ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (uiIsPlaying) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * False without a cache service or a file name; otherwise it checks whether the file at the
     * service's cache path exists.
     */
    private boolean isCached(String fileName) {
        return (audioCacheService != null && fileName != null && fileName.length() > 0
                && new java.io.File(audioCacheService.getCachePath(fileName)).exists());
    }

    /**
     * A null URL counts as not new, so no fetch is started for it.
     */
    private boolean isNewHtml(String contentUrl) {
        return (contentUrl != null && !contentUrl.equals(lastBadHtml));
    }

    /**
     * Records the request, then without WRITE_EXTERNAL_STORAGE either shows the rationale (OK asks
     * for it) or asks directly, in both cases with the menu group id as request code, and returns
     * so onRequestPermissionsResult continues. With the permission held it sets the sound at once.
     */
    private void requestStorageAndSetSound(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionRationale(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the permission
                                        ActivityCompat.requestPermissions(Radio75519.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        // Didn't get permission.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            public void onCancel(android.content.DialogInterface dialog) {
                                // Didn't get permission.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // The values are copied before the fields are cleared because the switch below still needs
        // them.
        int pendingType = pendingPermissionType;
        int pendingTrack = pendingPermissionTrack;
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;

        switch (pendingType) {
            case RINGTONE_MENU:
                this.setAsSound(pendingTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_MENU:
                this.setAsSound(pendingTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_MENU:
                this.setAsSound(pendingTrack, android.media.RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the request, then offers to open the system screen that grants this app permission to
     * write settings; OK starts it with request code 50, which onActivityResult handles, and any
     * other answer drops the request.
     */
    private void requestWriteSettingsAndSetSound(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        this.showPermissionRationale(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen
                                android.content.Intent intent = new android.content.Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(android.net.Uri.parse("package:com.evronor.hiphop"));
                                startActivityForResult(intent, 50);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                // Didn't get permission.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(android.content.DialogInterface dialog) {
                        // Didn't get permission.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); older versions have no such per-app check,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Brings a newly loaded playlist in line with the service. If the service's playlist is this
     * screen's playlist, only the state is copied. If it is another playlist not equivalent to the
     * new one, the service is left alone. If equivalent, the service's current track is found in
     * the new playlist: by index when the service index still points at the playing item, else by
     * item, else by URI. Then the service gets the new playlist.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();

            // If the service playlist is our own playlist, only the state needs updating
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // Playlists are not equivalent
                    // The service playlist could be temporary, so leave it
                    return;
                }

                // Determine where we are in the service's playlist
                // and set the current position in the UI's playlist accordingly
                int servicePlaylistItemIndex = servicePlaylist.getCurrentIndex();
                // Example: the service index is 3 but item 3 is no longer the playing item X; X is
                // looked up in the new playlist, found at 5, and index 5 becomes current.
                if (servicePlaylistItemIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistItemIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        servicePlaylistItemIndex = newPlaylist.indexOf(currentItem);
                        if (servicePlaylistItemIndex == -1) {
                            servicePlaylistItemIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                    } else {
                        servicePlaylistItemIndex = -1;
                    }
                }
                // A lookup that found nothing (-1) leaves the new playlist's current index
                // unchanged.
                if (newPlaylist.isValidIndex(servicePlaylistItemIndex)) {
                    newPlaylist.setCurrentIndex(servicePlaylistItemIndex);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }

        // Give the service the playlist
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, the device has telephony; each
     * failure shows a toast and stops. Otherwise it hands the item, folder and sound type to
     * SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        if (!Radio75519.isExternalStorageMounted()) {
            // getSoundTypeName throws for anything but the three RingtoneManager types, so
            // soundType must be one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isTelephonyAvailable() && soundType == android.media.RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the local current index first, even without a service. Only with a row item and a
     * connected service does it give the service the playlist, turn off service autoplay and send
     * the play intent with the index. Clearing trackTitleView makes updateServiceState reread the
     * title, and the play intent is also used to bind when not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            // Give the service the playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Send play intent
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", index);
            startService(playerIntent);

            trackTitleView = null;

            // Bind to service if not already bound
            if (!isBound) {
                isBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    /**
     * statusText is kept so the title survives recreation and so the Stopped handling can tell
     * whether a title is showing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Applies the mode to the local and the service playlist, which may be one object, then
     * commits it synchronously to the PREFS_NAME file under PLAYLIST_MODE, where getPlaylistMode
     * reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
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
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * The service gets the mode through its own setter before the local playlist field changes,
     * and the mode is committed under REPEAT_MODE in the PREFS_NAME file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Context items carry the playlist row index as item id and the action as group id, as added
     * in onCreateTrackContextMenu. An id of 0xffffffff, which is -1, goes to the superclass. The
     * track info group stores the item and shows dialog 3, whose onPrepareDialog starts the
     * lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != 0xffffffff) {
            int groupId = item.getGroupId();
            if (groupId != TRACK_INFO_MENU) {
                Intent intent;

                switch (groupId) {
                    case RINGTONE_MENU:
                        // Setting a sound takes up to three steps: write-settings access if it is
                        // missing, then the storage permission, then setAsSound.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(RINGTONE_MENU, itemId);
                            } else {
                                requestWriteSettingsAndSetSound(RINGTONE_MENU, itemId);
                            }
                        }
                        break;
                    case NOTIFICATION_MENU:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(NOTIFICATION_MENU, itemId);
                            } else {
                                requestWriteSettingsAndSetSound(NOTIFICATION_MENU, itemId);
                            }
                        }
                        break;
                    case ALARM_MENU:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(ALARM_MENU, itemId);
                            } else {
                                requestWriteSettingsAndSetSound(ALARM_MENU, itemId);
                            }
                        }
                        break;
                    case SHARE_MENU:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String text = this.buildNowPlayingText(selectedItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                NameUtils.getName(this, appNameResId));
                                    }

                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case DOWNLOAD_AND_PLAY_MENU:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    // Download and play builds a play intent for AudioService
                                    // carrying the row index, playlist id, manager prefix, title
                                    // and a PendingIntent that reloads the playlist JSON, and
                                    // wraps it in another PendingIntent for the cache service to
                                    // fire when the download is ready. IdGenerator.next gives each
                                    // PendingIntent its own request code, so the two are not
                                    // merged into one.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String contentTitle = selectedItem.title;

                                    Intent playIntent = new Intent("com.evronor.hiphop.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);

                                    // Pass the playlist id and the prefix of the playlist manager that loads it
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX", Radio75519_PlaylistManager.getPackagePrefix());

                                    if (contentTitle != null && !contentTitle.isEmpty()) {
                                        playIntent.putExtra("com.evronor.hiphop.extra.TITLE", contentTitle);
                                    }

                                    // Pass the intent to load the playlist
                                    Intent loadIntent = Radio75519_PlaylistManager.createLoadIntent(this, "Radio75519_playlist.json");
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0);
                                    playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                    // Pending intent that starts playback once the download is ready
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same URI and autoplay intent go in a DOWNLOAD intent.
                                        if (this.audioCacheService != null) {
                                            audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                        } else {
                                            Intent serviceIntent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            serviceIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", selectedItem.uri);
                                            serviceIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
                                            serviceIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(serviceIntent);
                                        }
                                        this.buildEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    case DOWNLOAD_MENU:
                        if (this.playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.requestDownload(selectedItem.uri);
                                    } else {
                                        Intent serviceIntent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", selectedItem.uri);
                                        serviceIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                    }
                                }
                            }
                        }
                        break;
                    case CANCEL_DOWNLOAD_MENU:
                        // Cancelling needs a bound cache service; there is no intent fallback
                        // here.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                this.audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    case DELETE_CACHED_MENU:
                        if (this.playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                if (this.audioCacheService == null) {
                                    Intent serviceIntent = new Intent("com.evronor.hiphop.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", selectedItem.uri);
                                    startService(serviceIntent);
                                } else {
                                    this.audioCacheService.deleteCached(selectedItem.uri);
                                }
                            }
                        }
                        break;
                    case PLAY_TRACK_MENU:
                    case PLAY_CACHED_TRACK_MENU:
                        this.playTrack(itemId);
                        this.buildEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case PAUSE_STREAM_MENU:
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track; otherwise the selection does nothing.
                        if (this.audioService != null && playlist != null
                                && (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case STOP_STREAM_MENU:
                        if (this.audioService != null && playlist != null
                                && (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Reset stops playback and zeroes the saved progress for the row that is
                    // playing; for any other row it only zeroes the progress, which needs a bound
                    // cache service. The list is redrawn when anything changed.
                    case RESET_STREAM_MENU:
                        if (this.audioService != null && playlist != null) {
                            boolean refreshList = false;
                            if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                                }
                                refreshList = true;
                            } else if (this.audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                                refreshList = true;
                            }
                            if (refreshList) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true here, including those whose conditions made them do
        // nothing.
        return true;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, meaning it can be read and
     * written.
     */
    private static boolean isExternalStorageMounted() {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean isTelephonyAvailable() {
        boolean isTelephonyAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isTelephonyAvailable = false;
            }
        }
        return isTelephonyAvailable;
    }

    /**
     * Maps a RingtoneManager type to its display string resource; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrack(index);

        this.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Adds entries with the action as group id and the row index as item id, which
     * onContextItemSelected decodes; nothing is added for an invalid row. Track info needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(android.view.ContextMenu menu, int rowIndex) {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem selectedItem = playlist.getItem(rowIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(TRACK_INFO_MENU, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(RINGTONE_MENU, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Lowercases "Radio" and adds "_event", giving "radio_event".
     */
    private static String buildEventName() {
        StringBuilder sb = new StringBuilder("Radio");
        return sb.toString().toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with playback,
     * returning Boolean true when the list needs a redraw. The owner field must be set before
     * execute, and the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio75519 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean requestRefresh = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean downloadContent = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item when rows are compared.
                    AudioItem playingItem = (isPlaylistPlaying
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String contentUrl = playlistItem.uri;
                            boolean isPlayingThisTrack = playlistItem.isSameAs(playingItem);
                            if (owner.audioCacheService.hasEntry(contentUrl)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(contentUrl);
                                // A finished entry is unmarked when file checking is off or its
                                // file is gone. A DOWNLOADED entry becomes finished if its file
                                // exists and is reset to NONE otherwise. Either change asks for a
                                // redraw.
                                if (item.finished) {
                                    if (!verifyFiles || !owner.isCached(item.fileName)) {
                                        owner.audioCacheService.setFinished(contentUrl, false);
                                        requestRefresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (verifyFiles && owner.isCached(item.fileName)) {
                                        owner.audioCacheService.setFinished(contentUrl, true);
                                    } else {
                                        owner.audioCacheService.setStatus(contentUrl, CacheItem.CacheState.NONE);
                                    }
                                    requestRefresh = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // With auto-download on, queued entries that are downloadable and
                                // not live streams are requested; PLAYING or STREAMING entries
                                // that are not the track being played become STOPPED.
                                if (downloadContent && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.audioCacheService.requestDownload(playlistItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isPlayingThisTrack)) {
                                    owner.audioCacheService.setStatus(contentUrl, CacheItem.CacheState.STOPPED);
                                    requestRefresh = true;
                                }
                            }
                            // The playing row's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it unchanged.
                            if (isPlaylistPlaying && isPlayingThisTrack) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setStatus(contentUrl,
                                            (owner.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING));
                                    requestRefresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(contentUrl,
                                            CacheItem.CacheState.PAUSED);
                                    requestRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback status is touched.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String contentUrl = playlistItem.uri;
                            if (owner.audioCacheService.hasEntry(contentUrl)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(contentUrl);
                                if (item.finished) {
                                    if (!verifyFiles || !owner.isCached(item.fileName)) {
                                        owner.audioCacheService.setFinished(contentUrl, false);
                                        requestRefresh = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (verifyFiles && owner.isCached(item.fileName)) {
                                        owner.audioCacheService.setFinished(contentUrl, true);
                                    } else {
                                        owner.audioCacheService.setStatus(contentUrl, CacheItem.CacheState.NONE);
                                    }
                                    requestRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(requestRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object requestRefresh) {
            Boolean shouldRefresh = (Boolean) requestRefresh;
            // Redraws only when not cancelled, something changed and the owner still has a list.
            if (!this.isCancelled() && shouldRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file no older than maxCacheAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistFromCache(long maxCacheAge) {
        Intent loadIntent = new Intent("com.evronor.hiphop.Radio75519.PlaylistManager.action.LOAD", null, this, Radio75519_PlaylistManager.class);
        loadIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75519_playlist.json");
        loadIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(loadIntent);
    }

    /**
     * Gives the manager a template playlist (name, source type, shuffle from preferences, repeat
     * OFF, owner class) as its current one, then sends the four resource array ids and the file
     * name with SAVE_AFTER_EXPANDING set. The refresh action stays expanded until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private final void expandPlaylist() {
        // Populate the playlist again
        Intent intent = new Intent("com.evronor.hiphop.Radio75519.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio75519_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio75519/radio_playlist_7";
        expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio75519_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75519_track_files);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75519_track_titles);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75519_track_descriptions);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75519_track_types);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75519_playlist.json");
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager saves its current playlist, so this screen's playlist is handed to it before the
     * SAVE intent is sent.
     */
    private void savePlaylistToCache() {
        Intent saveIntent = new Intent("com.evronor.hiphop.Radio75519.PlaylistManager.action.SAVE", null, this, Radio75519_PlaylistManager.class);
        saveIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75519_playlist.json");

        Radio75519_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Attaches an adapter or gives the existing one the current playlist, restores the scroll
     * position, then handles autoplay. An explicit track index wins over the launch flag, and
     * either plays only when the service is stopped, or paused on another playlist. Without a
     * playlist or a connected service the flags stay for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Create adapter if needed
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio75519));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Check if we're supposed to autoplay audio
        if (playlist != null && audioService != null) {
            // The requested index is cleared even when the service was busy, so it is tried only
            // once.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    this.playTrack(0);
                }
            } else {
                // With nothing to autoplay there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String modeName = getPrefs().getString("PLAYLIST_MODE", null);
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the stored row, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, with NO_POSITION stored as 0, and, when a playlist
     * exists, its player state name and current index; playerState must not be null here.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private int autoPlayTrack = -1;

    /**
     * True whenever the service holds an equivalent playlist, whatever its play state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Updates the controls only for this playlist. The title is taken from the service only when
     * trackTitleView was cleared, the time shows the position or "0:00" when the service reports
     * -1 or has no track, and progress updates are scheduled one second later while playing.
     */
    private void updateServiceState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The seek bar is looked up lazily and set to 0 when found, and the time shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Blinks the current time while playback is paused
    private BlinkHandler blinkRunnable = new BlinkHandler(
            new Runnable() {
                public void run() {
                    toggleTimeVisibility();
                }

                private void toggleTimeVisibility() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(android.view.View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Each run copies the service position into the seek bar (when found) and the time text, with
     * -1 shown as "0:00", and schedules itself again after 1000 ms only while the service is
     * playing, so updates end on their own when playback stops.
     */
    private final Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                         setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Formats "title (album, artist, year)" using only the non-empty parts; for example title
     * "Song" and artist "Band" give "Song (Band)". A shareable URL is appended after a space, and
     * the URL alone is used when there is no title. A non-empty result is wrapped in listening_to;
     * with no title and no URL, as for a null item, it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String description = item.title;
            String album = item.album;
            boolean showAlbum = (album != null && album.length() > 0);
            String artist = item.artist;
            boolean showArtist = (artist != null && artist.length() > 0);
            String year = item.year;
            boolean showYear = (year != null && year.length() > 0);
            // Example: title "Song", album "Live", artist "Band", year "1999" gives "Song (Live,
            // Band, 1999)"; with only the year, "Song (1999)".
            if (showAlbum || showArtist || showYear) {
                description += " (";
                if (showAlbum) {
                    description += album;
                    if (showArtist) {
                        description += ", " + artist;
                    }
                    if (showYear) {
                        description += ", " + year;
                    }
                } else if (showArtist) {
                    description += artist;
                    if (showYear) {
                        description += ", " + year;
                    }
                } else if (showYear) {
                    description += year;
                }
                description += ")";
            }
            // Append the item's url if it should be shared
            if (item.hasShareableUrl()) {
                nowPlaying = (description.length() > 0 ? description + " ": "");
                nowPlaying += item.uri;
            } else {
                nowPlaying = description;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
        return nowPlaying;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view when present and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * On connect, stores the service, marks it bound, updates the controls and starts blinking if
     * this playlist is paused. An empty service gets this playlist; an equivalent one replaces the
     * local playlist and the adapter's, so both share one object; a different one is left alone.
     * Then autoplay: an explicit track index plays whatever the service state, the launch flag
     * only when stopped or paused elsewhere.
     */
    private android.content.ServiceConnection playerConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(android.content.ComponentName componentName,
                                             android.os.IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            isBound = true;

            // Update the state of the ui
            updateServiceState();

            // Blink the time if playback of this playlist is paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // See if the service has a playlist set
            // and compare it to our local playlist to see they're the same
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Check if we're supposed to autoplay audio
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName componentName) {
            // With isBound false, playTrack binds again on the next play.
            isBound = false;
        }
    };

    /**
     * On connect, stores the cache service, opens the shared cache file and asks it to load this
     * screen's status file; on disconnect clears the bound flag and cacheRequest.
     */
    private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(android.content.ComponentName componentName,
                                             android.os.IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.openFile("audio_cache.dat");

            // Read the persisted status file
            audioCacheService.requestLoad("Radio75519_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName componentName) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Handle player broadcast messages
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react when the service is playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evronor.hiphop.extra.STATE");
                intent.getIntExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a null or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        // The title is cleared unless it is null or already the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    case Playing:
                        // updateServiceState restarts the one-second progress updates for the new
                        // playback.
                        updateServiceState();
                        updatePlayButtons(true);
                        if (blinkRunnable != null && timeCurrentView != null) {
                            blinkRunnable.stop();
                            timeCurrentView.setVisibility(android.view.View.VISIBLE);
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text that arrives while the service is
                // stopped and a real title is showing becomes "", so the stopped screen shows no
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.evronor.hiphop.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // The error message replaces the track title; a missing message changes
                    // nothing.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Handle ringtone service broadcast messages
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No-op
            } else if ("com.evronor.hiphop.SetRingtoneService.ERROR".equals(action)) {
                // No-op
            }
        }
    }

    // Handle playlist manager broadcast messages (populate loaded playlist)
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the old local one.
                boolean updateService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio75519_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    refreshPlaylistView();

                    // Save the playlist to the cache for later retrieval
                    savePlaylistToCache();

                    if (updateService) {
                        // Give the service the playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateServiceState();

                    // Blink the time if playback of this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio75519_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (updateService) {
                        // Give the service the playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.evronor.hiphop.Radio75519.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws;
                    // statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
