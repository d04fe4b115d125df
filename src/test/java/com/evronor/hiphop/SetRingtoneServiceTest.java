/*
 * Tests SetRingtoneService under Robolectric by delivering one intent per call and recording what
 * it broadcasts. setUp points java.io.tmpdir at the app cache and listens for the service's local
 * broadcasts, and set() runs the service synchronously. The first test writes a file to the cache
 * before the service runs, then checks the broadcast, the system ringtone setting and the media
 * row it points to. The second test expects an error for a live stream and for a track with no
 * cached file.
 */
package com.evronor.hiphop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "com.evronor.hiphop.SetRingtoneService.";
  private static final byte[] SONG = "ID3 not really an mp3".getBytes();

  private Application app;
  private String tmpdir;
  private final List<String> broadcasts = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Android points java.io.tmpdir at the app's cache directory, where the audio cache lives.
    tmpdir = System.getProperty("java.io.tmpdir");
    // This must be set before any service runs so the cache path resolves inside the app; tearDown
    // restores the saved value for later tests.
    System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    // A filter that lists a category still matches intents that carry none, and this one also
    // matches intents carrying the default category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Only the suffix is kept, so PREFIX + "ERROR" is recorded as "ERROR".
        broadcasts.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  @After
  public void tearDown() {
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  private void set(AudioItem item, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(PREFIX + "AUDIO_ITEM", item);
    intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio75510");
    intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
    // Calling onHandleIntent directly runs the work on the test thread instead of the service's
    // worker thread.
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    // Runs anything queued on the main looper, so local broadcasts sent by the service have
    // reached the receiver before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void downloadedFileBecomesTheDefaultRingtone() throws IOException {
    String url = "http://127.0.0.1/music/song.mp3";
    // Places the bytes where AudioCacheMap reports the URL's cache path, so the service finds the
    // track already downloaded.
    File cached = new File(new AudioCacheMap(0, null).getCachePath(url));
    cached.getParentFile().mkdirs();
    Files.write(cached.toPath(), SONG);

    set(new AudioItem(url, "Song", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE);

    assertEquals(List.of("RINGTONE_SET"), broadcasts);
    // The setting holds a content URI, which is queried below for the media row.
    Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    try (Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
      assertTrue(row.moveToFirst());
      File copy = new File(row.getString(0));
      // The service copies the file into a ringtones folder rather than pointing at the cache
      // file.
      assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
      assertArrayEquals(SONG, Files.readAllBytes(copy.toPath()));
      assertEquals("Song", row.getString(1));
      // The row must be flagged as a ringtone (1), not only stored.
      assertEquals(1, row.getInt(2));
    }
  }

  @Test
  public void liveStreamOrFileNotDownloadedIsAnError() {
    set(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_ALARM);
    set(new AudioItem("http://127.0.0.1/absent.mp3", "Absent", "", AudioItem.TrackType.REMOTE),
        RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(List.of("ERROR", "ERROR"), broadcasts);
    // Neither failing request may leave an alarm sound behind, even though the first one asked for
    // an alarm.
    assertEquals(null, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
  }
}
