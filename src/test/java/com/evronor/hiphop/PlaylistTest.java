/*
 * Tests Playlist stepping under the repeat and shuffle modes, and saving and reading back through
 * PlaylistLoader. Also covers an AudioItem's trip through a Parcel, PlaylistExpander replacing
 * .pls and .m3u entries fetched from a local HttpServer, and TimeFormatter. The server is created
 * on demand, by serve or by the cancel test. stopServer shuts it after any test that made one.
 */
package com.evronor.hiphop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private HttpServer server;

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /**
   * The same array serves as urls and titles, so item i is titled by its own url. The descriptions
   * are empty and the types array holds a single entry.
   */
  private static Playlist playlist(int count) {
    String[] files = new String[count];
    for (int i = 0; i < count; i++) {
      files[i] = "http://example.com/" + i + ".mp3";
    }
    return new Playlist.PlaylistExpander("id", "Radio75510/list")
        .expand(files, files, new String[0], new String[] {"remote"}).build();
  }

  /** Serves each path's body with status 200, or 404 for a null body. */
  private String serve(String path, final String body) throws IOException {
    if (server == null) {
      // Port 0 lets the system pick a free port; the returned url reads the bound port back.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.start();
    }
    server.createContext(path, exchange -> {
      byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
      // A length of -1 tells HttpServer that no body follows, which the empty 404 needs. The write
      // of zero bytes then sends nothing.
      exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Test
  public void nextAndPreviousStopOrWrapAtTheEnds() {
    Playlist p = playlist(3);
    // A fresh playlist's first next lands on track 0. Without a repeat mode, previous stops at 0
    // and next stops at the last track, leaving the index in place.
    assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, p.getCurrentIndex());
    assertFalse(p.previous());
    p.setCurrentIndex(2);
    assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK keeps an automatic advance on the same track, 2.
    assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
    assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());
  }

  @Test
  public void shufflePlaysEachTrackOnceThenStopsOrWraps() {
    Playlist p = playlist(5);
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Starting at 3, the four nexts must reach the other four tracks once each, which the set
    // reaching size five proves.
    p.setCurrentIndex(3);
    Set<Integer> played = new HashSet<>();
    played.add(3);
    int[] order = new int[5];
    order[0] = 3;
    for (int i = 1; i < 5; i++) {
      assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
      played.add(order[i] = p.getCurrentIndex());
    }
    assertEquals(5, played.size());
    // With no repeat, the shuffled order ends after five tracks, and previous steps back to the
    // second-last track played.
    assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
    assertTrue(p.previous());
    assertEquals(order[3], p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // Moves from order[3] to order[4], the last track of the order; the result is not checked.
    p.next(Playlist.AdvanceMode.MANUAL);
    // Wrapping returns to 3, where the order began, and previous from there goes back to order[4],
    // so the wrap kept the same order.
    assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
    assertEquals(3, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(order[4], p.getCurrentIndex());
  }

  @Test
  public void savedPlaylistReadsBackEqual() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id7", "Radio75517/radio_playlist_6");
    expander.genre = "hip hop";
    Playlist p = expander.expand(new String[] {"http://a/live", "songs/b.mp3"},
        new String[] {"A", "B"}, new String[] {"first", "second"}, new String[] {"live", "asset"}).build();
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.setCurrentIndex(1);
    p.getItem(1).artist = "MC";
    // Taken before saving, so the stored timestamp can be checked to fall between this moment and
    // the load.
    long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(p).save(context, "list.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "list.json");
    Playlist back = loader.createPlaylist(context);
    assertTrue(back.matches(p));
    assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    // The part of the expander's name before the slash comes back as the folder.
    assertEquals("Radio75517", back.folder);
    assertEquals("hip hop", back.genre);
    assertEquals("second", back.getItem(1).description);
    assertEquals("MC", back.getItem(1).artist);
    assertTrue(back.getItem(1).isAsset());
    assertTrue(back.getItem(0).type.isLiveStream());
  }

  @Test
  public void missingOrBrokenFileFailsTheLoad() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    try {
      new Playlist.PlaylistLoader().load(context, "none.json");
      fail();
    } catch (FileNotFoundException expected) {
    }
    try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
      // Valid JSON whose item type is VIDEO, which load must refuse.
      out.write("{\"timestamp\": 5, \"items\": [{\"uri\": \"x\", \"type\": \"VIDEO\"}]}".getBytes("UTF-8"));
    }
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    try {
      loader.load(context, "bad.json");
      fail();
    } catch (IOException expected) {
    }
    // A refused file leaves the loader failed, and a failed loader creates no playlist.
    assertTrue(loader.isFailed());
    assertNull(loader.createPlaylist(context));
  }

  @Test
  public void cancelledLoadReadsNothing() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    new Playlist.PlaylistLoader(playlist(2)).save(context, "list.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    // Marking the loader cancelled before load means the saved list.json is not read. The
    // timestamp stays 0 and createPlaylist gives null.
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    loader.load(context, "list.json");
    assertTrue(loader.isCancelled());
    assertNull(loader.createPlaylist(context));
    assertEquals(0, loader.timestamp);
  }

  @Test
  public void audioItemCrossesAParcel() {
    AudioItem item = new AudioItem("http://a/b.mp3", "B", "desc", AudioItem.TrackType.REMOTE);
    item.year = "1999";
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(item, 0);
    // Rewinds, so reading starts at what was just written.
    parcel.setDataPosition(0);
    AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
    assertTrue(back.isSameAs(item));
    assertEquals("desc", back.description);
    assertEquals("1999", back.year);
    assertTrue(back.isDownloadable() && back.hasShareableUrl());
    assertFalse(AudioItem.areSame(back, AudioItem.empty()));
  }

  @Test
  public void expanderReplacesRemotePlaylistsByTheirStations() throws IOException {
    // File2 comes before File1 and only entry 1 has a title, which checks entry ordering and the
    // fallback for a missing title.
    String pls = serve("/hits.pls", "[playlist]\nNumberOfEntries=2\nFile2=http://s2/live\n"
        + "File1=http://s1/live\nTitle1=Station One\n");
    // A relative entry, checking that it is resolved against the .m3u's own directory.
    String m3u = serve("/dir/more.m3u", "#EXTM3U\n#EXTINF:-1,Relative\nstream\n");
    Playlist p = new Playlist.PlaylistExpander("id", "name").expand(
        new String[] {pls, "http://x/a.mp3", m3u}, new String[] {"Hits", "A", "More"},
        new String[] {"d1", "d2", "d3"}, new String[] {"playlist", "remote", "live"}).build();
    // Three inputs give four items: two stations from the .pls in entry order, the .mp3 unchanged,
    // and one stream from the .m3u. The .m3u is expanded even though its type is live. The
    // untitled second station takes the input's title Hits, its description d1 and a live-stream
    // type.
    assertEquals(4, p.size());
    assertEquals("http://s1/live", p.getUrl(0));
    assertEquals("Station One", p.getItem(0).title);
    assertEquals("Hits", p.getItem(1).title);
    assertEquals("d1", p.getItem(1).description);
    assertTrue(p.getItem(1).type.isLiveStream());
    assertEquals(AudioItem.TrackType.REMOTE, p.getItem(2).type);
    assertEquals(m3u.replace("more.m3u", "stream"), p.getUrl(3));
    assertEquals("Relative", p.getItem(3).title);
  }

  @Test
  public void failedFetchFailsTheExpansion() throws IOException {
    String missing = serve("/gone.pls", null);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
    assertNull(expander.expand(new String[] {missing}, new String[] {"Gone"}, new String[] {""},
        new String[] {"playlist"}).build());
    // A failed expansion ends neither running nor cancelled.
    assertFalse(expander.isRunning() || expander.isCancelled());
  }

  @Test
  public void cancelStopsAnExpansionWaitingOnItsFetch() throws Exception {
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    ExecutorService threads = Executors.newCachedThreadPool();
    // Handlers run on pool threads, so the handler below can block without stalling the server.
    server.setExecutor(threads);
    server.createContext("/slow.m3u", exchange -> {
      requested.countDown();
      try {
        release.await(10, TimeUnit.SECONDS);
        exchange.sendResponseHeaders(200, -1);
      } catch (InterruptedException | IOException ignored) {
      }
      exchange.close();
    });
    server.start();
    final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u";
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
    // Titles and descriptions are null here; the worker blocks in the fetch of the .m3u.
    Thread worker = new Thread(() -> expander.expand(new String[] {url}, null, null, new String[] {"playlist"}));
    worker.start();
    // Waits until the request reaches the server, so cancel lands while the fetch is under way.
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    expander.cancel();
    worker.join(5000);
    // The response is released only after the join, so a finished worker shows that cancel broke
    // the wait, not an answer from the server.
    release.countDown();
    threads.shutdown();
    assertFalse(worker.isAlive());
    assertTrue(expander.isCancelled());
    assertNull(expander.build());
  }

  @Test
  public void timeIsMinutesAndSeconds() {
    // 999 ms shows 0:00, so partial seconds are dropped. 65000 gives 1:05, and 3601000 adds an
    // hours field with two-digit minutes, giving 1:00:01.
    assertEquals("0:00", TimeFormatter.format(999));
    assertEquals("1:05", TimeFormatter.format(65000));
    assertEquals("1:00:01", TimeFormatter.format(3601000));
  }
}
