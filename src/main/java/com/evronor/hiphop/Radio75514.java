/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built directly from resource arrays or,
 * when expandable, loaded, expanded and saved by the started Radio75514_PlaylistManager service,
 * which answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * playback service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them. AudioServiceReceiver keeps the title, elapsed time, seek bar, buttons and list
 * rows in step with the service's state broadcasts. Context menu actions either prompt for
 * write-settings and storage permission before starting SetRingtoneService, or share, download,
 * control playback or open the track info dialogs.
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
 * The activity is the click listener for the control buttons and the adapter's row click and
 * context menu listener, so taps on buttons and list rows both end up in this class.
 */
public class Radio75514 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextListener {

    private static boolean DEBUG = true;

    // ==========================================================================
    // Constants
    // ==========================================================================
    protected static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * Permission request codes 1 to 3 pick which sound type to set; onRequestPermissionsResult and
     * requestStoragePermissionAndSet map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM.
     */
    protected static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    protected static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; it differs from the permission codes 1 to
     * 3, so onActivityResult can recognise the return from that screen.
     */
    protected static final int REQUEST_VIEW_SETTINGS = 50;
    /**
     * Ids for the showDialog/onCreateDialog pair. TRACK_INFO_DIALOG has the same value as a
     * permission request code, but dialog ids and request codes go through separate calls and
     * never meet.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    // ==========================================================================
    // Private fields
    // ==========================================================================

    private Toast toast = null;

    // UI controls
    private TextView currentTimeView;
    /**
     * Views are looked up lazily with findViewById and cached here. onStop and playTrack clear
     * trackTitleView, and onStop clears seekBar, so they are fetched again the next time they are
     * needed.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * playTrack, refreshList and the broadcast receivers call recyclerView.getAdapter() without a
     * null check, so onCreate must assign this before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved in onSaveInstanceState and applied
     * again by onPrepareDialog after recreation; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo sets title, Shoutcast lines and
     * description, and empties artist, album and year, so those three sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * knows a fetch was in progress; showTrackInfo and cancelling the progress dialog clear it.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned null. differsFromLastFailure
     * compares against it so the same stream is not fetched again; it is saved and restored with
     * the instance state.
     */
    volatile String lastFailedHtml;

    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it.
     * onCreate also uses it to load the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Request code and list position waiting for a permission or settings answer; -1 in either
     * means nothing is pending, and onActivityResult checks both before it continues.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. refreshList or the
     * service connection plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh launch that did not come from a notification; when no explicit track was
     * requested, track 0 is started once the playlist and service are both available.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes from the manager (load, expand, save) rather than straight from
     * resources; it decides saving in onStop and reloading in onRestart, and survives recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Refresh action, known only after onCreateOptionsMenu ran with refreshNeeded set. Until then
     * startRefreshAnimation records its request in refreshProgressPending, and the menu code
     * starts the animation later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Private flags that gate the sound and share entries of the row context menu and their
     * handling; nothing in this class assigns them after these initial values.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Replaced in onStart with the player type stored in PodcastPreferences.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Next visibility the blink runnable applies to the time view; it flips on every tick.
     */
    private boolean blinkVisible = false;

    // Blinks the current time view while playback is paused.
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the elapsed time and flips blinkVisible, so the text
            // alternates while BlinkHandler keeps calling this. Callers that stop blinking set the
            // view VISIBLE themselves, because the last tick may have left it hidden.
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

    // Broadcast receivers.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are created and registered in onStart only while null, and unregistered and nulled
     * in onStop, so a second onStart does not register a second copy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Helper to register and unregister broadcast receivers.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when cacheConnection connects. Download, delete and reset actions check it for null and,
     * when it is missing, start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after a disconnect; code that uses it checks for null.
     */
    private AudioService audioService;
    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart does not bind twice and onStop still unbinds a connection that has not completed
     * yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi serviceHelper;

    // The playlist shown by this activity.
    private Playlist playlist;

    // Posts UI updates to the main thread.
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate resolves the application name resource; sharing uses it for the fallback
     * "listening to" text.
     */
    int appNameResId = -1;

    /**
     * toolbarColor comes from the toolbar swatch and paints the controls; the two text colours
     * start with a fixed value that applyThemeColors replaces in onCreate.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Mirrors the text last given to setTrackTitle. It is saved with the instance state and
     * compared with the "no track" string, so the title is not cleared when it already shows that
     * text.
     */
    private String statusText;

