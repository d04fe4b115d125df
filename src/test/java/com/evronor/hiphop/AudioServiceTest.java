/*
 * Tests AudioService playback under Robolectric's ShadowMediaPlayer, which is told that both URLs
 * are 5000 ms tracks, so no network is used. Tests drive the service by calling onStartCommand
 * with action intents, move the main looper's clock forward to let playback time pass, and compare
 * the broadcasts, with STATE_CHANGED reduced to its state name, against expected lists. Each test
 * starts with a fresh two-track playlist owned by Radio75510.
 */
package com.evronor.hiphop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String BROADCAST = "com.evronor.hiphop.broadcast.";
  private static final String EXTRA = "com.evronor.hiphop.extra.";
  /**
   * Tests idle for DURATION + 1 ms to pass the end of a track.
   */
  private static final int DURATION = 5000;
  private static final String ONE = "http://127.0.0.1/one.mp3";
  private static final String TWO = "http://127.0.0.1/two.mp3";

  private Application app;
  private AudioService service;
  private Playlist playlist;
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    for (String url : new String[] {ONE, TWO}) {
      // A preparation delay of 0 lets prepare finish at once, so a play reaches Playing within a
      // single idle.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
    }
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(BROADCAST + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    playlist = playlist("Radio75510/radio_playlist_1", ONE, TWO);
    service = Robolectric.buildService(AudioService.class).create().get();
  }

  private static Playlist playlist(String id, String... urls) {
    List<AudioItem> items = new ArrayList<>();
    for (String url : urls) {
      // The title is "Title " plus the last path segment, so ".../two.mp3" gives "Title two.mp3".
      items.add(new AudioItem(url, "Title " + url.substring(url.lastIndexOf('/') + 1), "", AudioItem.TrackType.REMOTE));
    }
    Playlist list = new Playlist(items);
    list.id = id;
    // The notification's content intent opens this owner class.
    list.ownerClassName = "com.evronor.hiphop.Radio75510";
    return list;
  }

  private void send(String action, int index) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    // -2 leaves the TRACK_INDEX extra out, which is how pause, stop, next and previous are sent.
    if (index != -2) {
      intent.putExtra(EXTRA + "TRACK_INDEX", index);
    }
    // Calling onStartCommand directly runs the action on this thread without the system starting
    // the service.
    service.onStartCommand(intent, 0, 1);
    idle();
  }

  private void play(int index) {
    // The playlist is set before the play action so that the index refers to it.
    service.setPlaylist(playlist);
    send(service.getPlayAction(), index);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The STATE extras of the STATE_CHANGED broadcasts, and the other broadcasts by name. */
  private List<String> received() {
    List<String> names = new ArrayList<>();
    for (Intent intent : broadcasts) {
      String action = intent.getAction().substring(BROADCAST.length());
      names.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE") : action);
    }
    // Clearing the list makes each call return only the broadcasts sent since the previous call.
    broadcasts.clear();
    return names;
  }

  /** The extra of the last broadcast with this action, or null. */
  private String lastExtra(String action, String extra) {
    String value = null;
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(BROADCAST + action)) {
        value = intent.getStringExtra(EXTRA + extra);
      }
    }
    return value;
  }

  @Test
  public void playBroadcastsPreparingThenPlayingWithTheTitle() {
    // Index 1 plays the second track, TWO.
    play(1);
    assertEquals("Title two.mp3", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Playing"), received());
    assertTrue(service.isPlaying());
    assertEquals("Title two.mp3", service.getNowPlayingText());
    assertEquals(TWO, service.getCurrentItem().uri);
    assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    assertEquals(1, playlist.getCurrentIndex());

    // While playing it runs in the foreground; its notification opens the playlist's screen.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertNotNull(notification);
    // The notification's PendingIntent is opened up to check which screen it starts.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("com.evronor.hiphop.Radio75510", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void pauseResumesOnPlayAndStopLetsGoOfTheTrack() {
    play(0);
    // Advancing the clock by 2000 ms moves the shadow player's position to 2000.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    received();
    send(service.getPauseAction(), -2);
    assertTrue(service.isPaused());
    // The pause keeps the position, and the service leaves the foreground.
    assertEquals(2000, service.getPosition());
    assertTrue(shadowOf(service).isForegroundStopped());

    // The play button sends the current index: the paused track goes on where it was.
    send(service.getPlayAction(), playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    assertEquals(2000, service.getPosition());

    send(service.getStopAction(), -2);
    // The list holds what was sent since the clear at the start of the test: pause, play and stop,
    // each as one state.
    assertEquals(Arrays.asList("Paused", "Playing", "Stopped"), received());
    assertFalse(service.hasTrack());
    // With no track, the position is -1.
    assertEquals(-1, service.getPosition());
    assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
  }

  @Test
  public void nextAndPreviousPlayTheNeighbouringTrack() {
    play(0);
    send(service.getNextAction(), -2);
    assertEquals(TWO, service.getCurrentItem().uri);
    assertTrue(service.isPlaying());
    send(service.getPrevAction(), -2);
    assertEquals(ONE, service.getCurrentItem().uri);
    assertTrue(service.isPlaying());
  }

  @Test
  public void trackEndWrapsWithRepeatAllAndRepeatsWithRepeatOne() {
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // Playing the last track under ALL_TRACKS means its end wraps the playlist to index 0.
    play(1);
    received();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
    assertEquals(0, playlist.getCurrentIndex());
    assertEquals(ONE, service.getCurrentItem().uri);
    assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Playing"), received());

    // Under ONE_TRACK, the end of track 0 starts track 0 again, with the same broadcasts as a
    // fresh play.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
    assertEquals(0, playlist.getCurrentIndex());
    assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Playing"), received());
  }

  @Test
  public void trackEndStopsAtTheEndWithRepeatOff() {
    play(1);
    received();
    // With the playlist's repeat mode left as built, the end of the last track sends only Stopped
    // and the index stays at 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
    assertEquals(Arrays.asList("Stopped"), received());
    assertEquals(1, playlist.getCurrentIndex());
  }

  @Test
  public void unplayableUrlEndsInError() {
    // No MediaInfo is registered for this URL, so the shadow player cannot play it.
    playlist = playlist("Radio75510/radio_playlist_1", "http://127.0.0.1/missing.mp3");
    play(0);
    assertEquals("Unable to play Title missing.mp3", lastExtra("ERROR", "ERROR_MESSAGE"));
    // Stopped is broadcast before ERROR.
    assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Stopped", "ERROR"), received());
    assertTrue(service.isStopped());
  }

  @Test
  public void playerErrorWhilePlayingEndsInError() {
    MediaInfo info = new MediaInfo(DURATION, 0);
    info.scheduleErrorAtOffset(1000, 1, -1004);
    // Replaces the info registered for ONE in setUp with one that has an error scheduled 1000 ms
    // in.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), info);
    play(0);
    received();
    // 1500 ms passes the error's 1000 ms offset.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals("Unable to play Title one.mp3", lastExtra("ERROR", "ERROR_MESSAGE"));
    assertEquals(Arrays.asList("Stopped", "ERROR"), received());
  }

  @Test
  public void playForAPlaylistNotHeldLoadsItThenPlays() {
    // The playlist's manager is started by this load intent when the service doesn't hold the
    // playlist.
    Intent load = new Intent("com.evronor.hiphop.Radio75510.PlaylistManager.action.LOAD")
        .setClassName(app, "com.evronor.hiphop.Radio75510_PlaylistManager");
    Intent intent = new Intent("com.evronor.hiphop.audio.action.PLAY", null, app, AudioService.class);
    // The title finds the track when the index no longer points at it.
    intent.putExtra(EXTRA + "TRACK_INDEX", 0);
    intent.putExtra(EXTRA + "TITLE", "Title two.mp3");
    // The player type from the intent ends up in service.playerType, as the last check shows.
    intent.putExtra(EXTRA + "PLAYER_TYPE", 3);
    intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
    intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    service.onStartCommand(intent, 0, 1);
    idle();
    // The service fired the load PendingIntent, so the manager's LOAD is the next service started.
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    assertTrue(service.isStopped());

    // Another playlist is no answer; the manager's loaded one is.
    AudioService.onPlaylistLoaded(playlist("Radio75511/radio_playlist_2", ONE));
    idle();
    // The playlist with another id is ignored, so the pending play still waits.
    assertNull(service.getPlaylist());
    AudioService.onPlaylistLoaded(playlist);
    idle();
    assertEquals(playlist, service.getPlaylist());
    // Index 0 points at ONE, but the title "Title two.mp3" picks TWO.
    assertEquals(TWO, service.getCurrentItem().uri);
    assertTrue(service.isPlaying());
    assertEquals(3, service.playerType);
  }

  @Test
  public void pendingPlayIsDroppedWhenTheScreenTakesOverOrThePlaylistIsRebuilt() {
    Intent intent = new Intent("com.evronor.hiphop.audio.action.PLAY", null, app, AudioService.class);
    intent.putExtra(EXTRA + "TRACK_INDEX", 0);
    intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
    Intent load = new Intent("load").setClassName(app, "com.evronor.hiphop.Radio75510_PlaylistManager");
    intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    service.onStartCommand(intent, 0, 1);
    // Turning auto-play off after the request drops the pending play, so the loaded playlist is
    // not taken up.
    service.setAutoPlay(false);
    AudioService.onPlaylistLoaded(playlist);
    idle();
    assertNull(service.getPlaylist());

    service.onStartCommand(intent, 0, 2);
    // An expansion reported for the playlist before its load also drops the second pending play.
    AudioService.onPlaylistExpanded(playlist);
    AudioService.onPlaylistLoaded(playlist);
    idle();
    assertNull(service.getPlaylist());
    assertTrue(service.isStopped());
  }

  @Test
  public void downloadedRemoteFilePlaysFromTheCache() throws IOException {
    String tmpdir = System.getProperty("java.io.tmpdir");
    System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
    try {
      String url = "http://127.0.0.1/cached.mp3";
      // The cached path is computed the same way the app computes it, through a map of capacity 0.
      File cached = new File(new AudioCacheMap(0, null).getCachePath(url));
      cached.getParentFile().mkdirs();
      Files.write(cached.toPath(), new byte[] {1, 2, 3});
      // MediaInfo is registered for the cached file's path and not for the URL, so isPlaying can
      // only become true if the service hands the player the cached copy.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new MediaInfo(DURATION, 0));
      playlist = playlist("Radio75510/radio_playlist_1", url);
      play(0);
      assertTrue(service.isPlaying());
    } finally {
      // Restores tmpdir even when an assertion fails.
      System.setProperty("java.io.tmpdir", tmpdir);
    }
  }
}
