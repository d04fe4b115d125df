/*
 * Shows one radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while Radio75515_PlaylistManager loads, expands and saves that playlist in the background and
 * answers through local broadcasts. The playlist field is shared with the service: a connection, a
 * load or an expansion either adopts the service's instance or hands the activity's instance over,
 * so both see one current index and state. onStart binds the service and registers the receivers,
 * and onStop reverses this and saves the playlist; a start request from the launching intent waits
 * in autoPlayIndex or autoPlayPending until both a playlist and the service exist. List context
 * items lead to the track info dialogs (3 shows progress while metadata loads, 2 shows the
 * result), to the two-step permission flow for ringtone sounds, to cache downloads and to sharing.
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
 * Audio player activity that lists and plays the radio playlist.
 */
public class Radio75515 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ItemContextListener {
  private static boolean defaultFlag = true;
  /**
   * Shared by every instance of the activity; it only answers isParentReachable.
   */
  private static ThemeHelper themeHelper = new ThemeHelper();
  /**
   * Swatch color from onToolbarSwatchReady, painted behind the music controls.
   */
  private int toolbarColor;
  /**
   * Maintains a reference to the audio service if it is bound.
   */
  private AudioService audioService;
  /**
   * Non-null exactly while registered: onStart registers only when it is null and onStop
   * unregisters and clears it, so a second onStart never registers twice.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * Cancelled and cleared in onStop so a running cache sync cannot outlive the visible activity.
   */
  private CacheSyncTask cacheTask;
  private AudioCacheApi audioCacheApi;
  /**
   * Set only through cacheConnection; the download, delete and cancel actions fall back to
   * starting AudioCacheService with an intent when this is null.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The playlist shown in the list; it can be replaced by the service's instance, by a loaded or
   * expanded one, or by one built from resources in onCreate.
   */
  private Playlist playlist;
  /**
   * -1 until onCreate resolves it through NameUtils; share actions fall back to this station name
   * when a track gives no text.
   */
  int stationId = -1;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, -1 when
   * none; the same number is used as the permission request code.
   */
  private int pendingSoundType = -1;
  /**
   * List position that goes with pendingSoundType across the permission round trip, -1 when none.
   */
  private int pendingItemIndex = -1;
  /**
   * Replaced in onStart with the stored preference.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Kept until applyToolbarColor resolves a theme color or receives one.
   */
  private int primaryColor = -536870913;
  private int tintColor = -536870913;
  /**
   * Looked up lazily only in the Stopped broadcast handler and cleared in onStop; progressUpdater
   * and the position broadcast fall back to the time text alone while it is null.
   */
  private SeekBar seekBar;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop; together with bindPending
   * it decides whether onStop must unbind and whether onStart may bind.
   */
  private boolean serviceBound = false;
  /**
   * True once bindService has been called and until onStop; it keeps onStart and playTrack from
   * binding a second time before the connection arrives.
   */
  private boolean bindPending = false;
  /**
   * These switches decide which entries onCreateTrackContextMenu adds and whether
   * onContextItemSelected acts on them; shareMenuVisible pins or removes the toolbar share item.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog each time that dialog is
   * shown.
   */
  private View trackInfoView;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Toggled on each blinkTimer tick so the time text alternates between shown and hidden.
   */
  private boolean timeVisible = false;
  /**
   * True while the track info dialog is up; saved across recreation so onCreate can skip the
   * day-long max age on the playlist load.
   */
  boolean showingTrackInfo;
  /**
   * Bound to the thread that creates the activity, the main thread, so task callbacks can post
   * dialog work safely.
   */
  private final Handler handler = new Handler();
  /**
   * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the info dialog; they are kept in fields and instance state so the dialog can
   * be rebuilt after recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Last text written to the title view; saved across recreation and compared with the no_track
   * string when playback stops.
   */
  String statusText;
  /**
   * Track whose info is being fetched; callbacks compare their own track with it by identity, so a
   * cleared or replaced value makes late results be dropped.
   */
  AudioItem pendingTrack;
  /**
   * Running metadata task, cancelled from the progress dialog's cancel listener and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Set when a stream lookup returned no info; isNewUrl then reports that URL as seen, so the next
   * request shows empty info without fetching again.
   */
  volatile String lastCheckedUrl;
  /**
   * Display rotation saved in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Whether the playlist can be expanded (refreshed).
   */
  private boolean playlistExpandable;
  /**
   * Plays the first track once the playlist and the service are ready.
   *
   * @see #autoPlayIndex
   */
  private boolean autoPlayPending;
  /**
   * True only between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;
  /**
   * Track index to play automatically, taken from the launching intent.
   *
   * @see #autoPlayPending
   */
  private int autoPlayIndex = -1;
  /**
   * Created in onCreate; refreshList, playTrack and the receivers read its adapter and assume it
   * exists.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only while the created options menu keeps the refresh entry; progress calls made
   * before that are deferred through progressStartPending.
   */
  private MenuItem refreshItem;
  /**
   * Indicates that the refresh item should show progress once the
   * options menu has been created.
   */
  private boolean progressStartPending;
  /**
   * Whether the refresh option is shown in the options menu.
   *
   * @see #onCreateOptionsMenu(Menu)
   * @see #expandPlaylist()
   */
  private boolean refreshNeeded;
  /**
   * Receives the audio service once bound, adopts or hands over the playlist and consumes any
   * pending automatic start.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Because we have bound to an explicit
      // service that is running in our own process, we can
      // cast its IBinder to a concrete class and directly access it.
      ServiceBinder binder = (ServiceBinder)service;

      // Later checks allow for this reference being null.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      // Sync UI to indicate service connected.
      syncPlaybackUi();
      // When this activity's playlist is already paused in the service, the time text starts
      // blinking right away, as the Paused broadcast would do.
      if (audioService != null && isPlaylistActive()) {
        if (audioService.getState() ==
            AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      // If the service already holds our playlist (isSamePlaylist), the activity adopts the
      // service's instance. List and service then share one current index and state. Otherwise,
      // and also when the service playlist is empty, the service takes ours.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // The value 3 is set on every hand-off in this activity and is also sent as the
            // PLAYER_TYPE extra.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Worked out after the hand-off above: a stopped service may always start, a paused one
        // only when it holds a different playlist, and a playing one never, so a launch does not
        // interrupt current playback.
        boolean mayAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // An index from the launching intent wins over the plain first-track request; both are
        // cleared whether or not playback started, so the request runs at most once.
        if (autoPlayIndex >= 0) {
          if (mayAutoPlay) {
            playTrack(autoPlayIndex);
          }
          autoPlayIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (mayAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag drops; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Receives the cache service; the load request must follow openFile so the entries are read into
   * the opened file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Because we have bound to an explicit
      // service that is running in our own process, we can
      // cast its IBinder to a concrete class and directly access it.
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      cacheService.openFile("audio_cache.dat");
      cacheService.requestLoad("Radio75515_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The cache API is tied to the connection and is dropped with it.
      audioCacheApi = null;
    }
  };
  /**
   * Used to blink the seek position text view.
   */
  private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
    @Override
    public void run() {
      // Each tick shows or hides the time text according to timeVisible and then flips it, so
      // consecutive ticks alternate.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and the time text once a second while playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // The runnable reposts itself one second later only while the service is playing, so it
      // stops on its own after pause or stop; onStop also removes it from both views.
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
          // A position of -1 means the service has no position and is shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          // Without a seek bar only the time text is updated, and the repost is made on the time
          // view instead.
          final int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for an item: its title with artist, album and
   * year if available, followed by the URL for streams.
   *
   * @param item the audio item to describe
   * @return the formatted caption
   */
  private String describeTrack(AudioItem item) {
    // Title "Song", artist "A" and year "1999" give "Song (A, 1999)"; a title alone gives "Song".
    // Streams get a space and the URL appended. Without a title, the URL alone is used. A null
    // item, or one with neither, gives an empty string.
    String result = "";
    if (item != null) {
      String name = item.title;
      if (name != null && name.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          result = name + " (";
          if (haveArtist) {
            result += artist;
            if (haveAlbum) {
              result += ", " + album;
            }
            if (haveYear) {
              result += ", " + year;
            }
          }
          else if (haveAlbum) {
            result += album;
            if (haveYear) {
              result += ", " + year;
            }
          }
          else if (haveYear) {
            result += year;
          }
          result += ")";
        }
        else {
          result = name;
        }
        // The URL follows the caption only when the item reports a shareable URL.
        if (item.hasShareableUrl()) {
          if (result.length() > 0) {
            result += " " + item.uri;
          }
          else {
            result += item.uri;
          }
        }
      }
      else {
        // Without a title the URI is used as it stands, without the shareable check.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          result = item.uri;
        }
      }
    }
    // Wrapping in listening_to happens only for non-empty text, so callers can test for an empty
    // result and fall back to the station name.
    return result.length() > 0 ? getString(R.string.listening_to, result) : result;
  }

  /**
   * Records the request, then checks WRITE_EXTERNAL_STORAGE; when it is missing, the request is
   * parked and the type is passed as the permission request code, so onRequestPermissionsResult
   * cases 1 to 3 resume it. With the permission granted it dispatches now: type 2 with item 5
   * calls setTrackAsRingtone(5, TYPE_NOTIFICATION). The pending pair is cleared afterwards, and
   * unknown types only clear it.
   */
  private void setTrackAsSound(int type, int item) {
    pendingSoundType = type;
    pendingItemIndex = item;
    // At least Android 6 requires run-time permission from the user.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.
            OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // showConfirmDialog gives this one listener to both buttons, so which tells OK from
            // Cancel; any answer but OK drops the parked request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio75515.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingSoundType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingSoundType = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
              }
            };
        showConfirmDialog(getString(R.string.file_save_permission_request),
            listener, cancelListener);
      }
      else {
        // No explanation is needed here, so the system prompt is shown directly.
        ActivityCompat.requestPermissions(this, new String[]
            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
      // Nothing else will be done until the permission result is delivered.
      return;
    }
    switch (type) {
      case 1:
        setTrackAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsRingtone(item, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingSoundType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Starts loading of the saved playlist.
   *
   * @param maxAgeMillis maximum age of the saved playlist
   */
  private void loadPlaylist(long maxAgeMillis) {
    // Asks the playlist manager to read the saved playlist file; the answer arrives as
    // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand from resources.
    // onCreate passes 0 when track info is shown or being fetched and a day otherwise, and
    // onRestart passes 86400000 ms, the same day.
    Intent intent = new Intent("com.evronor.hiphop.Radio75515.PlaylistManager.action.LOAD",
        null, this, Radio75515_PlaylistManager.class);
    intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75515_playlist.json");
    intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Shows the track info dialog for the item, using the given listener info.
   *
   * @param item the audio item
   * @param info status object with listener and song info
   */
  private void showTrackInfo(final AudioItem item, final ListenerInfo info) {
    // Clearing the task and the pending track first makes any later callback for this track fail
    // its identity check; the dialog work is posted so it runs on the main thread even when called
    // from a task callback.
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);
          String lineSeparator = System.getProperty("line.separator");
          String info_text = "";
          String title_text = item.title;
          // Listener statistics are added only for a non-null info that is not the
          // ListenerInfo.empty() instance (compared by identity); a song title goes under the item
          // title after a blank line, such as "Station", blank line, "Song".
          if (info != null && info != ListenerInfo.empty()) {
            if (info.getSongTitle().length() > 0) {
              title_text = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            info_text = getString(info.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) +
                lineSeparator + getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners) +
                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
          }
          trackTitle = title_text;
          trackShoutcast = info_text;
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // The fields above must be set first, because showDialog(2) leads to onPrepareDialog
          // reading them.
          showDialog(2);
          // A null info marks this URL as seen, so isNewUrl skips the fetch next time.
          if (info == null) {
            lastCheckedUrl = item.uri;
          }
        }
      });
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, which may be
   * another object, then stores the enum name under PLAYLIST_MODE, which getShuffleMode reads back
   * with valueOf. A null or empty message suppresses the toast, as the options menu does.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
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
   * Sets the mode in the service and on the activity's playlist and stores its name under
   * REPEAT_MODE; the repeat button reads the playlist field, not the stored value, and loaded or
   * expanded playlists start again at OFF.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shows a confirmation dialog with the specified message and OK and Cancel buttons.
   *
   * @param message the message to be displayed
   * @param listener listener for the buttons
   * @param cancelListener listener called when the dialog is cancelled
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // Back or a touch outside reaches cancelListener instead of the button listener, so callers
    // clear their pending state in both places.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Updates play and pause button visibility.
   *
   * @param playing provide true to hide play button and show pause
   *                button, provide false for the opposite results.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // Playback of another playlist counts as not playing here, so this screen shows the play
    // button while another station plays.
    playing = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A null URL is never new, so an item without a URI gets empty info without a fetch.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(lastCheckedUrl);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio75515_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The parent is reachable only when the theme helper accepts the "material" style for this
   * activity.
   */
  @Override
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Parks the request and asks for consent before opening the system write-settings screen for
   * this package; its result returns under request code 50 in onActivityResult, which retries
   * setTrackAsSound with the parked pair. Refusing or cancelling clears the pair.
   */
  private void requestWriteSettingsPermission(int type, int item) {
    pendingSoundType = type;
    pendingItemIndex = item;
    // At least Android 6 requires run-time permission from the user.
    DialogInterface.OnClickListener listener = new DialogInterface.
        OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.evronor.hiphop"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingSoundType = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingItemIndex = -1;
          }
        };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        listener, cancelListener);
  }

  /**
   * Attempts to display a Toast message using the unique instance stored
   * in <I>toast</I>. Uses an existing Toast object if available, only instantiating
   * a new Toast object when <I>toast</I> is null.
   *
   * @param text message to display in toast
   */
  private void showToast(String text) {
    // Null or empty text is ignored; the single toast is created on first use and its text
    // replaced afterwards.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Sets the colors of the play, pause and stop buttons and of the title
   * and time text, based on the toolbar theme or the given color.
   */
  private void applyToolbarColor(int color) {
    // -1 takes the primary color from the toolbar theme. tintColor starts equal to
    // primaryColor and is replaced by the theme value when one resolves.
    if (color == -1) {
      // The theme is resolved here for the text color only when no color was passed, and again
      // below for the tint derived from the primary color.
      int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        Context themed = ThemeUtils.getThemedContext(this, themeAttr);
        primaryColor = ThemeUtils.getTextColor(themed);
      }
    }
    else {
      primaryColor = color;
    }
    tintColor = primaryColor;
    int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      Context themed = ThemeUtils.getThemedContext(this, themeAttr);
      tintColor = ThemeUtils.getTintColor(themed, primaryColor);
    }
    // Play, pause, stop and both texts all take primaryColor; the buttons are tinted with SRC_IN
    // so only their shape keeps the color.
    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    button = (ImageView)findViewById(R.id.stop);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the selected track as the default ringtone, notification
   * or alarm sound.
   *
   * @param position position in list of the selected item
   * @param type the RingtoneManager sound type
   */
  private void setTrackAsRingtone(int position, int type) {
    // Checks run in order (external storage mounted, playlist present, valid index, not a live
    // stream, telephony for the ringtone type) and each failure ends in a toast instead of a
    // service call.
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }
          // Without telephony only the ringtone type is refused; notification and alarm sounds
          // still proceed.
          if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            // Can't add audio file as phone ringtone.
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else {
            // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService,
            // which reports through the RINGTONE_SET or ERROR broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.evronor.hiphop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.evronor.hiphop.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Convenience method for setting the time text in timeCurrentView.
   *
   * @param text the text to set in the current time text view
   */
  private void setTimeText(String text) {
    // The view is looked up lazily and the text dropped if the layout lacks it.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Sends intent to service with specified track index.
   *
   * @param position the zero-based list index
   */
  private void playTrack(int position) {
    // The index is set on the activity's playlist before the item is read, so the selection moves
    // even when the service is missing and nothing plays.
    AudioItem item = null;
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // The item comes from the adapter, so refreshList must have installed one.
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item != null) {
      if (audioService != null) {
        // The service receives this playlist before the play intent, so TRACK_INDEX refers to
        // positions in it.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
            null, Radio75515.this, audioService.getClass());
        intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping the cached title view makes syncPlaybackUi fetch the now-playing text again.
        trackTitleView = null;
        // When not yet bound, binding with the same intent leads to onServiceConnected, which
        // refreshes the UI; when bound, the UI is synced here.
        if (!serviceBound) {
          bindPending = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          // Sync UI to indicate service connected.
          syncPlaybackUi();
        }
      }
    }
  }

  /**
   * Writes the specified text to the current track view,
   * initializing it if necessary.
   *
   * @param text updated track name
   */
  private void setTrackTitle(String text) {
    // statusText keeps the text even when the view is missing, so it can be saved and compared
    // later.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Fetch a local name to use in place of the sound type.
   *
   * @param type the RingtoneManager type value to get a string
   *             resource to describe.
   * @return the string value of the specified resource
   * @see RingtoneManager
   */
  private String getSoundTypeName(int type) {
    int resid;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resid = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        resid = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resid = R.string.notification_sound;
        break;
      default:
        // Only the three RingtoneManager types are accepted; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(resid);
  }

  /**
   * Yields "radio_event".
   */
  private static String getAnalyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes a blank expander (playlist name, shuffle mode from getShuffleMode, repeat OFF, owner
   * class) as the manager's current playlist, then starts EXPAND with the four resource arrays and
   * asks it to save the result. The outcome is PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING,
   * and both hide the progress shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.evronor.hiphop.Radio75515.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio75515_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio75515/radio_playlist_4";
    expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio75515_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio75515_track_files);
    intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio75515_track_titles);
    intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio75515_track_descriptions);
    intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio75515_track_types);
    intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75515_playlist.json");
    intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shown now, or deferred until the options menu exists.
    showRefreshProgress();
  }

  /**
   * Sets the playlist on the list adapter, restores the scroll position
   * and starts any pending automatic playback.
   * <p>Does nothing if recyclerView is null.
   *
   * @see RecyclerView
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    AudioListAdapter adapter;
    // The adapter is created once, wired to this activity for clicks and context menus; later
    // calls only swap the playlist.
    if (recyclerView.getAdapter() == null) {
      adapter = new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio75515);
      recyclerView.setAdapter(adapter);
    }
    else {
      adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Whichever of this method and onServiceConnected first sees both a playlist and the service
    // consumes the automatic start; with either missing nothing is cleared and the request waits.
    if (playlist != null && audioService != null) {
      if (autoPlayIndex >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayIndex);
        }
        // The launch index is cleared even when playback was not allowed, so it never fires twice.
        autoPlayIndex = -1;
      }
      else if (autoPlayPending) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      else {
        // Neither request is pending, so there is nothing to clear.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Holds the shuffle and repeat preferences in a fixed file, separate from getPreferences, which
   * holds the list position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.evronor.hiphop.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Returns the shuffle mode to use for the playlist.
   *
   * @return the shuffle mode
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // Order: stored PLAYLIST_MODE, then the activity's playlist, then the service, then
    // SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf throw.
    Playlist.ShuffleMode result = null;
    SharedPreferences preferences = getAudioPreferences();
    String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null) {
      result = Playlist.ShuffleMode.valueOf(storedMode);
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      }
      else if (audioService != null) {
        result = audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  private void restoreListPosition() {
    // Scroll to last position saved in onPause.
    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    if (sp != null) {
      // Defaults to the top of the list when nothing was saved.
      int index = sp.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row, the playlist state and its current index; nothing is
   * written when the layout manager is missing.
   */
  private void saveListPosition() {
    int index = 0;
    if (layoutManager != null) {
      // Save first fully-visible list item.
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, for example with an empty list, is stored as 0.
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState",
                playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Whether the audio service is bound and playing this activity's playlist.
   */
  private boolean isPlaylistActive() {
    // Gate for most UI updates and broadcasts: the service must exist and hold a playlist that
    // isSamePlaylist accepts as this one.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before Android 6 writing system settings needs no run-time grant, so this is always true
   * there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephony =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE turns the ringtone
    // option off.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Sets the refresh action to show progress.
   */
  private void showRefreshProgress() {
    // Without the menu item the request is remembered; onCreateOptionsMenu replays it, and the
    // flag is saved across recreation.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressStartPending = false;
    }
    else {
      progressStartPending = true;
    }
  }

  /**
   * Clears the refresh action so it can be clicked again.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // The pending flag is cleared even without a menu item, so a finished refresh is not replayed
    // later.
    progressStartPending = false;
  }

  /**
   * Updates the play, pause and time views according to current playback status.
   *
   * @see #updatePlayPauseButtons(boolean)
   * @see #setTimeText(String)
   */
  private void syncPlaybackUi() {
    // Nothing is touched while the service is absent or plays another playlist.
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasTrack()) {
        // The title is read from the service only while no title view is cached, which is why
        // playTrack and onStop clear that view.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        }
        else {
          setTimeText("0:00");
        }
        // The one-second progress loop starts only while playing.
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.evronor.hiphop.Radio75515.PlaylistManager.action.SAVE",
        null, this, Radio75515_PlaylistManager.class);
    intent.putExtra("com.evronor.hiphop.PlaylistManager.extra.FILENAME", "Radio75515_playlist.json");
    // The manager reads the playlist from this static slot, so it is set before the SAVE intent
    // starts.
    Radio75515_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onItemClick(int item) {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (item < 0) {
      return;
    }
    playTrack(item);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The group id selects the action and the item id carries the list position;
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setTrackAsRingtone.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode,
      int resultCode, Intent resultIntent) {
    // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; the result
    // code is not used because every exit returns cancelled.
    if (requestCode == 50) {
      // While requesting permission, pressing back, cancel
      // or any other option returns Activity.RESULT_CANCELED,
      // so canWriteSettings has to be inspected.
      if (canWriteSettings()) {
        // Try setting the ringtone again...
        if (pendingSoundType != -1 && pendingItemIndex != -1) {
          setTrackAsSound(pendingSoundType, pendingItemIndex);
        }
      }
      else {
        // Without the grant the parked request is dropped.
        pendingSoundType = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, resultIntent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play always hands this playlist to the service and starts at its current index, or at
          // 0 without a playlist; with no service nothing happens.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              Radio75515.this, audioService.getClass());
          int trackIndex = playlist != null ?
              playlist.getCurrentIndex() : 0;
          intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // With the service on this playlist, previous and next go to the service; otherwise only
        // the list's selection moves and the list is redrawn.
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPrevAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycle OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or mode counts as OFF.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
            playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Items without an id carry no list position and go to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    Intent intent;
    // Handled groups return true even when their guard lets nothing happen; unknown groups go to
    // the superclass.
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          // The write-settings grant is checked first, and setTrackAsSound then checks the storage
          // permission, so one request can go through both prompts.
          if (canWriteSettings()) {
            setTrackAsSound(1, itemId);
          }
          else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(2, itemId);
          }
          else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(3, itemId);
          }
          else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 13:
        // Group 13 cancels a running download of the item's URI, and only through a bound cache
        // service.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 12:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              Intent downloadIntent;
              // Group 12 downloads without playing; when the cache service is not bound, the same
              // request is sent as a DOWNLOAD intent.
              if (cacheService == null) {
                downloadIntent = new Intent("com.evronor.hiphop.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
              else {
                cacheService.requestDownload(audioItem.uri);
              }
            }
          }
        }
        break;
      // Group 19 removes the cached file, bound or through a DELETE intent.
      case 19:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            Intent deleteIntent;
            if (cacheService == null) {
              deleteIntent = new Intent("com.evronor.hiphop.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
            else {
              cacheService.deleteCached(audioItem.uri);
            }
          }
        }
        break;
      case 11:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Group 11 downloads and then plays: the PLAY intent with index, player type,
              // playlist id, manager prefix and title is wrapped in a PendingIntent the cache
              // fires after the download. A second PendingIntent that reloads the saved playlist
              // lets the service rebuild it. Each gets a new request code from IdGenerator,
              // because PendingIntents differing only in extras would otherwise share one entry.
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              intent = new Intent("com.evronor.hiphop.audio.action.PLAY",
                  null, this, AudioService.class);
              intent.putExtra("com.evronor.hiphop.extra.TRACK_INDEX", itemId);
              intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                intent.putExtra("com.evronor.hiphop.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              intent.putExtra("com.evronor.hiphop.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio75515_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.evronor.hiphop.extra.TITLE", title);
              }
              Intent loadIntent = Radio75515_PlaylistManager.createLoadIntent(this,
                  "Radio75515_playlist.json");
              intent.putExtra("com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this,
                  requestCode, intent, 0);
              // A null PendingIntent means playback cannot be scheduled, so the user gets an error
              // toast and nothing is downloaded.
              if (pendingIntent != null) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true,
                      pendingIntent);
                }
                else {
                  Intent downloadIntent = new Intent(
                      "com.evronor.hiphop.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.evronor.hiphop.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.evronor.hiphop.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      case 14:
      case 15:
        // Groups 14 and 15 both play the position.
        playTrack(itemId);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      case 16:
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
          // Groups 16 and 17 pause or stop only when the item is the current track of the
          // service's copy of this playlist; other items are ignored.
          if (samePlaylist && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
          if (samePlaylist && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 18:
        if (audioService != null && playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
          if (samePlaylist && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Group 18 stops playback directly when the item is current, and in both branches
            // resets its cached progress to 0 and redraws the list; without a cache service an
            // item that is not current changes nothing.
            audioService.stopPlayback();
            if (cacheService != null) {
              cacheService.setProgress(
                  playlist.getUrl(itemId), 0);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            if (cacheService != null) {
              cacheService.setProgress(
                  playlist.getUrl(itemId), 0);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // The info request is parked before showDialog(3), because onPrepareDialog for the
            // progress dialog starts the fetch for pendingTrack.
            pendingTrack = audioItem;
            showDialog(3);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent sendIntent = null;
          String text;
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if (selectedItem != null) {
              text = describeTrack(selectedItem);
              // An item with neither title nor URI falls back to "listening to" with the station
              // name.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, NameUtils.getName(this, stationId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio75515_activity_title);
    // The controls layout is inflated into the stub; setInflatedId(-1), View.NO_ID, keeps the
    // layout's own root id.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are cached here and route their clicks to onClick.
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

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once; the field starts at -1.
    if (stationId == -1) {
      stationId = NameUtils.getNameResId(this);
    }
    boolean restoringTrackInfo = false;
    // Info dialog and refresh state come back from the bundle; a parked pendingTrack means a fetch
    // was in progress and counts as restoring track info.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastCheckedUrl =
          savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        restoringTrackInfo = true;
      }
      trackTitle =
          savedInstanceState.getString("TrackInfoTitle");
      trackAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      trackArtist =
          savedInstanceState.getString("TrackInfoArtist");
      trackYear =
          savedInstanceState.getString("TrackInfoYear");
      trackShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY",
              0);
      statusText =
          savedInstanceState.getString("StatusText");
      // The restored title is written to the view at once instead of waiting for the service.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent receivedIntent = getIntent();
    boolean fromNotification = false;
    if (receivedIntent != null) {
      autoPlayIndex = receivedIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = receivedIntent.getBooleanExtra("fromNotification", false);
    }
    // Only a fresh launch that did not come from the notification plays the first track
    // automatically; a recreated activity or a notification tap leaves playback alone.
    autoPlayPending = savedInstanceState == null && !fromNotification;
    // When the manager is idle the playlist is started here: expandable playlists load from the
    // saved file, others are built straight from the resource arrays.
    if (!Radio75515_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio75515_track_types,
          R.array.Radio75515_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Normal launch: 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 while track info is shown or being
        // restored.
        long staleTimeMillis = showingTrackInfo || restoringTrackInfo ?
            0 : 24 * 60 * 60 * 1000;
        loadPlaylist(staleTimeMillis);
      }
      else {
        // Non-expandable playlists are built synchronously, so the list can be filled without
        // waiting for a broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio75515/radio_playlist_4";
        expander = expander.withResources(this, R.array.Radio75515_track_files,
            R.array.Radio75515_track_titles,
            R.array.Radio75515_track_descriptions,
            R.array.Radio75515_track_types);
        expander.sourceType = Playlist.PlaylistSourceType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else {
      // While the manager is busy its broadcast will deliver the playlist; only a fresh start has
      // to work out the refresh flags, a recreation restored them above.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio75515_track_types,
            R.array.Radio75515_track_files);
      }
      if (Radio75515_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
        getDefaultDisplay();
    if (display != null) {
      // Records the display rotation at creation.
      lastRotation = display.getRotation();
    }
    // Themes the controls before any toolbar swatch arrives; onToolbarSwatchReady applies them
    // again.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;
    switch (id) {
      // Dialog 3 is the indeterminate progress shown while metadata loads; cancelling stops the
      // task and clears the parked track, and the dialog is removed so it is built fresh next
      // time.
      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        result = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }

        });
        break;
      // Dialog 2 shows the track info; onPrepareDialog fills the inflated view, and OK or cancel
      // clears showingTrackInfo so it is not restored after recreation.
      case 2:
        trackInfoView = LayoutInflater.from(this).
            inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this).
            setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).
            create();
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Pinned as an action when enabled, removed otherwise.
    if (shareMenuVisible) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        share.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is kept only when the refresh entry stays, and a refresh started before the menu
    // existed now shows its progress.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // A late task callback finds pendingTrack cleared and drops its result.
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        result = true;
        break;
      // The shuffle items leave result false, so the superclass also receives them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // The repeat items count as handled only when a playlist exists.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              Radio75515.this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      case R.id.share:
        Intent sendIntent;
        String caption;
        String text = "";
        // Share prefers the service's now-playing text, whichever playlist it plays, unless it is
        // the no_track string, and adds the URL of a shareable current item; without a track it
        // describes the list's current item, and without any text it uses the station name.
        if (audioService != null && audioService.hasTrack()) {
          caption = audioService.getNowPlayingText();
          if (caption != null && caption.length() > 0 &&
              !caption.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, caption);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.hasShareableUrl()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += current.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
          }
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to,
              NameUtils.getName(this, stationId));
        }
        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        result = true;
        break;
    }
    // Items not handled above fall through to the superclass.
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position and playlist state are saved on each pause so restoreListPosition can
    // return to them.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each optional section (artist, album, year, stream statistics, description) shows its
        // heading, line and text only when its field is non-empty, and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          View headingView;
          View lineView;
          TextView textView;
          textView =
              (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            final String text;
            // A missing title shows the track_has_no_title text instead of an empty line.
            if (trackTitle != null && trackTitle.length() > 0) {
              text = trackTitle;
            }
            else {
              text = getString(R.string.track_has_no_title);
            }
            textView.setText(text);
          }

          headingView = trackInfoView.findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          textView =
              (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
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

          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView =
              (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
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

          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView =
              (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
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

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView =
              (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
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

          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView =
              (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              // Only the description section restores the saved scroll offset, posted so it runs
              // after layout.
              if (scrollView != null) {
                // Intended to avoid scrolling the scrollview before it's initialized.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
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
      // Dialog 3 starts the fetch for pendingTrack, and each branch ends in showTrackInfo, which
      // replaces this dialog with dialog 2.
      case 3:
        final AudioItem track = pendingTrack;
        if (track != null) {
          // Live streams fetch listener statistics once per URL; a URL whose last fetch gave no
          // info shows empty info straight away.
          if (track.type.isLiveStream()) {
            if (isNewUrl(track.uri)) {
              pendingTrack = track;
              HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                public void onStreamInfo(final ListenerInfo info) {
                  // Results arriving after a cancel or a newer request no longer match
                  // pendingTrack and are ignored.
                  if (pendingTrack == track) {
                    removeDialog(3);
                    showTrackInfo(track, info);
                  }
                }
              };
              HtmlFetchTask metadataTask = new HtmlFetchTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[] {track.uri});
            }
            else {
              showTrackInfo(track, ListenerInfo.empty());
            }
          }
          else {
            pendingTrack = track;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
              public void onTrackInfo(final AudioItem info) {
                // The tags are not shown: like a failed read, only title and description.
                if (pendingTrack == track) {
                  removeDialog(3);
                  showTrackInfo(track, ListenerInfo.empty());
                }
              }
            };
            if (track.isAsset()) {
              AssetInfoTask metadataTask = new AssetInfoTask(callback);
              trackInfoTask = metadataTask;
              try {
                String name = track.uri;
                // Asset names get the playlist folder as prefix, so folder "audio" and URI "a.mp3"
                // open "audio/a.mp3".
                final String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  name = folder + "/" + name;
                }
                AssetFileDescriptor afd = getAssets().openFd(name);
                metadataTask.execute(new AssetFileDescriptor[]{afd});
              }
              catch (IOException ex) {
                // When the asset cannot be opened, the info still appears, with title and
                // description only.
                ex.printStackTrace();
                trackInfoTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(3);
                      showTrackInfo(track, ListenerInfo.empty());
                    }
                  });
                }
              }
            }
            else {
              StreamInfoTask metadataTask = new StreamInfoTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{track.uri});
            }
          }
        }
        else {
          // With nothing to look up, for example after recreation without a parked track, the
          // progress dialog is only removed.
          if (handler != null) {
            handler.post(new Runnable() {
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // Request codes equal the sound types passed by setTrackAsSound; an empty result array, from a
    // cancelled prompt, leaves the request undone.
    switch (requestCode) {
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The parked request is cleared for every code, granted or not.
    pendingSoundType = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return: a manager status of EXPANDED expands
    // again, SAVED reloads with a one-day max age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio75515_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change, reset by the next onPause.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A fetch in progress is saved so the new instance can resume it, and the info fields so the
    // dialog can be rebuilt.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastCheckedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise the last
    // captured value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY",
            trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The stored player type is reread on each start.
    playerType = PodcastPreferences.getPlayerType(this);
    // The bind starts the service if needed; bindPending blocks another bind until the connection
    // arrives or onStop unbinds.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.evronor.hiphop.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when absent, so a start without a matching stop cannot
    // double-register.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evronor.hiphop.broadcast.STATE_CHANGED");
      filter.addAction("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.evronor.hiphop.broadcast.POSITION_CHANGED");
      filter.addAction("com.evronor.hiphop.broadcast.TRACK_CHANGED");
      filter.addAction("com.evronor.hiphop.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evronor.hiphop.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.evronor.hiphop.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    syncPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved on each stop unless the manager is already saving or expanding it.
    if (playlistExpandable &&
        !Radio75515_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // Blinking and the progress loop are stopped, and the time text is made visible, so the next
    // start begins from a steady display.
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding also covers a bind still pending, so no connection callback arrives after stop.
    if (serviceBound || bindPending) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again and syncPlaybackUi rereads
    // the title.
    trackTitleView = null;
    seekBar = null;
    // Progress is hidden even if a refresh is still running; onCreate shows it again if the
    // manager is expanding after recreation.
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
    // A swatch of -1 leaves the controls background unchanged.
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    // The title text color from the toolbar becomes the controls' color; -1 falls back to the
    // theme.
    applyToolbarColor(titleTextRgb);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reconciles cache entries for every playlist item with disk and playback in the background, and
   * reports whether anything changed so onPostExecute can redraw the list. Finished entries lose
   * that mark when caching is off or their file is missing; DOWNLOADED entries become finished or
   * drop to NONE; QUEUED items are requested when auto-download is on; the service's current item
   * gets STREAMING, PLAYING or PAUSED, and stale playing marks become STOPPED.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * Must be set before execute; the background work reads the activity's fields through it.
     */
    Radio75515 host;

    @Override
    protected Object doInBackground(Object... args) {
      boolean updated = false;
      // Without a playlist or a cache service nothing is checked and false is returned.
      if (host.playlist != null && host.cacheService != null) {
        boolean keepDownloads = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (host.audioService != null) {
          boolean samePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
          // On another playlist, items are compared with AudioItem.empty() instead of the
          // service's current item.
          AudioItem activeItem = samePlaylist ?
              host.audioService.getCurrentItem() : AudioItem.empty();
          int count = host.playlist.size();
          for (int index = 0; index < count; index++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = host.playlist.getItem(index);
            if (item != null) {
              String audioUrl = item.uri;
              boolean isActive = item.isSameAs(activeItem);
              if (host.cacheService.hasEntry(audioUrl)) {
                CacheItem cacheItem = host.cacheService.getCacheItem(audioUrl);
                // A finished entry keeps its mark only when caching is enabled and its named file
                // exists: with caching on and the file deleted, setFinished(false) runs and
                // updated becomes true.
                if (cacheItem.finished) {
                  boolean keepFile = keepDownloads &&
                      host.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(host.cacheService.getCachePath(cacheItem.fileName)).exists();
                  if (!keepFile) {
                    host.cacheService.setFinished(audioUrl, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean keepFile = keepDownloads &&
                      host.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(host.cacheService.getCachePath(cacheItem.fileName)).exists();
                  if (keepFile) {
                    host.cacheService.setFinished(audioUrl, true);
                  }
                  else {
                    host.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                // The state is read from the snapshot taken above, so changes made just before do
                // not affect this step.
                CacheItem.CacheState itemState = cacheItem.state;
                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    host.cacheService.requestDownload(item.uri);
                  }
                }
                else if (itemState == CacheItem.CacheState.PLAYING ||
                    itemState == CacheItem.CacheState.STREAMING) {
                  if (!samePlaylist ||
                      !isActive) {
                    host.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The current item's mark follows the service: playing gives STREAMING or PLAYING,
              // paused gives PAUSED, and other states leave it unchanged.
              if (samePlaylist && isActive) {
                if (host.audioService.isPlaying()) {
                  if (host.audioService.isStreaming()) {
                    host.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    host.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                }
                else if (host.audioService.isPaused()) {
                  host.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else {
          // Without the service only the disk checks run; entries already consistent skip the
          // updated flag through continue.
          int count = host.playlist.size();
          for (int index = 0; index < count; index++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = host.playlist.getItem(index);
            if (item != null) {
              String audioUrl = item.uri;
              if (host.cacheService.hasEntry(audioUrl)) {
                CacheItem cacheItem = host.cacheService.getCacheItem(audioUrl);
                if (cacheItem.finished) {
                  boolean keepFile = keepDownloads &&
                      host.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(host.cacheService.getCachePath(cacheItem.fileName)).exists();
                  if (keepFile) {
                    continue;
                  }
                  host.cacheService.setFinished(audioUrl, false);
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean keepFile = keepDownloads &&
                      host.cacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(host.cacheService.getCachePath(cacheItem.fileName)).exists();
                  if (keepFile) {
                    host.cacheService.setFinished(audioUrl, true);
                  }
                  else {
                    host.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }
                updated = true;
              }
            }
          }
        }
      }
      // True when at least one entry was changed.
      return updated;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object resultObject) {
      // The list is redrawn only for a completed, non-cancelled run that changed something.
      Boolean result = (Boolean)resultObject;
      if (!isCancelled() && result && host.recyclerView != null) {
        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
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
   * Keeps the controls in step with service broadcasts, and only while the service plays this
   * activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      // Broadcasts about another playlist leave this screen alone.
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.evronor.hiphop.broadcast.STATE_CHANGED".equals(
          intentAction)) {
        String stateValue =
            intent.getStringExtra("com.evronor.hiphop.extra.STATE");
        intent.getIntExtra("com.evronor.hiphop.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or not a PlaybackState name.
        AudioService.PlaybackState state =
            AudioService.PlaybackState.valueOf(stateValue);
        switch (state) {
          // Playing syncs the time and title, shows pause and stops the blinking.
          case Playing:
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused shows play and blinks the time text.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          // Preparing shows the new title, treats the track as playing and resets the position to
          // 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Stopped resets position and buttons and blanks the title unless it already shows the
          // no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
        }
        // Every state change redraws the list so row markers follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.evronor.hiphop.broadcast.POSITION_CHANGED".equals(intentAction)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.evronor.hiphop.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        String text = intent.getStringExtra("com.evronor.hiphop.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while the service is stopped, new text blanks the title
        // unless no_track is shown.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
        }
        setTrackTitle(text);
      }
      else if (!"com.evronor.hiphop.broadcast.TRACK_CHANGED".equals(intentAction)
          && "com.evronor.hiphop.broadcast.ERROR".equals(intentAction)) {
        // Error messages replace the title; TRACK_CHANGED leads to no action.
        String message = intent.getStringExtra("com.evronor.hiphop.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Receives the playlist manager's results and swaps the activity onto the new playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if ("com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
          intentAction)) {
        // This is worked out before playlist is replaced; afterwards isSamePlaylist would compare
        // against the loaded instance. A service with no playlist also counts as the same, so it
        // receives this one.
        boolean samePlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        // Loaded playlists start with repeat OFF and the shuffle mode from getShuffleMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio75515_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // applyPlaylist runs after the field is replaced, so inside it activity.playlist is the
          // new playlist.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(Radio75515.this, playlist);
          refreshList();
          // The loaded playlist is saved again at once.
          savePlaylist();

          // A service that held the previous playlist, or none, receives the new one.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlaybackUi();
          if (audioService != null && isPlaylistActive()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
        // No saved playlist could be loaded, so it is built again from resources.
        expandPlaylist();
      }
      else if ("com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        boolean samePlaylist = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Same adoption as for a load, without saving here, because the expand request asked the
        // manager to save after expanding.
        Playlist loadedPlaylist = Radio75515_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(Radio75515.this, playlist);
          refreshList();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Progress is hidden whether or not a playlist came back.
        hideRefreshProgress();
      }
      else if (!"com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
          && "com.evronor.hiphop.Radio75515.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
        String statusName = intent.getStringExtra("com.evronor.hiphop.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for a status name outside PlaylistStatus; only ERROR_EXPANDING needs
          // handling, to end the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if (!"com.evronor.hiphop.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
        "com.evronor.hiphop.SetRingtoneService.ERROR".equals(intentAction);
      }
    }
  }

  /**
   * Hands a newly built playlist to the service while keeping the service's current track
   * selected. Returns without handing it over when the service holds a different playlist. When
   * the service playlist matches the activity's, no reindexing happens and only the playback
   * state is copied.
   */
  static void applyPlaylist(Radio75515 activity, Playlist playlist) {
    // Without a service or a new playlist nothing happens.
    if (activity.audioService == null || playlist == null) {
      return;
    }
    Playlist servicePlaylist = activity.audioService.getPlaylist();
    if (servicePlaylist != null) {
      // Playlists are loaded first, before matching.
      Playlist.ensureLoaded();
      if (!servicePlaylist.matches(activity.playlist)) {
        if (!servicePlaylist.isSamePlaylist(playlist)) {
          return;
        }
        // When the service's index no longer points at its current item, the item is looked up in
        // the new playlist, first as an item and then by URI: track X at index 4 in the service
        // and at 7 in the new list gives 7.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 ||
            !AudioItem.areSame(servicePlaylist.getItem(index),
                activity.audioService.getCurrentItem())) {
          AudioItem currentItem = activity.audioService.getCurrentItem();
          if (currentItem != null) {
            // Look for the current audio item, then for its URL.
            index = playlist.indexOf(currentItem);
            if (index == -1) {
              index = playlist.indexOf(currentItem.uri);
            }
          }
          else {
            index = -1;
          }
        }
        // Keep the service's current track selected in the new playlist.
        if (playlist.isValidIndex(index)) {
          playlist.setCurrentIndex(index);
        }
      }
      // The service's playback state is copied whenever it holds a playlist, including when no
      // reselection was needed.
      playlist.playerState = activity.audioService.getState();
    }
    // Also reached when the service held no playlist at all, which then just receives this one.
    activity.audioService.setPlaylist(playlist);
    activity.audioService.playerType = 3;
  }
}
