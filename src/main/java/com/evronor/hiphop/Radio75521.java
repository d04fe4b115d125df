/*
 * Shows a radio playlist as a scrolling list and drives playback through a bound AudioService,
 * keeping the list, the track title, the elapsed time and the play and pause buttons in step with
 * the service. onCreate either builds the playlist at once from resource arrays or asks
 * Radio75521_PlaylistManager to load a saved copy. A loaded or expanded playlist comes back as a
 * local broadcast to PlaylistManagerReceiver, which adopts it and passes it on to the service.
 * onStart binds the service and registers the three receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them, so broadcasts reach the activity only between those two
 * calls. The playlist field is shared with the service: while the service holds the same playlist
 * the UI follows its state, and otherwise the activity only moves its own cursor.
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
 * Acts as its own row click, row context-menu and button click listener, so taps on rows and on
 * the control buttons land in onItemClick, onCreateTrackContextMenu or onClick below.
 */
public class Radio75521 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener, View.OnClickListener {
    private static boolean debugEnabled = true;

    private static final String RADIO_NAME = "Radio75521";

    /**
     * Shuffle and repeat choices are written to this named preferences file. The list scroll
     * index, player state and current track index go to the activity's own getPreferences file
     * instead.
     */
    private static final String PREFS_NAME = "com.evronor.hiphop.AudioActivity";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The load, save and expand requests and the load intent built for download-and-play all use
     * this one file name, so they read and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = RADIO_NAME + "_playlist.json";

    /**
     * Keys written in onSaveInstanceState and read back in onCreate. STATE_GETTING_TRACK_INFO
     * holds the parcelable item whose info was being fetched, not a boolean.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending sound
     * change only when this code comes back.
     */
    private static final int REQUEST_PERMISSION_RINGTONES = 50;

    /**
     * Ids for the managed dialogs of showDialog. onCreateDialog builds each one once, and
     * onPrepareDialog fills it or starts its work every time it is shown.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int GETTING_TRACK_INFO_DIALOG = 3;

    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the options menu exists. onCreateOptionsMenu
     * checks it and starts the progress once the refresh item is found. The flag is saved across
     * recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists, since
     * only those can be expanded again on refresh.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist manager can expand the track resources. In that case the playlist is
     * loaded or expanded in the background, and onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Set only on a first launch that did not come from a notification. updateRecyclerView or the
     * service connection consumes it once both the playlist and the service exist, playing track 0
     * if the service is free.
     */
    private boolean autoPlayPending;
    private View trackInfoView;
    /**
     * Track info dialog state, filled by showTrackInfo and read by onPrepareDialog. It is saved
     * and restored with the instance so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching. A non-null value means a fetch is pending
     * or about to start, and onCreate treats a restored value as still fetching.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream for which showTrackInfo received no listener info; isNewHtml
     * compares against it so that stream is not fetched again. It is declared volatile, so a write
     * on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Replaced by applyColorTheme, which runs at the end of onCreate and again when the toolbar
     * swatch is ready.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast statusToast = null;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called. onStart checks both so a bind still in progress is not
     * requested twice, and onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Runs when the audio service connects and reconciles the two playlists before trying any
     * auto-play, so playTrack below sees the final playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. The field can still end up null, and
            // every later use checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service on this playlist restarts the blinking elapsed time, the same cue
            // the Paused broadcast gives.
            if ((audioService != null) && isServiceOnThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlinker();
            }
            // If the service holds a non-empty playlist that is the same as ours, the activity
            // adopts the service's instance so its current index and state show in the list. If
            // the service holds none or an empty one, ours is handed to it. A different non-empty
            // playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is allowed only when the service is stopped, or paused on another
                // playlist, so a track the user paused here is not restarted. Example: paused on
                // this playlist gives false; paused on another playlist gives true.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the launching intent takes precedence over the plain
                // auto-play of track 0. Both requests are cleared even when nothing was played, so
                // a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * State of the optional cache service. Uses elsewhere check audioCacheService for null and
     * fall back to starting the cache service with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheCallback;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connection the cache service is pointed at its data file and asked to load the
            // per-radio cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio75521_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The callback reference is dropped together with the binding.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4. The ringtone entry also needs cellular service.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * On each tick of the blinker the elapsed time switches between visible and hidden, which
     * gives a flashing time while paused. blinkVisible holds the state for the next tick.
     */
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private final Handler handler = new Handler();
    /**
     * Reads the service position, shows it, and reposts itself one second later only while the
     * service is playing, so it stops by itself on pause or stop. It posts through the seek bar
     * when one exists and through the time view otherwise; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the seek bar receives -1 and
                    // the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private LocalBroadcastManager localBroadcastManager;
    private String statusText;
    private CacheSyncTask cacheTask;
    /**
     * Resource id of the app name, looked up once in onCreate. The share actions use it for a
     * fallback message when no track can be described.
     */
    int appNameResId = -1;
    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Pending sound change carried across the permission dialogs and the write-settings screen.
     * permissionRequestCode holds the type (1 ringtone, 2 notification, 3 alarm, as mapped in
     * setSoundWithPermission) and pendingTrackIndex holds the row. Both go back to -1 when the
     * change is done, refused or cancelled.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;