    /**
     * Synchronizes the cache states of the playlist's items with the files on disk and
     * with the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist and services are read; it has to be assigned before execute,
         * because doInBackground and onPostExecute dereference it without a check.
         */
        Radio75514 radio;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true whenever a cache state is rewritten, so onPostExecute knows whether the
            // list needs redrawing.
            boolean changed = false;

            // Without both a playlist and the cache service nothing is checked and the task
            // reports false.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the playback service the task also corrects the play states of rows; the
                // else branch below only reconciles downloaded files.
                if (radio.audioService != null) {
                    // When the service plays another playlist, rows are matched against an empty
                    // item instead of a track from that other playlist.
                    boolean isPlayingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlayingPlaylist
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before every item, so cancel(true) from onStop ends the scan
                        // between items instead of after the whole playlist.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean playingTrack = item.isSameAs(nowPlaying);

                            // Items without a cache entry are skipped by the file checks; only the
                            // play state below can still change for them.
                            if (radio.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cached = radio.audioCacheService.getCacheItem(itemUri);

                                // Check if audio files have been deleted.
                                if (cached.finished) {
                                    // A finished entry whose file is gone is marked unfinished.
                                    // With caching disabled, useCache is false, fileExists stays
                                    // false, and finished entries are reset as well.
                                    boolean fileExists = false;

                                    if (useCache && radio.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        fileExists = new File(radio.audioCacheService.getCachePath(cached.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        radio.audioCacheService.setFinished(itemUri, false);

                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED that is not yet finished is promoted
                                    // to finished when its file exists, or reset to NONE when it
                                    // does not; both cases count as a change.
                                    boolean fileExists = false;

                                    if (useCache && radio.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        fileExists = new File(radio.audioCacheService.getCachePath(cached.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        radio.audioCacheService.setFinished(itemUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cached.state;

                                // With auto-download on, queued items are requested again, but
                                // only when downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Try to download queued items, if queuing is enabled.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Check for interrupted playback.
                                    if (!isPlayingPlaylist || !playingTrack) {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // service's current track of this playlist belongs to
                                        // playback that ended, so it is marked STOPPED.
                                        radio.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets its state from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. A stopped
                            // service leaves the row as it is.
                            if (isPlayingPlaylist && playingTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(item.uri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(item.uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(item.uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run; play states are
                    // left untouched because there is nothing to compare them with.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (radio.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cached = radio.audioCacheService.getCacheItem(itemUri);

                                // Check if audio files have been deleted.
                                if (cached.finished) {
                                    boolean fileExists = false;

                                    if (useCache && radio.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        fileExists = new File(radio.audioCacheService.getCachePath(cached.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        radio.audioCacheService.setFinished(itemUri, false);

                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (useCache && radio.audioCacheService != null && cached.fileName != null && cached.fileName.length() > 0) {
                                        fileExists = new File(radio.audioCacheService.getCachePath(cached.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        radio.audioCacheService.setFinished(itemUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                // Can't check the cache - no cache available.
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A task cancelled after doInBackground finished does not touch the list.
            if (isCancelled()) {
                return;
            }

            // Rows draw their cache state, so any change redraws the whole list.
            if (changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only onStop touches this field; it cancels the task and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // ==========================================================================
    // Activity methods
    // ==========================================================================

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceRef; the null checks on audioService below
            // cover a get() that returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings title, time and buttons in line with playback that may already be running
            // before any broadcast arrives.
            updatePlaybackUi();

            // A service already paused on this playlist starts the blinking time, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Blink the current time while paused.
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // The current playlist can only be accessed once the audio service is bound.
            if (playlist == null
                || audioService == null
                ) {
                return;
            }

            // The audio service may already hold this playlist with playback in progress;
            // if so, use its instance.
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no or an empty playlist takes this activity's playlist.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                // Every place that hands a playlist to the service also sets playerType to 3 and,
                // in most cases, clears auto-play. Keep these together when adding new
                // hand-offs.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // Pending auto-play runs here when the service binds after the playlist is ready.
            // refreshList handles the case where the service was bound first. Both paths clear the
            // flags, so a launch auto-plays at most once. Like refreshList, this path does not
            // restart a track that is already playing or paused here.
            boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
            // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 plays
            // and both flags are cleared. If the same playlist is already paused, canAutoPlay is
            // false, nothing restarts, and the flags are still cleared.
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (canAutoPlay) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Opens the cache service's shared file, then asks it to load this activity's own
            // cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio75514_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // serviceHelper is dropped with the cache connection.
            serviceHelper = null;
        }
    };

    /**
     * Builds the share text. Title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)", with " " and the URI appended when the item shares its URI. Without a title,
     * the URI alone is used. A null item, or one with neither title nor URI, gives an empty
     * string.
     */
    private String buildItemLabel(AudioItem item) {
        // Build a description for the sharing text
        String label = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (itemAlbum != null && itemAlbum.length() > 0) {
                    hasAlbum = true;
                }

                if (itemArtist != null && itemArtist.length() > 0) {
                    hasArtist = true;
                }

                if (itemYear != null && itemYear.length() > 0) {
                    hasYear = true;
                }

                String itemLabel = itemTitle;
                // The parenthesis appears only when album, artist or year is present. Example:
                // title "Song", album "Best", no artist, year "2001" gives "Song (Best, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemLabel = itemTitle + " (";

                    if (hasAlbum) {
                        itemLabel += itemAlbum;
                        if (hasArtist) {
                            itemLabel += ", " + itemArtist;
                        }
                        if (hasYear) {
                            itemLabel += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        itemLabel += itemArtist;
                        if (hasYear) {
                            itemLabel += ", " + itemYear;
                        }
                    } else if (hasYear){
                        itemLabel += itemYear;
                    }

                    itemLabel += ")";
                }

                // hasShareableUrl decides whether the URI is added; the space is added only when
                // text already precedes it.
                if (item.hasShareableUrl()) {
                    // Append the item's URI.
                    if (itemLabel.length() > 0) {
                        itemLabel += " ";
                    }
                    itemLabel += item.uri;
                }

                label = itemLabel;
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // A non-empty label is wrapped in the "listening to" string; an empty one is returned as
        // is, so callers can test its length and fall back to the application name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (API 23); older versions have no runtime
     * check for writing settings, so they count as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastFailedHtml. Example: after the
     * fetch for stream "x" returned null, a second request for "x" returns false and
     * onPrepareDialog shows the info without fetching.
     */
    private boolean differsFromLastFailure(String url) {
        if (url == null) {
            return false;
        } else if (url.equals(lastFailedHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ringtone files need external storage; setRingtoneFromItem checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void expandPlaylist() {
        // The playlist is expanded by a service so the UI doesn't freeze; the result
        // arrives as a broadcast.
        Intent intent = new Intent("com.evronor.hiphop.Radio75514.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio75514_PlaylistManager.class);

        // The builder's playlist is set as the manager's current playlist before the service
        // starts; PLAYLIST_EXPANDED later reads back whatever the manager holds at that time.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio75514" + "/" + "radio_playlist_3";
        builder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio75514_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four resource array ids, the file name and the save-after-expanding flag travel as
        // extras of the start intent for the manager service.
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75514_track_files);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75514_track_titles);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75514_track_descriptions);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75514_track_types);
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75514_playlist.json");
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
        // it.
        startRefreshAnimation();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Playback of another playlist counts as not playing here. Example: the service plays a
        // different playlist, so isPlaying is true but the play button stays visible and pause is
        // hidden.
        boolean isEffectivelyPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isEffectivelyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isEffectivelyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ListenerInfo listenerInfo) {
        // Clearing the task and pending track first means a recreation from now on no longer
        // thinks a fetch is still running.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            // The dialog work is posted to the handler, which was created on the thread that built
            // the activity, so the listener may call this from wherever the fetch ends.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog opens.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcastMetadata = "";
                    // ListenerInfo.empty() is compared by identity, so only that shared instance,
                    // or null, counts as "no listener data".
                    if (listenerInfo == null || listenerInfo == ListenerInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        final String lineBreak = System.getProperty("line.separator");

                        // Example: item title "Radio One" and song title "Track A" give "Radio
                        // One", two line separators, then "Track A"; an empty song title leaves
                        // the item title alone.
                        if (listenerInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + listenerInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;

                        // A non-zero status counts as online.
                        if (listenerInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the system line separator.
                        shoutcastMetadata = status + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        listenerInfo.currentListeners, listenerInfo.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, listenerInfo.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, listenerInfo.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, listenerInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcastMetadata;

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for whatever track was shown before.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    differsFromLastFailure(item.uri);
                }
            });
        }
    }

    /**
     * Looks the view up on first use; if the layout has no time view, the text is dropped.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the shown text instead of
     * queueing further toasts; null or empty messages show nothing.
     */
    private void showToast(final String message) {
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

    /**
     * Asks the manager service to load the saved playlist file; the max age goes with it, and
     * onCreate passes 0 while track info is shown or fetched.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.evronor.hiphop.Radio75514.PlaylistManager.action.LOAD", null, this,
                Radio75514_PlaylistManager.class);

        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75514_playlist.json");
        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    private void applyThemeColors(final int defaultTextColor) {
        // -1 means the text color is taken from the toolbar theme.
        if (defaultTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                toolbarTextColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            toolbarTextColor = defaultTextColor;
        }

        // Use the default, then check for a better suited color.
        toolbarAccentColor = toolbarTextColor;

        // The accent colour starts as the text colour and is replaced by the toolbar theme's tint
        // when that theme exists.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarAccentColor = ThemeUtils.getTintColor(toolbarContext, toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shape takes the colour;
        // title and time texts get the same colour.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the view is missing, so saved state and the Stopped
        // handling see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            // The mode is written into both the activity's and the service's playlist objects,
            // which may be the same instance, then stored under PLAYLIST_MODE, where
            // getShuffleMode looks first.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The repeat mode goes to the service and the playlist and is stored under REPEAT_MODE;
        // getRepeatMode does not read that key and returns OFF, so a freshly loaded or expanded
        // playlist starts with OFF.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }


    /**
     * Checks in order: external storage, playlist, valid index, item, not a live stream, and a
     * phone for the ringtone type. The first failure shows a toast and ends here; otherwise
     * SetRingtoneService gets the item, playlist folder and sound type.
     */
    private void setRingtoneFromItem(int itemPosition, int ringtoneType) {
        // The sound file has to be written to external storage.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                if (playlist.isValidIndex(itemPosition)) {
                    AudioItem item = playlist.getItem(itemPosition);
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            // Live streams are not supported as ringtones.
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream,
                                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Devices without telephony can't use ringtones.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the user to allow writing system settings, then continues in onActivityResult. Note
     * that pendingItemPosition receives the list position of the item, which onActivityResult
     * passes on as the item position. Every outcome other than OK clears both pending values.
     */
    private void requestWriteSettingsAndSet(final int requestId, final int itemPosition) {
        // The pending values are stored before the dialog opens, because the OK path continues
        // later in onActivityResult, which needs both.
        pendingRequestCode = requestId;
        pendingItemPosition = itemPosition;

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page for this package; the return arrives in
                                // onActivityResult as REQUEST_VIEW_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evronor.hiphop"));

                                startActivityForResult(intent, REQUEST_VIEW_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    private void requestStoragePermissionAndSet(int requestId, final int itemPosition) {
        // The pending values are stored for onRequestPermissionsResult, which only gets the
        // request code and reads the position from pendingItemPosition.
        pendingRequestCode = requestId;
        pendingItemPosition = itemPosition;

        // Show an explanation if needed, and then request the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The permission was requested before and declined, so explain it first.
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode, set above, becomes the request code,
                                        // so the answer is dispatched by sound type.
                                        ActivityCompat.requestPermissions(Radio75514.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Permission was already granted by the user.
            switch (requestId) {
                // With the permission already granted, the sound is set at once and nothing stays
                // pending.
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_PERMISSION:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as the one shown
     * here.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null
                && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the localised name used in the toast messages; a type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    /**
     * Defaults to true, so a missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE
     * turns it false.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;

        // Exclude tablets that have Wi-Fi but no phone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress; without the item yet,
            // the request is kept in refreshProgressPending for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The pending flag is cleared even when no menu item exists, so a later menu creation does
        // not start the animation again.
        refreshProgressPending = false;
    }

    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Runs only while the service plays, pauses or prepares this playlist; otherwise the
            // controls keep whatever they show.
            if (audioService.hasTrack()) {
                // The title is fetched only while the view is not cached, which happens after
                // onStop or playTrack cleared it, so a running update does not overwrite newer
                // broadcast text.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 shows "0:00"; other values go through TimeFormatter.
                int seekPosition = audioService.getPosition();
                String curTime = "0:00";
                if (seekPosition != -1) {
                    curTime = TimeFormatter.format(seekPosition);
                }
                setCurrentTime(curTime);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the once-a-second progressUpdater loop, which keeps rescheduling
                        // itself while the service plays.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.evronor.hiphop.Radio75514.PlaylistManager.action.SAVE", null,
                this, Radio75514_PlaylistManager.class);

        intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75514_playlist.json");

        // Hand the current playlist to the manager before saving.
        Radio75514_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible; 0 is stored instead so restoreListScroll goes
            // to the top.
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItem == -1) {
                visibleItem = 0;
            }

            // These keys live in this activity's private preferences, apart from the shared file
            // getPrefs opens for the playback modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set on the playlist first, so the service receives it already pointing
            // at the chosen track.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is read from the adapter; when it returns null, or the service is not bound
        // yet, nothing is started.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // The playlist is handed to the service before the play intent, so TRACK_INDEX
                // refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes updatePlaybackUi fetch the new now-playing
                // text.
                trackTitleView = null;

                // When the service is not bound, the same play intent is used to bind; the UI then
                // updates from onServiceConnected.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls only swap in the current playlist
        // so the list keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75514));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Auto-play the requested track, or the first one when the activity was just opened.
        if (playlist != null && audioService != null) {
            // Auto-play waits for both playlist and service; if either is missing, the flags stay
            // set and onServiceConnected handles them. Playback already running or paused on this
            // playlist is not restarted.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // One shared preferences file for the playback modes, separate from the activity-private
        // list position.
        return getSharedPreferences("com.evronor.hiphop.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name wins; Enum.valueOf throws when the stored text is not a ShuffleMode
        // name. Without a stored value the playlist's mode, then the service's mode, then
        // SEQUENTIAL is used.
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Returns OFF regardless of the stored REPEAT_MODE value.
        return Playlist.RepeatMode.OFF;
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Keeps the selected track of a newly loaded playlist in line with the audio service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; the new playlist then goes to the
        // service even when the service had none.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist already matches the activity's playlist, the index
                // search is skipped and only the player state is copied. A different playlist
                // entirely leaves the service untouched and returns early.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when its item matches the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as an item, then by URI; example: a reordered list finds the track at
                    // its new position.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state, so rows and controls
                // show playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row stored by saveListState, or to the top when nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // While the service plays, the runnable posts itself again after 1000 ms on the seek
            // bar or, without one, on the time view; onStop removes it from both views.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen does not show someone
            // else's track or position.
            if (!isPlayingThisPlaylist()) {
                // Only react to the playlist shown here.
                return;
            }

            if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evronor.hiphop.extra.STATE");
                intent.getIntExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws when the STATE extra is missing or not a state
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets progress to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing updates everything from the service, which also starts the progress
                    // loop, and stops any blinking left from a pause.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused swaps back to the play button and blinks the elapsed time; the
                    // progress loop ends on its own because the service no longer plays.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar is looked up here so a stop resets it even if nothing
                            // else has cached it.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Rows show the play state, so the whole list is redrawn after every state
                // broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, shown as the start of the track.
                    int seekPosition = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    // Set the current time text.
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    // Set the current time text.
                    int seekPosition = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");

                // Empty text shows the "no track" string. When the service is stopped and the
                // title is not already that string, the incoming text is replaced with an empty
                // title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evronor.hiphop.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");
                // The error text replaces the title; a missing message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evronor.hiphop.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the playlist is replaced: true when the service
                // exists and holds no playlist or the same playlist as the one shown until now.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Loaded playlists get repeat OFF from getRepeatMode and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio75514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the current track is synced with the service first, so
                    // refreshList can decide auto-play, and the save then writes the synced
                    // playlist.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on this playlist blinks the time, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
                return;
            }

            // When the manager reports that no playlist was loaded, the activity asks it to expand
            // one instead.
            if ("com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like a load but without saving here; the expansion intent already asked the
            // manager to save. The animation stops even when no playlist came back.
            if ("com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio75514_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // True only for the ERROR action; among its statuses, only ERROR_EXPANDING stops the
            // refresh animation.
            if (!"com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Expands the playlist again in the background.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.share:
                String label = "";

                // With a current track in the service, the share text is "listening to" plus the
                // now-playing text (unless it is the "no track" string), then the URI when
                // shareable.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            label = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (label.length() > 0) {
                                label += " ";
                            }

                            label += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildItemLabel(playlist.getCurrentItem());
                }

                // Fall back to a generic label.
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, NameUtils.getName(this, appNameResId));
                }

                // Share the track.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, label);

                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so the base class also receives them.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat changes are handled only with a playlist; without one the item goes to
                // the base class.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
        }

        // Unhandled items go to the base class.
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The group id selects the action and the item id carries the list position, as set in
     * onCreateTrackContextMenu. An id of -1 goes straight to super. Every known group reports the
     * item as handled even when the action was not allowed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();

        boolean handled = false;
        switch (groupId) {
            case 1: // Ringtone
                // Example: on Android 6.0 or later without write-settings access, the settings
                // screen opens first, onActivityResult then calls requestStoragePermissionAndSet,
                // and the sound is set once storage permission is granted.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_RINGTONE_PERMISSION, id);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_RINGTONE_PERMISSION, id);
                    }
                }

                handled = true;
                break;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND_PERMISSION, id);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_NOTIFICATION_SOUND_PERMISSION, id);
                    }
                }

                handled = true;
                break;
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_ALARM_SOUND_PERMISSION, id);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_ALARM_SOUND_PERMISSION, id);
                    }
                }

                handled = true;
                break;
            case 6: // Track info
                // Only pendingTrack and showDialog happen here; onPrepareDialog for
                // GET_TRACK_INFO_DIALOG picks and starts the fetch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        pendingTrack = item;

                        // This might take a while, so show a progress dialog.
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                handled = true;
                break;
            case 4: // Share
                // The item's label is shared, falling back to the application name when empty; a
                // missing playlist or item shows an error toast instead.
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String label = buildItemLabel(item);

                            // Fall back to a generic label.
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, NameUtils.getName(this, appNameResId));
                            }

                            // Share the track.
                            sendIntent = new Intent(Intent.ACTION_SEND);

                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                    handled = true;
                break;
            case 14:
            // Both group ids start the tapped track the same way as a row click.
            case 15: // Start playback
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case 16: // Pause
                // Pause is sent only when the service plays this playlist and the tapped row is
                // its current index.
                if (audioService != null && playlist != null) {
                    boolean isAllowed = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isAllowed) {
                        isAllowed = playlist.isCurrentIndex(id);
                    }

                    if (isAllowed) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }

                handled = true;
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isAllowed = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isAllowed) {
                        isAllowed = playlist.isCurrentIndex(id);
                    }

                    if (isAllowed) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }

                handled = true;
                break;
            // Example: the current track of the playing playlist stops the service and zeroes its
            // stored progress. Any other row only zeroes its progress, which needs the cache
            // service. The list is redrawn when either happened.
            case 18: // Reset the playback position
                boolean isAllowed = false;

                if (audioService != null && playlist != null) {
                    isAllowed = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isAllowed) {
                        isAllowed = playlist.isCurrentIndex(id);
                    }

                    if (isAllowed) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                            isAllowed = true;
                        }
                    }
                }

                if (isAllowed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                handled = true;
                break;
            // Live streams and non-downloadable items are ignored. Without a bound cache service,
            // the download is requested through a started-service intent.
            case 12: // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        Intent intent;

                        if (audioCacheService == null) {
                            intent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.evronor.hiphop.extra.FROM_URI", item.uri);
                            intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(item.uri);
                        }
                    }
                }

                handled = true;
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        Intent intent;

                        // Separate request codes from IdGenerator keep the play and load
                        // PendingIntents distinct, since PendingIntents with equal intents and
                        // equal request codes would otherwise be treated as the same one.
                        int autoPlayRequestCode = IdGenerator.next();

                        intent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;

                        // The play intent names the track index, player type, playlist id, manager
                        // prefix and title, so it can start the track after the download without
                        // this activity.
                        Intent playIntent = new Intent("com.evronor.hiphop.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX", Radio75514_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.evronor.hiphop.extra.TITLE", itemTitle);
                        }

                        // The playlist has to be loaded before playing.
                        String fileName = "Radio75514_playlist.json";

                        // A load intent travels along, so the service can load the saved playlist
                        // before playing.
                        Intent loadIntent = Radio75514_PlaylistManager.createLoadIntent(this, fileName);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);

                        playIntent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        pendingIntent = PendingIntent.getService(this,
                                autoPlayRequestCode, playIntent, 0);

                        // The download goes through the bound cache service when present,
                        // otherwise through a started-service intent carrying the same
                        // PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService == null) {
                                intent.putExtra("com.evronor.hiphop.extra.FROM_URI", item.uri);
                                intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
                                intent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            } else {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                handled = true;
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                handled = true;
                break;
            case 19: // Delete the downloaded file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        Intent intent;

                        // Deleting works with or without the bound cache service; without it the
                        // delete is sent as an intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.evronor.hiphop.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.evronor.hiphop.extra.FROM_URI", item.uri);

                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(item.uri);
                        }
                    }
                }

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }

        int buttonId = v.getId();

        switch (buttonId) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is handed to the service first. The current index is sent as
                    // TRACK_INDEX, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int trackIndex = -1;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.prev:
                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only the selection in the list moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case R.id.next:
                // Like prev: the service advances when it plays this playlist, otherwise the list
                // selection advances with the MANUAL advance mode.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The stored shuffle mode flips: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, with a toast naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

                break;
            case R.id.indicator_repeat:
                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from OFF when
                // there is no playlist or mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                }
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code picks the sound type and the stored pendingItemPosition picks the item.
        // An empty result array, as on a cancelled request, or a denial sets nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_ALARM_SOUND_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared after any result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager is needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75514_activity_title);

        // The radio controls are inflated into the stub before the buttons are looked up, which is
        // why the lookups below can find them.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager that saveListState and restoreListScroll
        // read and scroll.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = NameUtils.getNameResId(this);
        }

        boolean trackInfoPending = false;
        // Restores track info, title, refresh flags and expandability; a saved pendingTrack marks
        // a fetch that was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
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
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // AutoPlayTrack picks a track to start; fromNotification suppresses auto-play of the
            // first track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal first launch gives true and track 0 plays when possible; a recreation
        // or a launch from the notification gives false.
        autoPlayPending = (savedInstanceState == null
                && !fromNotification);

        // Only create or load the playlist if the manager doesn't have it yet.
        boolean createNewPlaylist = true;

        // While the manager is loading or expanding the playlist, nothing is created or loaded
        // here. An expansion still running keeps the refresh animation going.
        if (Radio75514_PlaylistManager.isLoadingOrExpanding(this)) {
            createNewPlaylist = false;

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio75514_track_types, R.array.Radio75514_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Keep the progress animation if the playlist is being expanded in the background
            if (Radio75514_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        if (createNewPlaylist) {
            // An expandable playlist is loaded from the saved file by the manager; otherwise it is
            // built from the resource arrays right away.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio75514_track_types, R.array.Radio75514_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAgeMilliSecs;

                if (showingTrackInfo || trackInfoPending) {
                    // Don't check the saved playlist's age while track info is shown or fetched.
                    maxAgeMilliSecs = 0;
                } else {
                    // One day.
                    maxAgeMilliSecs = 86400000L;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio75514" + "/" + "radio_playlist_3";

                // withResources reads the file, title, description and type arrays for the tracks.
                Playlist.PlaylistExpander resourceBuilder = builder
                        .withResources(this, R.array.Radio75514_track_files,
                                R.array.Radio75514_track_titles,
                                R.array.Radio75514_track_descriptions,
                                R.array.Radio75514_track_types);
                resourceBuilder.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // refreshList runs before the service may be bound; auto-play then waits for
                // onServiceConnected.
                refreshList();
            }
        }

        // Volume adjustments are done on stream music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the content ad layout; onDelayedAdLoad loads it again later.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once at creation.
            lastRotation = display.getRotation();
        }

        // -1 takes the text colours from the toolbar theme; onToolbarSwatchReady applies them
        // again with the swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = false;

        // Asks the shared helper whether the parent screen is reachable for the "material" style.
        if (activityHelper.isReachable(this, "material")) {
            result = true;
        }

        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case GET_TRACK_INFO_DIALOG:
            {
                // An indeterminate progress dialog stands in while onPrepareDialog fetches the
                // track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and clears its state, so
                                // showTrackInfo is not reached for it; when no task exists, the
                                // dialog just closes.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            }
                        });
            }
            break;
            case TRACK_INFO_DIALOG:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The view is inflated per creation and kept in trackInfoView, so onPrepareDialog
                // and onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not open the dialog again.
                                showingTrackInfo = false;
                            }
                        });

                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
            }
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

        if (id == TRACK_INFO_DIALOG) {
            // Each of the five sections is shown only when its text is non-empty; otherwise its
            // heading, divider and text are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "track has no title" string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the text has its
                        // height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // The fetch depends on the item: live streams use HtmlFetchTask, assets AssetInfoTask,
            // everything else StreamInfoTask. Each result ends in showTrackInfo.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastFailure(item.uri)) {
                        pendingTrack = item;

                        // Fetch the metadata of the live stream.
                        HtmlFetchTask.Listener streamListener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onStreamInfo(ListenerInfo result) {
                                // A null result records the URI, so the next request for the same
                                // stream shows the info without fetching.
                                if (result == null) {
                                    lastFailedHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(streamListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }

                    // The same stream failed last time, so the info is shown at once without
                    // stream data.
                    showTrackInfo(item, ListenerInfo.empty());
                    return;
                }

                pendingTrack = item;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(AudioItem result) {
                        // The fetched item is not read here; the dialog is filled from the
                        // playlist item.
                        showTrackInfo(item, ListenerInfo.empty());
                    }
                };

                if (item.isAsset()) {
                    // Read the track info from an asset.
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String itemUri = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;

                        // Example: folder "radio" and URI "a.mp3" give "radio/a.mp3"; without a
                        // folder the URI is opened as is.
                        String assetPath = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + itemUri : itemUri;

                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                        assetTask.execute(assetFileDescriptor);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ListenerInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Read the track info from a file or a remote URI.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }

            // With no pending track the progress dialog is removed, posted so it runs after the
            // current prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share stays as an action with an icon when enabled, otherwise it is removed from the
        // menu.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when refreshNeeded is set; an animation requested before
        // the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu with a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrack is saved only while a fetch runs, so onCreate can tell a fetch was
        // interrupted.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastFailedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's current scroll offset is read only while it is shown; otherwise the old
        // value is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed; the manager's stored status picks expanding
        // again or loading the saved file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio75514_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and the playlist's state and index are stored each time the activity
        // leaves the foreground.
        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is kept across a configuration change; onPause resets the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again from preferences on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already requested. The START intent carries player
        // type 3; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.evronor.hiphop.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.evronor.hiphop.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.evronor.hiphop.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.evronor.hiphop.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.evronor.hiphop.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter =
                    new IntentFilter("com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.evronor.hiphop.Radio75514.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // The controls are refreshed at once, so a returning user sees the playback state without
        // waiting for a broadcast.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding it, cancels the cache
     * sync, unbinds and unregisters. Cached views are dropped so they are looked up again. Stopping
     * the animation also clears its pending flag.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save while the manager saves or expands would overlap its own write, so it is skipped
        // then.
        if (playlistExpandable && !Radio75514_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (blinkTask != null) {
            blinkTask.stop();
        }

        // The time view is made visible, because the blinking may have left it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Unbinds also when the bind was requested but not yet connected.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropping these makes updatePlaybackUi and the Stopped case look them up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancel the current track info fetch if the user has closed this activity.
        if (trackInfoTask != null) {
            // A running info fetch is cancelled so its result does not arrive for a destroyed
            // activity.
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        pendingTrack = null;

        // The service reference is dropped only here, not on disconnect.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_VIEW_SETTINGS:
                // resultCode is not used; the permission is checked again, since the settings
                // screen reports no answer. Continuing needs both pending values.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    // The user has not allowed writing settings, so the sound can't be set.
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        // Create the context menu.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group ids select the action in onContextItemSelected and the item id carries the
            // position; track info needs an item, so a null item only sets the generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone, matching the check in setRingtoneFromItem.
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int lightSwatchTextColor) {
        // -1 means no swatch colour, so the controls keep their background and only the text
        // colour is applied.
        if (vibrantSwatchColor != -1) {
            toolbarColor = vibrantSwatchColor;

            LinearLayout playbackControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lightSwatchTextColor);
    }
}
