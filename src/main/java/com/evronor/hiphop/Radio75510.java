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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context listener for the adapter. refreshPlaylistAdapter passes this three times to
 * AudioListAdapter, so the row callbacks land in onItemClick and onCreateTrackContextMenu below.
 */
public class Radio75510 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {

    private static boolean enabledByDefault = true;
    /**
     * A static helper shared by every instance; isParentReachable asks it, with the "material"
     * argument, whether a parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new ThemeHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from NameUtils, and the share code uses it to
     * put the app name in the fallback "listening to" text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * Both pending fields hold -1 when nothing waits. requestSetSound and requestWriteSettings set
     * them, and they are read back after the permission or settings round trip in
     * onRequestPermissionsResult and onActivityResult. Every cancel path resets them, so a late
     * result cannot apply to a stale position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemPosition = -1;
    private AudioCacheApi audioCacheApi;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * The initial STREAM value is overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is created lazily and reused by showToast, so rapid toggles replace its text
     * instead of queueing several toasts.
     */
    private Toast statusToast = null;
    private int themeColor = -536870913;
    private int tintColor = -536870913;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceStarting marks that bindService
     * was already called while the connection is still pending. onStart checks both so it never
     * binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    /**
     * playTrack also sets this before binding, so that an onStop arriving before the connection
     * completes still calls unbindService.
     */
    private boolean serviceStarting = false;
    /**
     * Bound in onStart (and in playTrack when not yet bound); this callback reconciles the
     * activity's playlist with the one the service already holds and performs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service hands back a ServiceBinder whose serviceRef yields the service instance;
            // the null checks that follow cover the case where get() yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceRef.get());
            serviceBound = true;

            // The UI is refreshed first so that the title, time and buttons show the service's
            // current state before the playlist handover below.
            updatePlaybackUi();
            // Blinking of the elapsed time only starts for a pause on this activity's own
            // playlist, because the receiver ignores broadcasts about other playlists and would
            // never stop it.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // Playlist handover: when the service already holds a non-empty copy of the same
            // playlist, the activity adopts the service's instance so both share one current index
            // and state. When the service has none or an empty one, the activity's playlist is
            // pushed to it. When the service holds a different non-empty playlist, nothing is
            // exchanged here.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // After this assignment the adapter is pointed at the service's
                            // instance as well, so the rows highlight the track the service is
                            // actually on.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service had no usable playlist, so this screen's playlist becomes
                        // its queue; auto-play is turned off so that taking the playlist does not
                        // start sound by itself.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // The comparison is redone after the handover, because the service's playlist
                    // may have just changed in the lines above.
                    boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play may only take over a stopped player, or one paused on a different
                    // playlist. For example, paused on another station gives playlistsAreEqual
                    // false, so mayAutoPlay is true; paused on this playlist gives false, and the
                    // user's paused track is left alone.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual);
                    // An explicit index from the launching intent's "AutoPlayTrack" extra wins
                    // over the generic start-on-launch flag. Both flags are cleared whether or not
                    // playback started, so auto-play is tried at most once.
                    if (autoPlayTrackIndex >= 0) {
                        if (mayAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        // Without an explicit index, the first entry of the list is played.
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Set and cleared by cacheConnection; audioCacheService keeps the instance obtained from the
     * binder.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect, the cache service is told to open its data file and then to load this screen's
     * own cache file; the disconnect side only clears the flag and the API handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            audioCacheApi = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = ((AudioCacheService) binder.serviceRef.get());
            cacheServiceBound = true;

            // The shared cache file is opened before the per-screen file is requested, following
            // the order the service receives the two calls.
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio75510_cache.dat");
        }
    };
    /**
     * These strings are the contents of the track info dialog (id 2). They are written by the
     * fetch callbacks and saved in onSaveInstanceState, so the dialog can be refilled after the
     * activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the resource playlist needs expansion through Radio75510_PlaylistManager. It
     * decides between loading through the service and building directly in onCreate, and gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification (see onCreate); it is
     * consumed by the first successful auto-play check.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up. It is kept
     * in instance state so onCreate knows a fetch was in progress; the fetch callbacks and cancel
     * paths reset it to null.
     */
    AudioItem trackInfoItem;
    /**
     * Each tick flips the elapsed-time text between visible and invisible; the controller is
     * started on pause and stopped on prepare, play, stop and onStop. Starting from blinkVisible
     * false, the first tick hides the view and sets the flag true, and the second tick shows it
     * again.
     */
    private BlinkHandler blinkController = new BlinkHandler(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after applying it, so the next tick does the opposite of
                // this one.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries are off and
     * sharing is on. onContextItemSelected checks the same flags again, so a stale menu item
     * cannot bypass them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The list this screen shows. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, or by the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    private boolean blinkVisible = false;
    /**
     * Polls the service once a second while it plays. It reschedules itself only when isPlaying()
     * is still true, so a pause or stop ends the loop after one more update. A position of -1
     * means nothing is loaded, and the time resets to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // When the seek bar exists it drives the schedule; otherwise the time view
                    // posts the next tick, because View.postDelayed needs some attached view.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posting only while playing is what stops the loop; onStop also removes
                    // any queued tick from both views.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // This path has no seek bar, so only the text is updated; setCurrentTimeText
                    // looks currentTimeView up before it is used for posting.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * The refresh action of the options menu. It is null until onCreateOptionsMenu runs, and stays
     * null when no refresh is needed, which is why progressPending exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the menu existed;
     * onCreateOptionsMenu replays it, and instance state keeps it across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists (see
     * onCreate).
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be showing. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState keeps it.
     */
    boolean showingTrackInfo;
    /**
     * The uri of the last live stream whose metadata fetch returned null. It is written from the
     * fetch callback, and isNewHtml compares against it so that the failed stream is not fetched
     * again.
     */
    volatile String lastFailedHtml;
    /**
     * The running metadata fetch, if any; it is cancelled in onDestroy and when the progress
     * dialog is cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate; -1 until a Display was obtained.
     */
    private int displayRotation = -1;
    /**
     * The vertical scroll offset of the info dialog. It resets to 0 for each new fetch, is read
     * from the ScrollView when state is saved, and is reapplied once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track index from the launching intent, or -1. It is consumed by onServiceConnected or
     * refreshPlaylistAdapter, whichever finds both the playlist and the service present.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Builds the share text for one item as title, then album, artist and year in parentheses,
     * then the uri when it is shareable, wrapped in the listening_to string. Example: title
     * "Song", no album, artist "A", year "1999" gives "Song (A, 1999)". A title-less item falls
     * back to its bare uri. A null or empty result stays "" so callers can substitute their own
     * text.
     */
    private String describeNowPlaying(AudioItem item) {
        String retval;
        retval = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String releaseDate = item.year;
                boolean albumHasLength = album != null && album.length() > 0;
                boolean artistHasLength = artist != null && artist.length() > 0;
                boolean releaseDateHasLength = releaseDate != null && releaseDate.length() > 0;
                // Parentheses are added only when at least one of the three parts has text, so a
                // bare title is never followed by "()".
                if (albumHasLength || artistHasLength || releaseDateHasLength) {
                    trackTitle += " (";
                    if (albumHasLength) {
                        trackTitle += album;
                        if (artistHasLength) {
                            trackTitle += ", " + artist;
                        }
                        if (releaseDateHasLength) {
                            trackTitle += ", " + releaseDate;
                        }
                    } else {
                        if (artistHasLength) {
                            trackTitle += artist;
                            if (releaseDateHasLength) {
                                trackTitle += ", " + releaseDate;
                            }
                        } else {
                            if (releaseDateHasLength) {
                                trackTitle += releaseDate;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                // The link is appended only when a title exists; the title-less branch below
                // already uses the uri as the whole text.
                if (item.hasShareableUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                retval = trackTitle;
            } else {
                // Without a title the uri alone is used, and it is neither wrapped in parentheses
                // nor checked with hasShareableUrl.
                String itemUrl = item.uri;
                if (itemUrl != null) {
                    if (itemUrl.length() > 0) {
                        retval = item.uri;
                    }
                }
            }
        }
        // Only a non-empty description is wrapped in listening_to; the empty string passes through
        // so the share handler can detect it and use the app name.
        return retval.length() > 0 ? getString(com.evronor.hiphop.R.string.listening_to, retval) : retval;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored rather than
        // passed on to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * type is 1, 2 or 3 (ringtone, notification, alarm). It is both the context menu group and the
     * permission request code. position is the list index, kept in pendingItemPosition until the
     * permission result arrives.
     */
    private void requestSetSound(int type, int position) {
        pendingPermissionRequest = type;
        pendingItemPosition = position;
        // The sound is copied to external storage, so WRITE_EXTERNAL_STORAGE must be granted
        // first. If it is missing, the rationale dialog comes before the system prompt when
        // Android asks for one; otherwise the prompt appears directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request code equals type (1 to 3), which onRequestPermissionsResult maps back to
            // the ringtone, notification or alarm type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.evronor.hiphop.R.string.file_save_permission_request),
                        new Dialog.OnClickListener() {
                            @SuppressWarnings("synthetic-access")
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        // pendingPermissionRequest still equals type here, because
                                        // the dialog's listeners are the only other writers and
                                        // they clear it only on the negative path.
                                        ActivityCompat.requestPermissions(Radio75510.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                    }
                                    break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        // The negative button and any other button both abandon
                                        // the request, leaving nothing for a later permission
                                        // result to act on.
                                        pendingPermissionRequest = -1;
                                        pendingItemPosition = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @SuppressWarnings("synthetic-access")
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt appears at once and the result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is set immediately and the pending fields
            // are cleared, as no callback will arrive.
            if (type == 1) {
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            } else if (type == 2) {
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            } else if (type == 3) {
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            }
            pendingPermissionRequest = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillis as its age
     * limit. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.evronor.hiphop.Radio75510.PlaylistManager.action.LOAD", null, this, Radio75510_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75510_playlist.json");
        loadPlaylistIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * A background pass that reconciles cache records with the files on disk and with the live
     * playback state. It returns whether anything changed, so onPostExecute redraws the list only
     * when needed. Both loops check isCancelled() per item, so onStop's cancel(true) ends the pass
     * early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity whose playlist and services the pass reads; its playlist, audioService and
         * audioCacheService fields are read on the background thread.
         */
        Radio75510 radio;

        @Override
        protected final Boolean doInBackground(Void[] voids) {
            // Stays false when the playlist or the cache service is missing, and the pass then
            // does nothing.
            boolean anyChanges = false;

            // Both the playlist and the cache service are required, because every check below is a
            // cache lookup for a playlist url.
            if (radio.playlist != null && radio.audioCacheService != null) {
                final boolean useCache = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // When the service plays another playlist, a placeholder empty item stands in
                    // for its current item; the later checks also require playlistIsCurrent, so no
                    // entry of this list is marked as playing then.
                    boolean playlistIsCurrent = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int audioItemCount = radio.playlist.size();
                    // Null items are skipped. Each url is looked up in the cache, and only urls
                    // with an entry get their cache fields corrected.
                    for (int i = 0; i < audioItemCount && isCancelled() == false; i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        // Only urls that already have a cache entry are corrected; the
                        // current-item status update further down does not depend on an entry
                        // being found here.
                        if (radio.audioCacheService.hasEntry(url)) {
                            CacheItem item = radio.audioCacheService.getCacheItem(url);
                            // A finished entry needs both caching on and the file actually
                            // present. Otherwise it is marked unfinished, so playback will not
                            // look for a missing local copy.
                            if (item.finished) {
                                //	we believe item should be played from the local file cache
                                if (!(useCache && radio.isCacheFilePresent(item.fileName))) {
                                    radio.audioCacheService.setFinished(url, false);
                                    anyChanges = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                //	keep the downloaded mark only if the file actually exists, otherwise mark it as NONE
                                if (useCache && radio.isCacheFilePresent(item.fileName)) {
                                    radio.audioCacheService.setFinished(url, true);
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }

                            // The state tested below comes from the CacheItem read at the top of
                            // this entry's checks.
                            CacheItem.CacheState currentState = item.state;
                            // With auto-download on, a QUEUED, downloadable, non-live entry is
                            // handed to the download queue. Entries still marked PLAYING or
                            // STREAMING that are no longer the current track of this playlist are
                            // set to STOPPED.
                            if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.requestDownload(audioItem.uri);
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsCurrent || !isCurrentItem)) {
                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }
                        // The current track gets its status from the service itself: STREAMING or
                        // PLAYING while it plays, and PAUSED when paused. A stopped service leaves
                        // the status unchanged.
                        if (playlistIsCurrent && isCurrentItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                anyChanges = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                anyChanges = true;
                            }
                        }
                    }
                } else {
                    //	no audio service. Try to find tracks where the cache file exists but the item is not marked cached.
                    //	Or vice versa.
                    final int audioItemCount = radio.playlist.size();
                    // Without the audio service only the file-presence check is possible. The
                    // continue statements skip entries that are already consistent, so they do not
                    // set anyChanges.
                    for (int i = 0; i < audioItemCount && isCancelled() == false; i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        if (radio.audioCacheService.hasEntry(url)) {
                            CacheItem item = radio.audioCacheService.getCacheItem(url);
                            // A finished entry whose file exists with caching on is fine; any
                            // other finished entry is reset to unfinished.
                            if (item.finished) {
                                if (useCache && radio.isCacheFilePresent(item.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setFinished(url, false);
                            } else {
                                // Among unfinished entries, only those marked DOWNLOADED can
                                // disagree with the disk. They become finished if the file exists,
                                // and NONE otherwise.
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useCache && radio.isCacheFilePresent(item.fileName)) {
                                    radio.audioCacheService.setFinished(url, true);
                                } else {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChanges = true;
                        }
                    }
                }
            }

            // True when at least one cache record was written, which is the only case in which the
            // list is redrawn.
            return anyChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean anyChanges) {
            // A cancelled pass does not touch the UI, and an unchanged cache causes no redraw.
            if (!isCancelled()) {
                if (anyChanges) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The cache service resolves the file name to a path, so the check is false without it. A null
     * or empty name is also false, and only then does the file system get asked.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Called from a fetch callback, possibly off the UI thread, so the task fields are cleared at
     * once and all dialog work is posted to the handler. The posted runnable closes the progress
     * dialog (id 3), fills the trackInfo fields for a live stream and opens the info dialog (id
     * 2).
     */
    private void showTrackInfo(AudioItem itemTemp, final ListenerInfo shoutcastInfoTemp) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem item = itemTemp;
            final ListenerInfo shoutcastInfo = shoutcastInfoTemp;
            // Dialog calls must run on the UI thread, and the handler was created there.
            handler.post(new Runnable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so a later
                    // showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    String shoutcasterString = "";
                    // ListenerInfo.empty() is compared by identity and means no metadata. In that
                    // case only the item title is shown and the stream section stays empty.
                    if (shoutcastInfo != null && shoutcastInfo != ListenerInfo.empty()) {
                        // The platform line separator spaces the title from the current song. For
                        // example, item title "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune".
                        String lineSeparator = System.getProperty("line.separator");
                        // Without a current song title, the item title is shown alone.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of listener statistics are built from string resources. A
                        // non-zero status selects the online text and zero the offline text, and
                        // the numbers come from the metadata object unchanged.
                        shoutcasterString += getString(shoutcastInfo.status != 0 ? com.evronor.hiphop.R.string.metadata_status_online : com.evronor.hiphop.R.string.metadata_status_offline) + lineSeparator
                                + getString(com.evronor.hiphop.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
                                + getString(com.evronor.hiphop.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
                                + getString(com.evronor.hiphop.R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
                                + getString(com.evronor.hiphop.R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcasterString;

                    // A live stream has no artist, album or year, so those sections are blanked;
                    // an empty string hides its section in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Opening dialog 2 triggers onPrepareDialog, which copies the fields set above
                    // into its views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The shuffle mode is written to the local playlist and to the service's playlist, which may
     * be the same object, and then stored as PLAYLIST_MODE in the shared preferences that
     * getShuffleMode reads first. A null or empty message shows no toast, which is how the
     * options-menu callers stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit() writes synchronously, so a getShuffleMode call right after already sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter and the local playlist through its field;
     * the mode is stored under REPEAT_MODE, and a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An index outside the playlist produces no menu entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The menu group encodes the action and the item id carries the list position, so
            // onContextItemSelected can recover both from the chosen MenuItem. Group 6 is track
            // info.
            menu.add(6, position, 0, com.evronor.hiphop.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.evronor.hiphop.R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony hardware, matching the check setAsRingtone
        // makes before using it.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, position, 0, com.evronor.hiphop.R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, com.evronor.hiphop.R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, com.evronor.hiphop.R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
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
     * Used when the app may not modify system settings. After confirmation, the system's
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * resumes with the stored type and position. Declining or cancelling clears them.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingItemPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                // The data uri limits the settings screen to this package's own
                                // switch.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evronor.hiphop"));
                                // The request code 50 is the value onActivityResult switches on to
                                // resume the sound request.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Invalidate pending request
                                pendingPermissionRequest = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Invalidate pending request
                        pendingPermissionRequest = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * One listener serves both the OK and Cancel buttons, so callers switch on which. Back or a
     * touch outside goes to the cancel listener instead of the click listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // build message
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The dialog is built and shown in one chain; no reference is kept, so callers cannot
        // dismiss it.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, so its text is replaced on
            // each call.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings for error toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        int string;
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            string = R.string.ringtone;
        } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            string = R.string.notification_sound;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            string = R.string.alarm_sound;
        } else {
            // Any other type throws, so callers pass only RingtoneManager.TYPE_RINGTONE,
            // TYPE_NOTIFICATION or TYPE_ALARM.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(string);
    }

    /**
     * Colors the play, pause and stop icons and the title and time texts. A color of -1 asks for
     * the text color of the toolbar theme; any other value is used as given. onCreate passes -1,
     * and onToolbarSwatchReady passes the swatch color.
     */
    private void applyThemeColor(int color) {
        // With -1 and no toolbar_theme attribute, themeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        // tintColor starts as the theme color and is replaced by the toolbar theme's tint when
        // that attribute resolves.
        tintColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the theme color.
        ImageView image = (ImageView)findViewById(com.evronor.hiphop.R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(com.evronor.hiphop.R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(com.evronor.hiphop.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(com.evronor.hiphop.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        image = (ImageView)findViewById(com.evronor.hiphop.R.id.stop);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a non-live item, and
     * for ringtones a phone. It then hands the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check shows a long toast and stops.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream has no finite file that could be copied, so it is refused with
                    // a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.evronor.hiphop.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type is refused without telephony; notification and alarm
                    // sounds are still allowed.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.evronor.hiphop.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is passed with the item so the service can locate a track stored
                    // under a playlist subfolder.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, com.evronor.hiphop.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.evronor.hiphop.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.evronor.hiphop.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily, because the controls come from a ViewStub inflated in
     * onCreate.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.evronor.hiphop.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the playlist index first, so the service receives the selection with the playlist, and
     * then sends the play action with that index. It requires both an adapter item at index and
     * the service; otherwise it only moves the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is stored before the handover so the service's copy already points at the
            // chosen track.
            playlist.setCurrentIndex(index);
        }
        // The track is read through the adapter's playlist; a missing adapter or item means no
        // play intent is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Starting the service besides binding it keeps playback running after onStop
                // unbinds.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached title view makes updatePlaybackUi rewrite the title, since
                // it only sets the title when this view is null.
                trackTitleView = null;
                // While not yet bound, binding is started and the connection callback refreshes
                // the UI; once bound, the UI refresh happens here.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The text is kept in statusText even when the view is missing, so onSaveInstanceState can
     * store it and the Stopped handling can compare against it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.evronor.hiphop.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Receives local broadcasts from the audio service and ignores all of them unless the service
     * plays this activity's playlist. State changes drive the buttons, the blinking time and the
     * list rows; position, now-playing text and error broadcasts update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist would otherwise overwrite this screen's title and
            // buttons.
            if (!(isPlayingThisPlaylist())) {
                return;
            }
            if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evronor.hiphop.extra.STATE");
                intent.getIntExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button and hides play, so pause is already
                        // offered while the track prepares.
                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                    }
                    break;

                    case Stopped: {
                        // The seek bar is looked up lazily here, because onStop drops the
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.evronor.hiphop.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop the title is blanked unless it already reads no_track, so
                        // the placeholder stays visible.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                    }
                    break;

                    case Playing: {
                        // updatePlaybackUi restarts the once-a-second progressUpdater, which ended
                        // when playback paused or stopped.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            // A paused player makes the elapsed time blink; the next Preparing,
                            // Playing or Stopped state stops it and makes the view visible again.
                            blinkController.start();
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so the row of the current track can show
                // its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(action)) {
                //	update the seekBar, if we have one
                if (seekBar != null) {
                    // A missing position extra reads as 0 and displays as the start of the track.
                    int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text is replaced by no_track. While the player is stopped,
                // a real text is blanked instead, unless the title already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // The check needs the bound service; without it a non-empty text is always
                        // shown.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evronor.hiphop.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; TRACK_CHANGED is excluded first. The
                // error text replaces the title when one is present.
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
     * Handles the manager service's replies. Loaded or expanded playlists replace the local one
     * and are pushed to the service. A failed load falls back to expansion from resources. Errors
     * or a finished expansion stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, while it still names the old
                // list. It is true when the service holds no playlist or the same one, meaning the
                // service should follow the new copy.
                boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode resets to OFF on every load, while the shuffle mode comes from
                // getShuffleMode, which prefers the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio75510_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new copy before the adapter
                    // and the service switch over to it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // A loaded playlist is written back at once through the manager's SAVE action.
                    savePlaylist();

                    // Only a service that had no playlist or the same one is switched over; a
                    // service playing another playlist is left alone.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a fresh expansion from the resource arrays
                // starts.
                expandPlaylist();

            } else if ("com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handover as for a loaded playlist, without the save, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio75510_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if (!"com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast carries a status, and only ERROR_EXPANDING ends the
                // refresh animation.
                String playlistStatus = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // PlaylistStatus.valueOf throws if the status string names no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;

                        default: {
                        }
                        break;
                    }
                }
            }

        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Callers assign the playlist field to newPlaylist before calling, so this
                // compares the service's copy with the new list. When they differ but are the same
                // playlist, the service's current track is located again in the new one.
                if (!(servicePlaylist.matches(playlist))) {
                    // A service playing a different playlist keeps it; the method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The search first matches the whole item and then falls back to its
                            // uri. For example, a track at index 2 that moves to index 4 after
                            // expansion is found again at 4.
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied into the playlist, and saveListPosition later stores
                // it by name.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path that reaches here hands the new playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts an expansion of the resource playlist in the manager service and shows the refresh
     * animation until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.evronor.hiphop.Radio75510.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio75510_PlaylistManager.class);
        // A skeleton playlist with name, source type, modes and owner class is registered through
        // the manager's static setter before the service starts, so the EXPAND action has it in
        // place.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio75510/radio_playlist_1";
        builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio75510_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids travel in the intent; the manager reads the file, title, description
        // and type arrays itself.
        expandPlaylistIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75510_track_files);
        expandPlaylistIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75510_track_titles);
        expandPlaylistIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75510_track_descriptions);
        expandPlaylistIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75510_track_types);
        expandPlaylistIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME",
                "Radio75510_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        expandPlaylistIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // If the options menu does not exist yet, the animation is deferred through
        // progressPending.
        startRefreshAnimation();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play hands over the playlist and starts the current index, or index 0 when there is no
        // playlist.
        if (viewId == com.evronor.hiphop.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The play intent carries the index explicitly, so the service can start at the
                // current track of the playlist it was just given.
                playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == com.evronor.hiphop.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (viewId == com.evronor.hiphop.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == com.evronor.hiphop.R.id.prev) {
            // When the service plays this playlist, previous and next are delegated to it.
            // Otherwise only the local index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {

                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);

            } else if (playlist != null) {

                //	get a new previous listIndex
                playlist.previous();

                //	redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.evronor.hiphop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == com.evronor.hiphop.R.id.next) {
            if (isPlayingThisPlaylist()) {

                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);

            } else if (playlist != null) {

                //	get a new next listIndex
                playlist.next(Playlist.AdvanceMode.MANUAL);

                //	redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.evronor.hiphop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == com.evronor.hiphop.R.id.indicator_shuffle) {
            // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.evronor.hiphop.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.evronor.hiphop.R.string.audio_shuffle_is_off));
            }

        } else if (viewId == com.evronor.hiphop.R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
            // playlist or null mode counts as OFF.
            switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.evronor.hiphop.R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.evronor.hiphop.R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.evronor.hiphop.R.string.repeat_is_off));
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context actions by menu group, with the item id as the list position. Groups 1 to
     * 4 and 6 come from onCreateTrackContextMenu. The other handled groups download, play, pause,
     * stop, reset or delete a track. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog (id 3); its onPrepareDialog
        // starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need permission to write system settings. Without it,
        // requestWriteSettings opens the settings screen; with it, requestSetSound goes on to the
        // storage permission.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // canWriteSettings is always true below Android M, so older devices go
                    // straight to requestSetSound.
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Sharing uses the item's description; when that is empty, the text falls back to
            // listening_to with the app name.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = describeNowPlaying(selectedItem);
                            // describeNowPlaying returns "" exactly when the item has neither a
                            // title nor a uri.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, NameUtils.getName(this, appNameResId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Download-and-play: a pending play intent for this track is built and attached to the
            // download, so playback starts when the download completes. Live streams and
            // non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because Android reuses an
                        // existing PendingIntent when the request code and the intent match. Two
                        // downloads would otherwise share one play intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.evronor.hiphop.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio75510_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evronor.hiphop.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file.
                        Intent loadIntent = Radio75510_PlaylistManager.createLoadIntent(this, "Radio75510_playlist.json");
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent leads to the toast below instead of a download.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly; otherwise the
                            // cache service is started with the same data as intent extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same download without auto-play, through the bound service or a
            // start intent.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (16, 17) act only when the chosen row is the current index of the
            // playlist the service is playing, so the other rows cannot pause an unrelated track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the stored progress of the chosen track to 0, stopping playback first when it
            // is the track now playing. The list is redrawn only if a reset happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    // Stopping the current track needs no cache service, but its progress is reset
                    // only when one is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        // A track that is not playing can only be reset through the cache service.
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting a cached file goes through the bound service, or through a DELETE intent
            // that starts the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.evronor.hiphop.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCached(selectedItem.uri);
                        }
                    }
                }
                break;
            // Groups not handled here, including 5 and 7 to 10, go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The saved state is read back in onCreate instead of here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refreshes the title, the elapsed time and the play or pause button from the service, but
     * only while it plays this playlist; otherwise the controls are left untouched.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                //	calling isStreaming is only valid if a track is loaded
                if (audioService.hasTrack()) {
                    // The title is rewritten only when the cached view was dropped (by onStop or
                    // playTrack), which avoids overwriting a newer text set by the broadcast
                    // receiver.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                    // While playing, the once-a-second progress loop is started here.
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    //	nothing is playing so set the time to zero
                    setCurrentTimeText("0:00");
                }
                // isPlaying() selects which of play or pause is visible.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }

    /**
     * True means a track is playing: play is hidden and pause shown. false shows play and hides
     * pause. Both buttons are looked up lazily, because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playVisible) {
        // Playback of another playlist always shows the play button here.
        playVisible = playVisible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.evronor.hiphop.R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.evronor.hiphop.R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter once, with this activity as its three listeners and the radio row
     * layout, and afterwards only swaps the playlist. It then restores the scroll position and
     * attempts the pending auto-play, because the playlist may arrive after the service
     * connection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The RecyclerView is set up in onCreate, so the null check above only guards calls made
        // before it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio75510);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        // The saved scroll index is applied each time the list content is replaced.
        restoreListPosition();

        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // This mirrors the rules in onServiceConnected: playback starts only on a stopped player
        // or one paused on another playlist, and the explicit index wins over the start-on-launch
        // flag.
        if (autoPlayTrackIndex >= 0) {
            boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayOnStart) {
            boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // The start-on-launch flag is cleared after either branch, so auto-play runs at most once
        // whether it started or was refused.
        autoPlayOnStart = false;
    }

    /**
     * The value is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A named preferences file for the playback modes; the list position uses the per-activity
     * file from getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evronor.hiphop.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the stored preference first, then the local playlist, then the
     * service, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                // Enum.valueOf throws if the stored name matches no ShuffleMode.
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
        // Without a stored preference, the local playlist wins over the service; SEQUENTIAL is
        // used only when neither exists.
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
     * Keys in the per-activity preferences file, written by saveListPosition.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Scrolls to the stored first visible row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row and, when a playlist exists, its player state name
     * and current index. It runs from onPause and before a manual refresh, so the list returns to
     * the same place.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            // A row only partly visible does not count; when no row is fully visible the method
            // returns -1.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is stored as 0, so restoreListPosition never scrolls to an invalid row.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {

                    // commit() writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    prefsEditor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist; every control path checks this before acting on the service.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return playingThisPlaylist;
    }

    /**
     * False for a null uri or for the uri whose last metadata fetch failed, so a failing stream is
     * not fetched again; any other uri is new.
     */
    private boolean isNewHtml(String urlString) {
        boolean isNewHtml = true;
        if (urlString == null) {
            isNewHtml = false;
        } else if (urlString.equals(lastFailedHtml)) {
            isNewHtml = false;
        }
        return isNewHtml;
    }

    /**
     * From Android M on, writing system settings is a special permission checked at run time;
     * earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        } else {
            writeAllowed = true;
        }
        return writeAllowed;
    }

    /**
     * A device without telephony (PHONE_TYPE_NONE) cannot use a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE disables
        // the ringtone entry.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view while the manager works. If the menu does not exist
     * yet, progressPending records the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so an animation deferred earlier is not
     * replayed later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist is put into the manager's static slot before the SAVE action starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.evronor.hiphop.Radio75510.PlaylistManager.action.SAVE", null, this, Radio75510_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75510_playlist.json");
        // The same static slot is written by expandPlaylist, so a save started during an expansion
        // would see whichever playlist was set last.
        Radio75510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75510_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and status state, and reads the
     * auto-play extras. It then builds the playlist directly from resources or asks the manager to
     * load it, unless the manager is already busy. Playback binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both the audio broadcasts and the playlist manager broadcasts arrive through this
        // LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75510_activity_title);

        // The control bar is a ViewStub; after inflation the buttons exist and the lookups below
        // can find them.
        ViewStub musicControlsStub = (ViewStub) findViewById(com.evronor.hiphop.R.id.music_controls);

        if (musicControlsStub != null) {
            // specify the layout to inflate
            musicControlsStub.setLayoutResource(com.evronor.hiphop.R.layout.radio_controls);

            // the inflated layout gets no id of its own
            musicControlsStub.setInflatedId(View.NO_ID);

            // If inflation yields no view, the stub is hidden so no empty space is left for the
            // controls.
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and cached. The pause button is hidden and shown later by
        // updatePlayPauseButtons, but it needs its listener from the start.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.evronor.hiphop.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.evronor.hiphop.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.evronor.hiphop.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The RecyclerView is expected in the audio_main layout; setHasFixedSize is allowed
        // because content changes do not resize the list.
        recyclerView = (RecyclerView) findViewById(com.evronor.hiphop.R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource is resolved only once per instance.
        if (appNameResId == -1) {
            appNameResId = NameUtils.getNameResId(this);
        }
        // True when the info dialog was showing or a fetch was in progress before recreation; it
        // later sets the playlist age limit to 0.
        boolean resumeTrackInfo = false;
        if (savedInstanceState != null) {
            resumeTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = resumeTrackInfo;
            lastFailedHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
            // A saved trackInfoItem means the progress dialog was up, which also counts as
            // resuming track info.
            if (trackInfoItem != null) {
                resumeTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved title is shown at once, before the service connects and updates it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A missing extra gives -1 (no explicit track). fromNotification marks a launch from
            // the playback notification.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh launch (no saved state) that did not come from a
        // notification, so reopening from the notification does not restart playback.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // A load or expansion already running is not started again; its result will reach the
        // receiver registered in onStart.
        if (!Radio75510_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the resource playlist needs the manager is decided from the type and file
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio75510_track_types,
                    R.array.Radio75510_track_files);

            // An expandable playlist is loaded from its saved file. The age limit is 0 when track
            // info is being restored, and 86,400,000 ms (24 * 60 * 60 * 1000) otherwise.
            if (playlistExpandable) {
                refreshNeeded = true;

                //	Load the saved playlist; it is expanded again if older than a day.
                long maxAgeMillis = this.showingTrackInfo || resumeTrackInfo ? 0 : 24 * 60 * 60 * 1000;

                // The adapter is filled later, when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                loadPlaylistService(maxAgeMillis);

            } else {
                //	Build the playlist from the bundled resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                builder.name = "Radio75510/radio_playlist_1";
                // withResources returns the builder that gets the remaining settings and builds
                // the playlist.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio75510_track_files,
                        R.array.Radio75510_track_titles,
                        R.array.Radio75510_track_descriptions,
                        R.array.Radio75510_track_types);
                resourceBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // The new playlist carries the stored shuffle mode and repeat OFF, the same
                // defaults the receiver applies to loaded playlists.
                playlist = resourceBuilder.build();

                // The playlist exists now, so the adapter is filled; auto-play waits until the
                // service is also bound.
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, expandability is only recomputed for a fresh launch;
            // after recreation the saved flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio75510_track_types,
                        R.array.Radio75510_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If an expansion is running, its animation resumes; an expansion started before
            // recreation would otherwise show no progress.
            if (Radio75510_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.evronor.hiphop.R.id.contentAdLayout));

        // cache rotation (used to detect changes)
        Display localDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (localDisplay != null) {
            // Rotation is recorded for later comparison; -1 remains when no display was obtained.
            displayRotation = localDisplay.getRotation();
        }

        // -1 asks applyThemeColor for the toolbar theme's own text color until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Loads the banner again into the same container when the superclass signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.evronor.hiphop.R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The flag is raised before the superclass builds its retained object, and onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancelling the fetch here keeps its callback from posting dialog work for a destroyed
     * activity; the service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the audio service and registers the three local receivers, each at most once; every
     * step is undone in onStop. updatePlaybackUi then shows the state the service already has.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The stored player type is read again on each start, so a change made elsewhere takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first is still connecting.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The START action with player type 3 is used only for binding; playTrack and onClick
            // send the play actions.
            Intent startServiceIntent = new Intent("com.evronor.hiphop.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);

        }

        // Each receiver is created and registered only if it is not already held; onStop
        // unregisters it and sets it to null again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.broadcast.STATE_CHANGED");
            filter.addAction("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evronor.hiphop.broadcast.POSITION_CHANGED");
            filter.addAction("com.evronor.hiphop.broadcast.TRACK_CHANGED");
            filter.addAction("com.evronor.hiphop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The null check cannot fail, since the receiver was just constructed.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evronor.hiphop.Radio75510.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection completes audioService may still be null, and this call then
        // changes nothing.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on return. If the last status was EXPANDED, a new
     * expansion starts; if SAVED, the file is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed only on this path, together with the playlist.
        if (playlistExpandable) {
            AdManager.refresh();

            // Other statuses, such as one still loading, start nothing new here.
            PlaylistStatus status = Radio75510_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //	Reload the saved playlist; it is expanded again if older than a day.
                loadPlaylistService(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is busy, cancels the cache pass, stops the blinking
     * and the progress loop, unbinds, unregisters the receivers, drops cached views and ends the
     * refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An ongoing save or expansion already writes the file, so no second save is queued.
        if (playlistExpandable) {
            if (!Radio75510_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) ends the pass at its next item check, and its onPostExecute skips the
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The time view is made visible again, because blinking may have left it hidden.
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The bind flags are reset together, so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Unregistering stops broadcasts to a screen that is no longer visible; the null
        // assignments let onStart register fresh receivers.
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

        // Dropping the cached views makes them be looked up again; a null trackTitleView also
        // makes updatePlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending, so an animation deferred before stopping is not
        // replayed.
        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so a restart or recreation restores it.
        saveListPosition();

        // The flag set in onRetainCustomNonConfigurationInstance is cleared again here.
        configChanging = false;
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key must be the same in both
     * methods for its value to come back.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";

    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Saves the dialog, fetch and status state that onCreate restores. The item is saved only when
     * a fetch is in progress, and the scroll offset only while the info dialog and its view exist;
     * onCreate then reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null trackInfoItem tells onCreate that a fetch was in progress, even when the
        // showing flag is false.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastFailedHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The offset is read live from the ScrollView, because the field holds only the value from
        // the last fill.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    this.trackInfoScrollY = view.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y,
                            trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * -1 means no toolbar color, which leaves the control bar background unchanged. The theme
     * color always goes through applyThemeColor, where -1 resolves the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int newThemeColor) {
        //	Remember the toolbar color if one was supplied
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Applied after the background, so the icons and texts recolor against the new toolbar
        // color.
        applyThemeColor(newThemeColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share stays as an always-visible action when enabled, and refresh
     * stays only when refreshNeeded is set. refreshMenuItem is captured so a deferred animation
     * can start on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With share disabled, the item is removed instead of hidden.
        if (shareMenuEnabled) {
            MenuItem shareActionProviderItem = menu.findItem(R.id.share);
            if (shareActionProviderItem != null) {
                shareActionProviderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionProviderItem != null) {
                    shareActionProviderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionProviderItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the refresh item also replays an animation requested before the menu existed.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass builds the rest of the menu through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Shuffle items return false so the superclass also sees them;
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // The goto-current-track item only shows the no_current_track toast.
        if (R.id.goto_current_track == itemId) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (com.evronor.hiphop.R.id.refresh == itemId) {
            //	Save and restore the listPosition, since some might have to set it after expanding.
            saveListPosition();
            // The position is saved before expanding, so refreshPlaylistAdapter can scroll back
            // after the new list arrives.
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;

        } else if (R.id.share == itemId) {
            // Share text comes from the service's now-playing text when the service has a track,
            // then the current playlist item, then the app name.
            String trackName = "";
            // The service text is used unless it is the no_track placeholder; the current item's
            // link is appended when shareable.
            if (audioService != null && audioService.hasTrack()) {
                String radioTitle = audioService.getNowPlayingText();
                if (radioTitle != null) {
                    if (radioTitle.length() > 0) {
                        // The no_track placeholder is not shared as if it were a song title.
                        if (!radioTitle.equals(getString(R.string.no_track))) {
                            trackName = getString(com.evronor.hiphop.R.string.listening_to, radioTitle);
                        }
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUrl()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a loaded service track, the playlist's current item is described
                // instead.
                trackName = describeNowPlaying(playlist.getCurrentItem());
            }
            // Any empty result falls back to listening_to with the app name, so the share intent
            // never carries empty text.
            if (trackName.length() == 0) {
                trackName = getString(com.evronor.hiphop.R.string.listening_to, NameUtils.getName(this, appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(shareIntent);

            handled = true;

        } else if (R.id.shuffle_mode_on == itemId) {
            // No message is passed, so the menu's own checked state is the only feedback.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Returning false lets the superclass also process the item.
            handled = false;

        } else if (R.id.shuffle_mode_off == itemId) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;

        } else if (R.id.stop == itemId) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;

        } else if (R.id.repeat_mode_off == itemId) {
            // Without a playlist the repeat items count as unhandled and go to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (R.id.repeat_mode_single == itemId) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (R.id.repeat_mode_all == itemId) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        // Unhandled items always reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(com.evronor.hiphop.R.layout.audio_main);
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The superclass uses this to decide whether up navigation has a reachable parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request codes 1 to 3 are the sound types from requestSetSound. A grant sets the stored
     * position as that sound, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which the system returns when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending fields are cleared for every request code, including those the superclass
        // handled.
        pendingPermissionRequest = -1;
        pendingItemPosition = -1;
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettings. If writing is now allowed, the stored request goes on to
     * requestSetSound, which may still ask for storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Can write settings now?
                if (canWriteSettings()) {
                    // Both fields must still be set; a cancel in the meantime leaves them at -1
                    // and nothing is set.
                    if (pendingPermissionRequest != -1 && pendingItemPosition != -1) {
                        requestSetSound(pendingPermissionRequest, pendingItemPosition);
                    }
                } else {
                    // Invalidate pending request.
                    pendingPermissionRequest = -1;
                    pendingItemPosition = -1;
                }
            }
            break;
            default: {
            }
            break;
        }
        // The superclass also gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs before each display of a managed dialog. Showing the progress dialog (3) starts the
     * metadata fetch for trackInfoItem; showing the info dialog (2) copies the trackInfo fields
     * into its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // The fetch starts on every display of dialog 3, including one restored after
            // recreation.
            case 3: {
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // Live streams use HtmlFetchTask, unless the same uri failed before; then
                        // empty info is shown at once without another fetch.
                        if (isNewHtml(trackInfoItem.uri)) {
                            //	Start a new task to fetch the stream metadata.
                            final AudioItem itemCopy = trackInfoItem;
                            // A null result records the uri as failed, so later requests skip it;
                            // empty info still opens the dialog with the title.
                            HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {

                                @Override
                                public final void onStreamInfo(ListenerInfo shoutcastInfo) {
                                    // Only a null result counts as failure, so empty metadata for
                                    // a live stream is fetched again next time.
                                    if (shoutcastInfo == null) {
                                        lastFailedHtml = itemCopy.uri;
                                    }
                                    showTrackInfo(itemCopy, shoutcastInfo);
                                }
                            };
                            HtmlFetchTask trackTask = new HtmlFetchTask(callback);
                            metadataTask = trackTask;
                            trackTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            // ListenerInfo.empty() makes showTrackInfo leave the stream section
                            // blank.
                            showTrackInfo(trackInfoItem, ListenerInfo.empty());
                        }
                    } else {
                        // For files, the tag data comes from the asset or from the stream url;
                        // both callers share this callback.
                        final AudioItem itemCopy = trackInfoItem;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @SuppressWarnings("synthetic-access")
                            @Override
                            public final void onTrackInfo(final AudioItem info) {
                                // The task fields are cleared in the callback; the dialog work is
                                // posted to the UI thread.
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @SuppressWarnings("synthetic-access")
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // A missing info object or title falls back to the
                                            // item's own title. The album, artist and year may
                                            // then be empty or null, and each missing one hides
                                            // its section.
                                            trackInfoTitle = info != null && info.title != null ? info.title : itemCopy.title;
                                            // A null info gives empty strings; a non-null info may
                                            // still carry null fields, which the dialog treats
                                            // like empty ones.
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = itemCopy.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened as file descriptors and read by AssetInfoTask.
                        // Other items go to StreamInfoTask by uri.
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {

                                Playlist playlistHere = playlist;
                                String trackUrl = trackInfoItem.uri;
                                String subfolder = playlistHere != null ? playlistHere.folder : null;
                                String assetUri;
                                // Assets of a playlist with a folder sit under that folder: folder
                                // "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                                // folder uses the uri as is.
                                if (subfolder != null && !"".equals(subfolder)) {
                                    assetUri = subfolder + "/" + trackUrl;
                                } else {
                                    assetUri = trackUrl;
                                }

                                // openFd throws IOException for a missing asset, which the catch
                                // below handles.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog removed, so no info dialog appears.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @SuppressWarnings("synthetic-access")
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files have their tags read from the uri.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is removed
                    // right after being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @SuppressWarnings("synthetic-access")
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
            // Fills the info dialog from the trackInfo fields. Each of the five sections shows its
            // heading, divider and text only when it has content, so a plain file with no tags
            // shows just its title.
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(com.evronor.hiphop.R.id.title_text);
                        if (titleTextView != null) {
                            // An empty or null title shows the track_has_no_title text instead.
                            String title = trackInfoTitle;
                            if (title != null) {
                                if (title.length() > 0) {
                                    titleTextView.setText(title);
                                }
                            }
                            if (title == null || title.length() == 0) {
                                titleTextView.setText(getString(com.evronor.hiphop.R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(com.evronor.hiphop.R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(com.evronor.hiphop.R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(com.evronor.hiphop.R.id.artist_text);
                        // Artist, album, year, stream statistics and description follow the same
                        // pattern: visible with text when non-empty, all three views GONE
                        // otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(com.evronor.hiphop.R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(com.evronor.hiphop.R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(com.evronor.hiphop.R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(com.evronor.hiphop.R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(com.evronor.hiphop.R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(com.evronor.hiphop.R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(com.evronor.hiphop.R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(com.evronor.hiphop.R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.evronor.hiphop.R.id.shoutcast_text);
                        // The stream section uses the text built in showTrackInfo; file info sets
                        // it to "", which hides it.
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(com.evronor.hiphop.R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(com.evronor.hiphop.R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.evronor.hiphop.R.id.description_text);
                        // The saved scroll offset is applied only when a description is present.
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.evronor.hiphop.R.id.scrollview);
                                if (scrollView != null) {
                                    //	restore the saved scroll position once the layout is done
                                    scrollView.post(new Runnable() {
                                        @SuppressWarnings("synthetic-access")
                                        @Override
                                        public final void run() {
                                            // The scroll runs as a posted runnable, after the
                                            // dialog has laid out its content, because scrolling
                                            // before layout would be clamped to 0.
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
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Creates the managed dialogs: id 2 is the track info AlertDialog around an inflated layout,
     * and id 3 is an indeterminate progress dialog whose cancel aborts the fetch. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(com.evronor.hiphop.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.evronor.hiphop.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                            @SuppressWarnings("synthetic-access")
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @SuppressWarnings("synthetic-access")
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                // Indeterminate, because the fetch tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.evronor.hiphop.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and clears the item, so neither its
                        // callback nor a saved state reopens the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            // Removing the dialog means the next track-info request builds and
                            // prepares a fresh one.
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default: {
                // Other ids go to the superclass, which may return null for ids it does not know.
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }
}