    /**
     * setSystemSound refuses to set any sound unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the analytics event name from the lowercased prefix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed at OFF. Loaded and expanded playlists get this value.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The mode stored by setShuffleMode wins; without one, the playlist's, the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = (preferences != null) ? preferences.getString(PREF_PLAYLIST_MODE, null) : null;
        // The stored text is the name that setShuffleMode wrote with mode.name(), so valueOf maps
        // it back. A name that is not a ShuffleMode constant would make valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    /**
     * Example: title "Song", artist "Ann", album "Hits" gives "Song (Ann, Hits)". A linked item
     * then adds " " and its URI. Without a title only the URI is used. A non-empty result goes
     * through the listening_to string; an empty one is returned as is.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The part in parentheses joins whichever of artist, album and year are present,
                // in that order. Example: no artist, album "Hits" and year "1999" give "Song
                // (Hits, 1999)"; a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                description = title;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                description = audioItem.uri;
            }
        }
        return (description.length() > 0) ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Rebuilds the playlist from the resource arrays in Radio75521_PlaylistManager. An empty
     * playlist with name, modes and owner goes into the manager's shared slot first; the intent
     * then names the arrays to fill it from and asks for a save afterwards. The refresh progress
     * runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evronor.hiphop.Radio75521.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75521_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio75521/radio_playlist_9";
        expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The playlist goes into the shared slot before startService, because the manager works on
        // whatever the slot holds when the intent arrives.
        Radio75521_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75521_track_files);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75521_track_titles);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75521_track_descriptions);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75521_track_types);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Records the sound type and row, then offers the system write-settings screen for this
     * package. onActivityResult picks up the recorded pair when the screen returns. Refusing or
     * cancelling the dialog clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evronor.hiphop"));
                        startActivityForResult(intent, REQUEST_PERMISSION_RINGTONES);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets a system sound once storage write permission is held; the type is 1 for ringtone, 2 for
     * notification and 3 for alarm. Without the permission it either explains first or asks at
     * once, using the type as the request code so onRequestPermissionsResult can map the answer
     * back. The pending pair stays set until that answer arrives.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio75521.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending pair
            // is cleared. A type other than 1, 2 or 3 sets nothing.
            switch (type) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener
            cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument. The
        // cancel listener covers dismissal by back or by an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then stores its name so getShuffleMode returns it even before any playlist
     * exists. commit writes synchronously. A null or empty status shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, then stores its name
     * under PREF_REPEAT_MODE. A null or empty status shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and on
     * PLAYLIST_NOT_LOADED the receiver expands from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evronor.hiphop.Radio75521.PlaylistManager.action.LOAD", null, this,
                Radio75521_PlaylistManager.class);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.evronor.hiphop.Radio75521.PlaylistManager.action.SAVE", null, this,
                Radio75521_PlaylistManager.class);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes into the manager's shared slot before the save intent starts, the same
        // ordering as in expandPlaylist.
        Radio75521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the playing track when the service already plays the same playlist.
    private void syncServicePlaylist(Playlist newServicePlaylist) {
        if ((audioService != null) && (newServicePlaylist != null)) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's old playlist already matches ours, the new playlist keeps its
                // own current index and only the player state is copied.
                if (!oldServicePlaylist.matches(playlist)) {
                    // A service busy with an unrelated playlist is left untouched: the method
                    // returns before setPlaylist.
                    if (!oldServicePlaylist.isSamePlaylist(newServicePlaylist)) {
                        return;
                    }
                    // Finds where the service's current item sits in the new list. The old index
                    // is kept if it still points at that item; otherwise the item is searched
                    // first by identity and then by uri. Example: the service plays the item at
                    // old index 4, which sits at index 2 in the new list, so the new current index
                    // becomes 2.
                    int index = oldServicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(oldServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newServicePlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newServicePlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newServicePlaylist.isValidIndex(index)) {
                        newServicePlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the rows show the service's playing or paused
                // state at once.
                newServicePlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newServicePlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row
     * holds an item, that the item is not a live stream and, for ringtones only, that the phone
     * has cellular service. Each failed check shows a long toast and stops. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setSystemSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager sound type to its display string. Callers pass only
        // TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having cellular service; only a reported
        // PHONE_TYPE_NONE returns false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 there is no runtime write-settings grant, so the method returns true. From
        // API 23 on it asks Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Expands the refresh item's action view as the busy indicator. If the options menu has not
     * been created yet, the request is kept in refreshProgressPending and onCreateOptionsMenu
     * replays it.
     */
    private void startRefreshProgress() {
        boolean success = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            success = true;
        }
        refreshProgressPending = !success;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Collapsing also clears any stored request, so a menu created later does not start the
        // indicator.
        refreshProgressPending = false;
    }

    /**
     * Creates the list adapter on the first call, with this activity as click and context
     * listener, and on later calls only swaps in the current playlist. It then scrolls to the
     * saved position and tries any pending auto-play.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75521);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // Auto-play fires only when the service is stopped, or paused on a different playlist,
            // so a pause on this playlist is not overridden. autoPlayTrack is consumed even when
            // nothing plays.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean servicePlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when both sides exist and the service holds this same playlist. Broadcast
     * handling, the play and pause buttons, and prev and next all depend on it.
     */
    private boolean isServiceOnThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 because no row is fully visible. It also saves the playlist's player state and
     * current index. Runs on every pause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the shown title so onSaveInstanceState can restore it and the Stopped
        // handling can tell whether it is the no_track text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one showing instead of
     * queueing behind it. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the play and pause buttons is visible, and pause shows only while the
        // service is playing this same playlist. Example: the service plays another playlist, so
        // isPlaying is true, yet the play button stays visible here.
        boolean showPause = isPlaying && isServiceOnThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTimeBlinker() {
        // Does nothing until setCurrentTimeText or the progress path has found the time view.
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlinker() {
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        // A stop can come while the time is hidden, so it is shown again.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Resets the seek bar and the time text to zero, looking up the seek bar first if needed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void applyColorTheme(int newColor) {
        // With -1 the icon color comes from the text color of the toolbar theme; if that theme
        // attribute does not resolve, iconColor keeps its previous value. The tint is then derived
        // from iconColor through the same theme. iconColor itself is applied to the play, pause
        // and stop icons and to the title and time text.
        if (newColor == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                iconColor = newColor;
            }
        } else {
            iconColor = newColor;
        }
        tintColor = iconColor;
        {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), iconColor);
            }
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75521_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio75521_activity_title);
        // Inflates the radio controls into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout; a failed inflate hides the stub.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View inflated = controlsView.inflate();
            if (inflated == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The three buttons send their clicks to onClick, which dispatches by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = NameUtils.getNameResId(this);
        }

        // A restored track info dialog and a restored pending item both count as track info in
        // progress. Either one makes the saved playlist load with a maximum age of 0 below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(STATE_START_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a fresh creation that did not start from a notification, so a
        // rotation or a return from a notification does not restart playback.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // plain one is built here from the resource arrays and shown at once. When the manager is
        // already loading or expanding, no new request is made; its result arrives through
        // PlaylistManagerReceiver once onStart registers it.
        if (!Radio75521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75521_track_types, R.array.Radio75521_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no track info involved the saved file may be up to 86400000 ms,
                // one day, old; otherwise 0 is passed.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The plain playlist gets the same name, source type, modes and owner as in
                // expandPlaylist, so later isSamePlaylist checks treat both builds alike.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio75521/radio_playlist_9";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio75521_track_files,
                        R.array.Radio75521_track_titles, R.array.Radio75521_track_descriptions, R.array.Radio75521_track_types);
                resourceExpander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateRecyclerView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; a recreated activity has already
                // restored them from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75521_track_types, R.array.Radio75521_track_files);
            }
            if (Radio75521_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        applyColorTheme(-1);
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

    /**
     * Updates the controls from the service's broadcasts, but only while the service holds this
     * activity's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnThisPlaylist()) {
                return;
            }
            if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evronor.hiphop.extra.STATE");
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // any other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the service's now-playing text, the pause button and a zeroed
                // time. Stopped resets progress and blanks the title unless it is the no_track
                // text. Playing refreshes the whole playback UI. Paused shows play and starts the
                // blinking time.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlinker();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlinker();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are rebound so the per-row playback state
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A real text arriving while the
                // service is stopped is blanked, unless the title already shows no_track. Example:
                // stopped, title "Song A", new text "Song B" gives an empty title.
                String text = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evronor.hiphop.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with what the service is playing,
     * working off the main thread, and rebinds the list on the main thread if any entry changed.
     * The radio field must point at the activity before execute, since doInBackground reads the
     * playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio75521 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean anyChanges = false;
            Playlist playlist = radio.playlist;
            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // returns false.
            if ((playlist == null) || (radio.audioCacheService == null)) {
                return anyChanges;
            }
            boolean useCache = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (radio.audioService != null) {
                // The service's current item counts only when the service is on this playlist;
                // otherwise the placeholder from AudioItem.empty() stands as the current item.
                boolean serviceHasPlaylist = playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentItem = serviceHasPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = playlist.size();
                // The loop checks isCancelled on each pass, so the cancel in onStop ends it early.
                for (int i = 0; !isCancelled() && (i < itemCount); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    boolean isSameTrack = audioItem.isSameAs(currentItem);
                    if (radio.audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                        // A finished entry is marked unfinished when caching is off or when its
                        // cache file is unnamed or missing. Example: cache disabled and file
                        // present gives hasNoData true, so the entry is reset.
                        if (cacheItem.finished) {
                            boolean hasNoData = !(useCache && (radio.audioCacheService != null) && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0) && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                            if (hasNoData) {
                                radio.audioCacheService.setFinished(uri, false);
                                anyChanges = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasData = useCache && (radio.audioCacheService != null) && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0) && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                            if (hasData) {
                                radio.audioCacheService.setFinished(uri, true);
                            } else {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            anyChanges = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, a queued entry is requested for download only if
                        // it is downloadable and not a live stream.
                        if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                radio.audioCacheService.requestDownload(audioItem.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                            if (!serviceHasPlaylist || !isSameTrack) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }
                    }
                    // The service's current track gets STREAMING or PLAYING while playing and
                    // PAUSED while paused. In any other state continue skips it without counting a
                    // change.
                    if (serviceHasPlaylist && isSameTrack) {
                        if (radio.audioService.isPlaying()) {
                            radio.audioCacheService.setStatus(uri, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        } else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        anyChanges = true;
                    }
                }
            } else {
                // With no audio service only the file checks run, and playback states stay as they
                // are.
                int itemCount = playlist.size();
                for (int i = 0; !isCancelled() && (i < itemCount); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    if (radio.audioCacheService.hasEntry(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                        if (cacheItem.finished) {
                            boolean hasData = useCache && (radio.audioCacheService != null) && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0) && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                            if (hasData) {
                                continue;
                            }
                            radio.audioCacheService.setFinished(uri, false);
                            anyChanges = true;
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasData = useCache && (radio.audioCacheService != null) && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0) && (new File(radio.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                            if (hasData) {
                                radio.audioCacheService.setFinished(uri, true);
                            } else {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            anyChanges = true;
                        }
                    }
                }
            }
            return anyChanges;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rebinds only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && changed && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the results of load, expand and save requests from the playlist manager. A loaded or
     * expanded playlist is read from the manager's shared slot and becomes the activity's
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the service is compared with
                // the old playlist. A service with no playlist also counts as the same, so it
                // receives the new one.
                final boolean servicePlaylistIsSame = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever the loaded file holds: getRepeatMode always
                // gives OFF, and shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio75521_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service first carries its current track into the new list, then the rows
                    // are rebuilt, and then the result is saved back through the manager.
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    savePlaylist();
                    if (servicePlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isServiceOnThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlinker();
                    }
                }
            } else if ("com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without the savePlaylist call; the expand intent
                // carried SAVE_AFTER_EXPANDING. The progress stops even when no playlist came
                // back.
                final boolean servicePlaylistIsSame = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio75521_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    if (servicePlaylistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    @Override
    public void onStart() {
        // Binds the audio service with a START intent and registers the three local receivers.
        // onStop nulls every receiver field, so each start makes and registers fresh ones.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. The connection arrives later in
        // audioServiceConnection, so nothing in onStart can rely on audioService being set.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.evronor.hiphop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evronor.hiphop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evronor.hiphop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evronor.hiphop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evronor.hiphop.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this app's process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evronor.hiphop.Radio75521.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the state of a service that is still connected from before; with no service it
        // does nothing.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist on leaving, unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio75521_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The progress loop may be queued on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopTimeBlinker();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only the request was made, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping the cached views makes updatePlaybackUi take the title from the service again
        // after the next start, and the seek bar is looked up afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback cursor are saved on each pause so restoreListPosition can
        // find them.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's status chooses the refresh: EXPANDED expands
        // again from resources, SAVED loads the file with a one-day maximum age, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistState = Radio75521_PlaylistManager.getStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read live from its view only while it is showing.
        // Otherwise the key is not written, and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PENDING, refreshProgressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onDestroy() {
        // A running track info task is cancelled, and the pending item and service references are
        // dropped before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a recorded sound change is retried through
        // setSoundWithPermission, which may then ask for storage permission. If writing is still
        // not allowed, the pending pair is dropped.
        if (requestCode == REQUEST_PERMISSION_RINGTONES) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed by setSoundWithPermission, and a
        // granted first result sets that sound for pendingTrackIndex. The pending pair is cleared
        // for every code, granted or not.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Forces the share item onto the toolbar with its share icon, or removes it when
        // showShareAction is false.
        if (showShareAction) {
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
        // The refresh item is kept only when needRefreshAction is set. Its stored reference lets
        // startRefreshProgress expand it, and a progress requested before the menu existed starts
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu on to the base class overload, with false as the third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, then expands the playlist again from
            // resources.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; without one they fall through
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share: {
                // The share text is the service's now-playing text plus the current item's
                // shareable uri when the service has a track, the playlist's current item through
                // describeTrack otherwise, and a listening_to message with the app name when
                // neither gives text. Example: now playing "Tune" with no shareable url gives the
                // listening_to text for "Tune".
                String description = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, NameUtils.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop goes through the service's own stop action, started as a service intent.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed dialog system builds each dialog once per id. The track info view is kept in
        // trackInfoView so onPrepareDialog and onSaveInstanceState can reach its parts.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dlg, int button) {
                                    // Either closing path clears showingTrackInfo, so the dialog
                                    // is not reopened after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dlg) {
                                    showingTrackInfo = false;
                                }
                            });
                    dialog = builder.create();
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            // Cancelling the progress dialog stops the fetch and removes the
                            // dialog, so the next showDialog builds a fresh one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // For the info dialog, fills in the title and shows each optional section (heading,
        // divider view and text) only when its value is non-empty. For the progress dialog, starts
        // the fetch that fits trackInfoItem.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            View view = trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                TextView textView = (TextView) view;
                // A null or empty title shows track_has_no_title instead.
                String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                textView.setText(text);
            }
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            view = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    TextView textView = (TextView) view;
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            view = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    TextView textView = (TextView) view;
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            view = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    TextView textView = (TextView) view;
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            view = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    TextView textView = (TextView) view;
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            view = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    TextView textView = (TextView) view;
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the new text has been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live streams get listener info from an HTML fetch, unless the uri equals
            // lastBadHtml, in which case the dialog opens at once with empty info. Asset files are
            // read through an asset descriptor, and other items by StreamInfoTask from their uri.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        HtmlInfoListener infoListener = new HtmlInfoListener(this, audioItem);
                        HtmlFetchTask infoTask = new HtmlFetchTask(infoListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ListenerInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    StreamInfoCallback infoCallback = new StreamInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = infoTask;
                        try {
                            String uri = audioItem.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri when the folder
                            // is non-empty. Example: folder "music" and uri "a.mp3" give
                            // "music/a.mp3"; with no folder the path is "a.mp3".
                            String path = ((audioFolder != null) && !"".equals(audioFolder)) ? audioFolder + "/" + uri : uri;
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new InfoFailedRunnable(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new NoInfoRunnable(this));
            }
        }
    }

    /**
     * Receives fetch results and shows the info dialog. The task fields are cleared at once, and
     * the dialog work is posted to the main handler, which removes the progress dialog first.
     * Artist, album and year are blanked, so only the title, listener status and description
     * sections can show.
     */
    void showTrackInfo(final AudioItem item, final ListenerInfo listenerInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String status = "";
                    // ListenerInfo.empty() is compared by reference, so only that exact
                    // placeholder counts as no info.
                    if ((listenerInfo != null) && (listenerInfo != ListenerInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and then the song title. Example: "Station" and "Tune" give "Station",
                        // two line separators, "Tune".
                        trackInfoTitle = (listenerInfo.getSongTitle().length() > 0)
                                ? (item.title + newline + newline + listenerInfo.getSongTitle()) : item.title;
                        // A non-zero status reads as online and zero as offline; the listener
                        // counts, peak, maximum and bitrate follow on separate lines.
                        status += getString((listenerInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += newline;
                        status += getString(R.string.metadata_current_listeners, listenerInfo.currentListeners, listenerInfo.uniqueListeners);
                        status += newline;
                        status += getString(R.string.metadata_peak_listeners, listenerInfo.peakListeners);
                        status += newline;
                        status += getString(R.string.metadata_max_listeners, listenerInfo.maxListeners);
                        status += newline;
                        status += getString(R.string.metadata_bitrate, listenerInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Marking the uri as bad makes isNewHtml skip the fetch for this stream next
                    // time.
                    if ((listenerInfo == null) || (listenerInfo == ListenerInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private boolean isNewHtml(String urlString) {
        // False for a null uri and for the last stream that gave no info.
        return (urlString != null) && !urlString.equals(lastBadHtml);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then hands the playlist to the service and sends its play action
     * with the index. The item is looked up through the adapter, and nothing is sent when that
     * lookup gives null or no service is connected. trackTitleView is cleared so updatePlaybackUi
     * retitles from the service; if the service is not bound, it is bound with the same intent and
     * the UI updates on connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. With a track it shows the service's
        // title (only while the title view has not yet been found), the current position and,
        // while playing, starts the one-second progress loop. In every case the buttons follow
        // isPlaying.
        if ((audioService != null) && isServiceOnThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and starts its current track; without a
                // playlist it sends index 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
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
                // Prev and next go to the service when it plays this playlist. Otherwise only the
                // activity's cursor moves and the rows are rebound, and no playback starts.
                if (isServiceOnThisPlaylist()) {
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
                if (isServiceOnThisPlaylist()) {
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the new state as a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String modeText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, modeText);
                } else {
                    String modeText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, modeText);
                }
            } else if (id == R.id.indicator_repeat) {
                String modeText;
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                // playlist or mode counts as OFF, so the first tap turns on single-track repeat.
                switch (((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        modeText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, modeText);
                        break;
                    case ONE_TRACK:
                        modeText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, modeText);
                        break;
                    case ALL_TRACKS:
                        modeText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, modeText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's group id encodes the action and its item id encodes the row index, and
        // onContextItemSelected decodes both: 6 is track info, 1 ringtone, 2 notification sound, 3
        // alarm sound and 4 share. An invalid row gets no entries.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the action from the group id and the row from the item id. An item id of -1, or
        // an unknown group, goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog, whose onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // The sound types check write-settings access first. Without it the system screen is
            // offered, and the change resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share sends describeTrack's text for the row, or the listening_to message with
                // the app name when the item describes as empty.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, NameUtils.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download then play: builds a play intent for the row with the playlist id and a
                // pending intent that reloads the saved playlist file, then passes it to the cache
                // service's download, or to a DOWNLOAD intent when the cache service is not bound.
                // Each PendingIntent gets its own request code from IdGenerator, so two requests
                // whose intents differ only in extras are not merged.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evronor.hiphop.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX", Radio75521_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.evronor.hiphop.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio75521_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
                                intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only, through the bound cache service or a DOWNLOAD intent with
                // AUTOPLAY false. Live streams and non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track on this same
                // playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the row's cached playback progress to 0, stopping playback first when the
                // row is the current track here. The rows are rebound only if something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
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
            case 19:
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.evronor.hiphop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int audioHeaderColor, int accentColor) {
        // A header color of -1 leaves the control bar background unchanged. The accent color goes
        // to applyColorTheme, where -1 means the toolbar theme decides.
        if (audioHeaderColor != -1) {
            toolbarColor = audioHeaderColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(accentColor);
    }
}
