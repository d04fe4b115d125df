/*
 * Shows a list of audio items with play, pause and stop controls, and keeps that screen in step
 * with an AudioService that receives play, pause, stop, previous and next requests as intents. The
 * playlist is either built at once from resource arrays in onCreate or, when it is expandable,
 * loaded and expanded by a separate playlist-manager service whose results come back as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers
 * three receivers, and onStop unbinds, unregisters and saves an expandable playlist, so live
 * updates only flow between those two calls. Row context-menu actions show track details in
 * managed dialogs filled by background tasks, set a sound through a chain of permission requests,
 * share text, or hand downloads to the cache service. Shuffle and repeat choices are stored in
 * shared preferences and copied onto the local playlist and the service.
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

public class Radio75516 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {
    /**
     * Keys for the saved-instance Bundle. Each is written in onSaveInstanceState and read back in
     * onCreate, so renaming one loses state saved under the old key.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_DIALOG_SHOWING = "ShowingTrackInfo";
    private static final String BUNDLE_DIALOG_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_DIALOG_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_DIALOG_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_DIALOG_YEAR = "TrackInfoYear";
    private static final String BUNDLE_DIALOG_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_DIALOG_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_DIALOG_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_CREATE_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Preference keys. The first two live in the named file from getAudioPreferences, and the last
     * three in the activity's own getPreferences file, which saveListState writes and
     * restoreListScroll reads.
     */
    private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * PLAYLIST_NAME is the FILENAME extra for every load, expand and save request to the playlist
     * manager. PLAYLIST_FILE is the name given to playlists built here.
     */
    private static final String PLAYLIST_NAME = "Radio75516_playlist.json";
    private static final String PLAYLIST_FILE = "Radio75516/radio_playlist_5";
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * One day in milliseconds, sent as the MAX_AGE_MILLISECS extra when loading the saved
     * playlist. onCreate sends 0 instead while a track-info dialog or fetch is being restored.
     */
    private static final long MILLISEC_PER_DAY = 86400000L;
    /**
     * These three values serve at once as context-menu group ids, runtime-permission request codes
     * and the type argument of requestStoragePermissionAndSet, which maps each one to a
     * RingtoneManager type.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings page. onActivityResult matches it to resume the
     * stored ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Delay in milliseconds between runs of progressUpdater while a track plays.
     */
    private static final int PROGRESS_UPDATE_RATE = 1000;
    /**
     * Marker for no explicit colour. applyColorTheme then takes the toolbar theme's text colour,
     * and onToolbarSwatchReady leaves the control bar background unchanged.
     */
    private static final int TOOLBAR_DEFAULT_COLOR = -1;
    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Player type written onto the service and into the play and start intents.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * Context-menu group for the track-info entry. onContextItemSelected dispatches on the group
     * id and reads the row index from the item id.
     */
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int MENU_ID_SHUFFLE_ON = R.id.shuffle_mode_on;
    private static final int MENU_ID_SHUFFLE_OFF = R.id.shuffle_mode_off;
    private static final int MENU_ID_REPEAT_OFF = R.id.repeat_mode_off;
    private static final int MENU_ID_REPEAT_SINGLE = R.id.repeat_mode_single;
    private static final int MENU_ID_REPEAT_ALL = R.id.repeat_mode_all;

    private static boolean enabled = true;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string by the audio receiver.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first connection,
     * so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When null, the download and delete actions of the context menu send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * State of the track-info dialog: the text for each section, the scroll offset, the item whose
     * details are being fetched and the task fetching them. All of it is saved with the instance
     * state so a recreated screen can show the same content again.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream for which no listener data was returned. hasNewHtml compares
     * against it so the same stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch not started from a notification. It is consumed by
     * whichever of onServiceConnected and setupPlaylistView first sees both a playlist and a
     * service, which plays track 0 if the service is idle.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh-progress state. A start request made before the options menu exists sets
     * progressPending, and onCreateOptionsMenu applies it once the item is found; refreshNeeded
     * keeps the refresh entry in the menu.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is up. Its OK button and cancel clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name, looked up once in onCreate and used in the fallback share text.
     */
    int appNameResId = -1;
    /**
     * A ringtone request waiting on a permission prompt or the settings page. Both go back to -1
     * once it is carried out, refused or cancelled, and -1 in either one stops onActivityResult
     * from resuming it.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;
    private int tintColor = 0xDFFFFFFF;
    private int altTintColor = 0xDFFFFFFF;
    /**
     * Binding is set when bindService is called and Bound when the connection arrives. onStart
     * binds only when both are false, and onStop unbinds when either is true, so a bind still in
     * progress is released too.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Switches for the context-menu entries. With the values set here, only the share entry of
     * these four is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blinker tick to flash the current-time view while paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played once
     * the service and playlist are both present and then reset to -1, so it fires only once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. The cast ties this connection to
            // ServiceBinder, so a binder of any other type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // The controls are refreshed before the playlist checks below, so they first show
            // whatever the service was already doing.
            syncWithService();
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds the same playlist, the screen adopts the service's instance so
            // both share one current index and player state. If the service has no playlist or an
            // empty one, this screen's list is handed over instead. A different non-empty playlist
            // in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on another
                // playlist. Example: paused on this same playlist gives false, so a track the user
                // paused is not replaced.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual);
                // A track named by the launching intent takes priority over the first track. Both
                // requests are cleared either way, so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference is kept until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Opens the cache file, then asks the service to load the entries stored under this
            // screen's own cache name.
            cacheService.openFile(AUDIO_CACHE_FILE);
            cacheService.requestLoad("Radio75516_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheController = null;
        }
    };
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view if it was hidden and hides it if it was shown. stopBlinking
            // forces it visible afterwards, so the blink never ends in its hidden phase.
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
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position and reschedules itself every PROGRESS_UPDATE_RATE ms only while
            // the service plays, so it ends by itself after a pause or stop. It posts on the seek
            // bar when there is one and on the time view otherwise; onStop removes pending runs
            // from both.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows 0:00 in the time view.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_RATE);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_RATE);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. For example, title "Song", album "Hits", no artist and
     * year "1994" give "Song (Hits, 1994)", and a title alone gives "Song". A shareable link
     * adds a space and the uri. With an empty title the uri is used alone. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year are joined with ", " in that order, skipping empty ones.
                // Example: no album, artist "Ann" and year "2001" give "Song (Ann, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.hasShareableUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    private void requestStoragePermissionAndSet(int type, int position) {
        // The request is stored first because the permission callbacks only get the request code
        // back. The type doubles as that code, and the index is read from pendingTrackIndex.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // Without storage permission the work is deferred: either straight to the system prompt,
        // or, when the platform asks for a rationale, behind a confirm dialog whose OK shows the
        // prompt.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio75516.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            // Cancel, any other button and dismissing the dialog all drop the
                            // stored request, so a later permission result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: the group value is mapped to its RingtoneManager type and
            // the sound is set now. A type matching no case only clears the stored request.
            switch (type) {
                case RINGTONE: {
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND: {
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_REQUEST: {
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved playlist file. The answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.evronor.hiphop.Radio75516.PlaylistManager.action.LOAD", null, this,
                Radio75516_PlaylistManager.class);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ListenerInfo info) {
        // The fetch is over, so the task and item are dropped at once. That keeps a later
        // onSaveInstanceState from storing the item as a fetch still in progress.
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog swap is posted through handler, which was created with the activity, so
            // removeDialog and showDialog run on the activity's own thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Recording the uri is what makes hasNewHtml false for this stream the next
                    // time its info is asked for.
                    if (info == null || info == ListenerInfo.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes onto the local playlist and the service's playlist, which may be the same
        // object, and into preferences so resolvePlaylistMode returns it for later builds.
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
        // commit() writes the preference synchronously before the toast is shown. A null or empty
        // message, as the menu paths pass, keeps the change silent.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike the shuffle mode, repeat is handed to the service through its setter rather than
        // set on its playlist. Playlists built or loaded in this file start at RepeatMode.OFF
        // whatever value is stored.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only the ListenerInfo.empty() instance itself counts as no data, since the check compares
     * references. For example, item "Radio X" and song "Track" give "Radio X", two line
     * separators, then "Track". Artist, album and year are cleared, and the description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, ListenerInfo info) {
        String shoutcastText;
        if (info != null && info != ListenerInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The stream section has five lines: online or offline (a non-zero status reads as
            // online), current and unique listeners, peak, maximum and bitrate, each from its own
            // format string.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument. The
        // cancel listener covers a dismissal by back press or an outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause share one slot, so when both buttons exist exactly one is visible. Pause
        // shows only while playing and while the service holds this screen's playlist, so playback
        // from another list leaves Play showing here.
        boolean showPause = playing && isCurrentPlaylistActive();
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

    private boolean cachedFileExists(String fileName) {
        // True only for a non-empty name whose path, as resolved by the cache service, exists on
        // disk. It is false while no cache service is set.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private boolean hasNewHtml(String html) {
        // False for null and for the uri stored in lastBadHtml. A null lastBadHtml lets every
        // non-null uri through.
        return html != null && !html.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // First step of setting a sound where the platform needs the user to allow writing system
        // settings. OK opens the settings page, and onActivityResult later resumes the stored
        // request with the storage permission step.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri points the settings page at this app's own entry.
                        intent.setData(Uri.parse("package:com.evronor.hiphop"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Carries the current track position and player state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist differs from the activity's old one, the current
                // track is carried over only if the service list is the same playlist as the new
                // one; otherwise the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is used only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. Example: the playing uri sits at 5 in the
                    // new list, so 5 becomes the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, and the new list
                // then replaces the service's one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyColorTheme(int color) {
        // With the default marker the tint comes from the toolbar theme's text colour; if the
        // theme attribute is not set, the previous tint is kept.
        if (color == TOOLBAR_DEFAULT_COLOR) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        altTintColor = tintColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            altTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN draws the tint in the icon's own shape, replacing its colour but keeping its
            // transparency.
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtoneForItem(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream.
        // The first failure shows a long toast and stops. type must be one of the three
        // RingtoneManager types, since getRingtoneTypeName throws for any other value.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // A plain ringtone needs a telephony radio, while notification and alarm sounds do
                // not. The work itself goes to SetRingtoneService with the item, the playlist
                // folder and the type.
                if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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

    private void playTrack(int index) {
        // The index is set on the local playlist first; playback then goes ahead only if the
        // adapter has an item at that index and the service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes syncWithService look it up again and write the
            // new now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected finishes the sync.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncWithService();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view can't be found, so onSaveInstanceState still
        // stores the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps a RingtoneManager type to its display name for the toasts; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The resource arrays for files, titles, descriptions and types go to the playlist manager
        // in extras. A builder without resources is set as the manager's current playlist
        // beforehand, carrying the name, shuffle mode, repeat OFF and owner class. The answer
        // arrives as PLAYLIST_EXPANDED or ERROR, and both end the refresh progress started at the
        // end.
        Intent intent = new Intent("com.evronor.hiphop.Radio75516.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75516_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_FILE;
        builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio75516_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75516_track_files);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75516_track_titles);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75516_track_descriptions);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75516_track_types);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void setupPlaylistView() {
        // The adapter is created on first use and afterwards only given the new playlist. The
        // saved scroll row is then restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75516);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // The playlist may arrive before or after the service binding, so the same auto-play check
        // sits here and in onServiceConnected. The flags cleared after it make it run only once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                return;
            } else {
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences file for the shuffle and repeat modes, separate from the
        // getPreferences file used for the list scroll.
        return getSharedPreferences("com.evronor.hiphop.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        // The stored preference wins, then the local playlist, then the service, then SEQUENTIAL.
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        String storedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE_KEY, null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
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

    private void restoreListScroll() {
        // Scrolls to the row stored by saveListState, or to the top when nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0. The player state and current index are stored too when a playlist exists.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // Stops only when the time view exists, and then forces it visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCurrentPlaylistActive() {
        // True when the service is connected and holds the same playlist as this screen. Most
        // control and broadcast handling checks it, so playback of another list is not shown here.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no user grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean hasPhoneService() {
        // A device that reports PHONE_TYPE_NONE, such as one without a telephony radio, is treated
        // as unable to use a ringtone; a missing TelephonyManager counts as having one.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // Expands the refresh item's action view when the menu already exists. Otherwise
        // progressPending is set so onCreateOptionsMenu starts it once the item is found.
        boolean progress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progress = false;
        } else {
            progress = true;
        }
        progressPending = progress;
    }

    private void stopRefreshProgress() {
        // The pending flag is cleared as well, so a menu created later shows no progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void syncWithService() {
        // Brings title, time and buttons in line with the service, and only when it holds this
        // screen's playlist.
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
                // The title is refreshed only when trackTitleView is null, which is why playTrack
                // and onStop clear that field.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
                // Schedules progressUpdater while playing; from then on it reschedules itself.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_RATE);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static current-playlist slot, set
        // before the intent is sent, and saved under PLAYLIST_NAME.
        Intent intent = new Intent("com.evronor.hiphop.Radio75516.PlaylistManager.action.SAVE", null, this,
                Radio75516_PlaylistManager.class);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Radio75516_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int index) {
        // Each entry uses its feature's group id and the row index as item id, which
        // onContextItemSelected splits apart again. The info entry appears only when the row has
        // an item, and the ringtone entry also needs a telephony radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
                contextmenu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextmenu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(ALARM_PERMISSION_REQUEST, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75516_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page: with the permission granted and a request still
        // stored, the flow moves on to the storage permission step; without it the request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts at the playlist's
            // current index, or 0 with no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", PLAYER_TYPE);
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
                // Prev and next go to the service only when it holds this playlist. Otherwise they
                // only move the local selection and redraw the list, without starting playback.
                if (isCurrentPlaylistActive()) {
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
                if (isCurrentPlaylistActive()) {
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
                // The toggle starts from the resolved mode, so the stored preference decides; any
                // mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = resolvePlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or mode counts
                // as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id carries the row index set in onCreateTrackContextMenu and the group id
        // carries the action. An id of -1 is passed to the superclass.
        int position = menuitem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuitem);
        }
        switch (menuitem.getGroupId()) {
            // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case AUDIO_CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            // Each sound type needs write-settings permission first and storage permission second.
            // A missing write-settings grant starts the chain at the settings page; otherwise it
            // starts at the storage step.
            case RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, position);
                    }
                }
                break;
            }
            case NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;
            }
            // Share text falls back to the listening_to string with NameUtils.getName(this,
            // appNameResId) when the built text is empty.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            String content = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, NameUtils.getName(this, appNameResId)) : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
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
            }
            // Download with autoplay. The PendingIntent carries PLAY for this index, plus a second
            // PendingIntent that reloads the playlist. Each one gets its own IdGenerator.next()
            // code. PendingIntents that differ only in extras count as equal, and with flags 0 the
            // existing one would be reused with its old extras.
            case 11: {
                boolean handled = false;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("com.evronor.hiphop.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75516_PlaylistManager.getKeyPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.evronor.hiphop.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio75516_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a cache service set, the download is requested directly.
                            // Otherwise an intent carries the same uri, autoplay flag and
                            // PendingIntent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            handled = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (handled) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            // Queues a download without autoplay for an item that is downloadable and not a live
            // stream, by a direct call or by an intent when no cache service is set.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evronor.hiphop.extra.FROM_URI", item.uri);
                            intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the cache service; without it the selection has no
            // effect.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups start the row's track the same way a row click does.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds. For any other row the selection is still reported as handled.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // When the row is the service's current track, playback stops and its stored progress
            // is reset to 0. For any other row only the progress reset is done, and only with a
            // cache service. The list redraws when either path ran.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, by a direct call or by a DELETE intent when no cache
            // service is set.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.evronor.hiphop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evronor.hiphop.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuitem);
            }
        }
        // Every group handled above reports the selection as consumed, even when its checks let
        // nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio75516_activity_title);
        // Inflates the radio control bar into the stub. An inflated id of -1 makes the inflated
        // layout keep its own id, and a null inflate result hides the stub.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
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
        // The layout must contain the recycler view; it is dereferenced here and in other methods
        // without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = NameUtils.getNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // Restores dialog and refresh state. A stored trackInfoItem means a fetch was running,
        // which also counts as restoring track info, so the playlist load below is sent with 0
        // instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_DIALOG_SHOWING);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(BUNDLE_DIALOG_TITLE);
            trackAlbum = savedInstanceState.getString(BUNDLE_DIALOG_ALBUM);
            trackArtist = savedInstanceState.getString(BUNDLE_DIALOG_ARTIST);
            trackYear = savedInstanceState.getString(BUNDLE_DIALOG_YEAR);
            trackShoutcast = savedInstanceState.getString(BUNDLE_DIALOG_SHOUTCAST);
            trackDescription = savedInstanceState.getString(BUNDLE_DIALOG_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_DIALOG_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_CREATE_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Playing the first track is only for a fresh launch. Recreation after a rotation, or a
        // launch from the notification, leaves the service's playback alone.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast delivers the playlist later. Otherwise an expandable list is loaded from its
        // saved file, and a fixed list is built at once from the resource arrays.
        if (!Radio75516_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio75516_track_types, R.array.Radio75516_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISEC_PER_DAY : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_FILE;
                builder = builder.withResources(this, R.array.Radio75516_track_files, R.array.Radio75516_track_titles,
                        R.array.Radio75516_track_descriptions, R.array.Radio75516_track_types);
                builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                builder.shuffleMode = resolvePlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        } else {
            // After recreation the flags come from the bundle; only a fresh start recomputes them
            // here. If the manager is expanding, the refresh progress is resumed.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio75516_track_types,
                        R.array.Radio75516_track_files);
            }
            if (Radio75516_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies the theme's default tint before any toolbar swatch arrives.
        applyColorTheme(TOOLBAR_DEFAULT_COLOR);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused, and onPrepareDialog fills them each
        // time they are shown. The progress dialog is removed after each fetch, so the next
        // request builds a new one.
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_GETTING_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears
                // trackInfoItem, so onSaveInstanceState does not store it as a fetch in progress.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * The refresh entry stays only for expandable lists (refreshNeeded). A progress request made
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // A visible share entry is pinned to the toolbar with its icon; a hidden one is removed
        // from the menu.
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the item and the service reference; the binding
        // itself was released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll row first, then re-expands the resource list, which shows progress
            // until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries need a playlist; without one the item goes on to the superclass.
            case MENU_ID_REPEAT_ALL: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case MENU_ID_REPEAT_OFF: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case MENU_ID_REPEAT_SINGLE: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Uses the service's now-playing text when it has a track, skipping the no_track
            // placeholder and adding the current item's shareable uri. Otherwise the playlist's
            // current item is used through buildNowPlayingText. Example: now playing "Song" with
            // shareable uri U gives listening_to("Song"), a space and U. Empty text falls back to
            // listening_to with the app name.
            case R.id.share: {
                String content = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUrl()) {
                        if (content.length() > 0) {
                            content = content + " ";
                        }
                        content = content + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    content = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = content.length() == 0
                        ? getString(R.string.listening_to, NameUtils.getName(this, appNameResId)) : content;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries act and then return false, so the superclass also sees them.
            case MENU_ID_SHUFFLE_OFF: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case MENU_ID_SHUFFLE_ON: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved each time the screen leaves the foreground, so
        // restoreListScroll can return to it.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only when the text is non-empty, and hides all three otherwise.
                // An empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, so it runs after the
                            // dialog has laid out its content and the height to scroll into is
                            // known.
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
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_INFO: {
                // Preparing the progress dialog starts the fetch. Live streams go to the
                // listener-info query, assets are read from the app's assets, and everything else
                // goes to StreamInfoTask with its uri.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network query. It
                        // gets ListenerInfo.empty(), which leaves the stream section of the
                        // dialog hidden.
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                                @Override
                                public void onStreamInfo(ListenerInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ListenerInfo.empty());
                        return;
                    }
                    trackInfoItem = item;
                    // The listener fills the dialog fields from the read tags, falling back to the
                    // item's own title and description when a tag is empty, and posts the dialog
                    // swap through handler.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(AudioItem info) {
                            // Tags that can't be read (null) count as empty ones.
                            final AudioItem tags = info != null ? info : AudioItem.empty();
                            final String title = tags.title, album = tags.album, artist = tags.artist,
                                    year = tags.year, description = tags.description;
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = description != null && description.length() > 0
                                                ? description : item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                    // empty folder opens the uri as it is. An IOException from openFd ends the
                    // fetch and closes the progress dialog.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String audioFile = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String path = playlistFolder != null && !"".equals(playlistFolder)
                                    ? playlistFolder + "/" + audioFile : audioFile;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no item, for example after the fetch was cancelled, the progress dialog is
                // only closed. The removal is posted so it runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the group values. On a grant, the stored index is set as the matching
        // sound type; the stored request is cleared whatever the outcome, including codes passed
        // to the superclass.
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after onStop, an expandable list is brought up to date: EXPANDED triggers a
        // new expansion, SAVED a reload with the one-day limit, and any other status keeps the
        // current list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio75516_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISEC_PER_DAY);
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
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackInfoItem is present only while a fetch is running; storing it lets a recreated
        // screen know that one was in progress.
        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_DIALOG_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last known value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_DIALOG_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_DIALOG_TITLE, trackTitle);
        outState.putString(BUNDLE_DIALOG_ALBUM, trackAlbum);
        outState.putString(BUNDLE_DIALOG_ARTIST, trackArtist);
        outState.putString(BUNDLE_DIALOG_YEAR, trackYear);
        outState.putString(BUNDLE_DIALOG_SHOUTCAST, trackShoutcast);
        outState.putString(BUNDLE_DIALOG_DESCRIPTION, trackDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS, progressPending);
        outState.putBoolean(BUNDLE_CREATE_REFRESH, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE starts the service if it is not running, and the START action and
        // player type ride on the bind intent.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.evronor.hiphop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them. Each is created once per start and released in onStop.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls right away from the service reference already held;
        // onServiceConnected refreshes them again once the new binding arrives.
        syncWithService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on leaving, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio75516_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (currentTimeView != null) {
            // Removes pending progressUpdater runs from both views it may be posted on, so no
            // update runs while stopped.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes the next start look the views up again and lets syncWithService
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int colorOnPrimary) {
        // A real swatch colours the control bar background. The colour on it always becomes the
        // new tint, and the default marker falls back to the theme colour.
        if (primaryColor != TOOLBAR_DEFAULT_COLOR) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(colorOnPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is connected and either has no playlist or has the same
                // one as the old local list. This is checked before the local list is replaced.
                // Example: a service holding another screen's list gives false, so that list is
                // not replaced.
                boolean playlistWasActive = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist loadedPlaylist = Radio75516_PlaylistManager.getCurrentPlaylist();
                // The loaded list gets repeat OFF and the resolved shuffle mode, is matched to the
                // service's current track, shown, and saved back through the manager.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    savePlaylist();
                    if (playlistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    syncWithService();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // When no saved list could be loaded, the list is expanded from the resource arrays.
            if ("com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a loaded list but not saved here, since the expand request already
            // asked for a save after expanding; the refresh progress then ends.
            if ("com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasActive = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist loadedPlaylist = Radio75516_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (playlistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Of the remaining actions only ERROR acts, and only with status ERROR_EXPANDING,
            // which ends the refresh progress. valueOf throws for a status name that is not a
            // PlaylistStatus constant.
            if (!"com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evronor.hiphop.Radio75516.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");
                if (statusName != null) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started elsewhere is not mirrored here.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState name; valueOf throws for a missing or
                // unknown name.
                String stateText = intent.getStringExtra("com.evronor.hiphop.extra.STATE");
                intent.getIntExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing already shows Pause and resets the time to 0:00. Stopped resets
                    // progress and blanks the title unless it shows no_track. Playing resyncs,
                    // which restarts progressUpdater. Paused shows Play and blinks the time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        syncWithService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every row is redrawn after a state change, so each row's state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a real title is
                // blanked unless the title already shows no_track, which matches what the Stopped
                // case leaves.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // An ERROR broadcast shows its message in the title view.
            if (!"com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evronor.hiphop.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields the task reads and whose cache service it updates; it has to be
         * set before the task runs.
         */
        Radio75516 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache entry is changed, so onPostExecute redraws the list only
            // then.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the service connected, entries are also matched against the playing track.
                // Without it, only the finished flags and DOWNLOADED entries are checked against
                // the files on disk.
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop stops the
                    // loop between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.hasEntry(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            // A finished entry whose file is missing, or with caching turned off,
                            // is marked unfinished. A DOWNLOADED entry not yet finished becomes
                            // finished if its file exists and otherwise goes back to NONE.
                            if (cacheItem.finished) {
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setFinished(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setFinished(itemUri, true);
                                } else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED entry is requested again when it is
                            // downloadable and not a live stream. A PLAYING or STREAMING entry
                            // that is not the service's current track is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!activePlaylist || !isCurrentTrack)) {
                                activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves it
                        // unchanged.
                        if (activePlaylist && isCurrentTrack) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(itemUri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Same disk checks as above, without the player-state matching, since there is
                    // no service to compare with.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.cacheService.hasEntry(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.finished) {
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFinished(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setFinished(itemUri, true);
                                } else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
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
            // A cancelled task leaves the list alone, even if some entries were changed before the
            // cancel.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
