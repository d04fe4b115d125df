/*
 * Tests the audio cache service end to end against an HTTP server on a free loopback port. setUp
 * serves three paths: a song that records its Accept header, a page with an HTML content type, and
 * a slow song that stalls halfway until the test releases it. It also records every AudioCache
 * broadcast and builds the service and one downloader. run() stands in for the system by handing
 * each queued service intent to an instance and draining the main looper after each one. A test
 * therefore calls a service method, then run(), then checks files, cache states and broadcasts.
 */
package com.evronor.hiphop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.evronor.hiphop.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Not real audio; the tests compare the cached file with it byte for byte.
   */
  private static final byte[] SONG = "ID3 not really an mp3".getBytes();
  private static final String CACHE_FILE = "audio_cache.dat";

  private Application app;
  private String tmpdir;
  private HttpServer server;
  private String base;
  /**
   * volatile because the server thread writes it and the test thread reads it.
   */
  private volatile String acceptHeader;
  /**
   * The server counts firstChunkSent down once half of slow.mp3 is out, and it holds the rest
   * until the test counts sendRest down after cancelling.
   */
  private final CountDownLatch firstChunkSent = new CountDownLatch(1);
  private final CountDownLatch sendRest = new CountDownLatch(1);
  private final List<Intent> broadcasts = new ArrayList<>();
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private FileDownloader downloader;

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    // Android points java.io.tmpdir at the app's cache directory when it starts the app.
    tmpdir = System.getProperty("java.io.tmpdir");
    // Cache paths are taken from java.io.tmpdir, so this puts them under the app's cache
    // directory, as the check on the path prefix expects.
    System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
    AudioCacheService.registerCacheMap(CACHE_FILE, null);
    // AsyncTask work then runs inline on the thread that executes the task, so no background
    // executor has to be waited on.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

    // Port 0 lets the system pick a free port, and base reads the port back after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> {
      acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
      send(exchange, "audio/mpeg", SONG);
    });
    server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", SONG));
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // The declared length is twice SONG, so the client keeps reading after the first chunk and
      // blocks until the second one comes.
      exchange.sendResponseHeaders(200, 2 * SONG.length);
      OutputStream body = exchange.getResponseBody();
      body.write(SONG);
      body.flush();
      firstChunkSent.countDown();
      try {
        // The wait is capped at five seconds so the server thread can't hang, and write errors are
        // ignored because the client may already have closed the connection after a cancel.
        sendRest.await(5, TimeUnit.SECONDS);
        body.write(SONG);
      } catch (InterruptedException | IOException ignored) {
      }
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"ERROR", "LOADED", "SAVED", "ALREADY_IN_CACHE", "DOWNLOADING",
        "DOWNLOADED", "DELETED", "CANCELLED"}) {
      filter.addAction("com.evronor.hiphop.AudioCache.broadcast." + action);
    }
    // The service's broadcasts carry CATEGORY_DEFAULT, and a filter without it would match none of
    // them.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);

    // The controller is kept so that a test can destroy the service and start a new one on the
    // same cache file.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    // One downloader serves every request, so a cancel given to it reaches the same instance that
    // is running the download.
    downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
  }

  @After
  public void tearDown() {
    server.stop(0);
    // Puts back the original tmpdir so that later tests are unaffected by the change in setUp.
    System.setProperty("java.io.tmpdir", tmpdir);
  }

  /** The last AudioCache broadcast with this action, or null. */
  private Intent received(String action) {
    // Later matches overwrite earlier ones, so the most recent broadcast wins.
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals("com.evronor.hiphop.AudioCache.broadcast." + action)) {
        found = intent;
      }
    }
    return found;
  }

  /** Runs the started services and the broadcasts they answer with, as the app would, until all is quiet. */
  private void run() {
    // Idling first runs posted main-thread work that may start the first service.
    shadowOf(Looper.getMainLooper()).idle();
    Intent next;
    // Handling one intent can start further services, for example a save after a download, so the
    // loop runs until none are queued.
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      String name = next.getComponent().getClassName();
      if (name.equals(FileDownloader.class.getName())) {
        // Intents with no action are download requests and run straight through onHandleIntent on
        // this thread.
        if (next.getAction() != null) {
          downloader.onStartCommand(next, 0, 1); // CANCEL is taken at once; its queued copy does nothing
        } else {
          downloader.onHandleIntent(next);
        }
      } else if (name.equals(AudioCacheLoader.class.getName())) {
        // The loader, saver and updater each get a fresh instance per intent, and intents for any
        // other service are dropped.
        Robolectric.buildIntentService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
      } else if (name.equals(AudioCacheSaver.class.getName())) {
        Robolectric.buildIntentService(AudioCacheSaver.class, next).create().get().onHandleIntent(next);
      } else if (name.equals(AudioCacheUpdater.class.getName())) {
        Robolectric.buildIntentService(AudioCacheUpdater.class, next).create().get().onHandleIntent(next);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private String downloadSong() {
    String url = base + "/song.mp3";
    // The cache file is not opened first, so the download goes into the in-memory map alone.
    assertTrue(service.download(url, false, false, null));
    run();
    return url;
  }

  @Test
  public void downloadLandsInCacheAndSurvivesSaveAndReload() throws IOException {
    service.openFile(CACHE_FILE);
    run();
    String url = base + "/song.mp3";
    PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent("test.AUTOPLAY"),
        PendingIntent.FLAG_IMMUTABLE);
    // The PendingIntent passed here is what gets started once the download is done, as the check
    // on test.AUTOPLAY shows.
    assertTrue(service.download(url, false, true, autoplay));
    run();

    String path = service.getCachePath(url);
    assertTrue(path.startsWith(new File(app.getCacheDir(), "audio_cache").getPath()));
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertEquals("audio/*", acceptHeader);
    assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
    assertTrue(service.isInCache(url));
    assertEquals(path, received("DOWNLOADED").getStringExtra("com.evronor.hiphop.extra.TO_PATH"));
    assertEquals("test.AUTOPLAY", shadowOf(app).getNextStartedActivity().getAction());
    // The last download's release saved the changed cache.
    assertEquals(CACHE_FILE, received("SAVED").getStringExtra("com.evronor.hiphop.extra.FILENAME"));

    // Destroying the service and registering the map again lets a new service read only what was
    // saved to CACHE_FILE.
    controller.destroy();
    AudioCacheService.registerCacheMap(CACHE_FILE, null);
    AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
    reloaded.openFile(CACHE_FILE);
    run();
    assertNotNull(received("LOADED"));
    CacheItem item = reloaded.getCacheItem(url);
    assertEquals(CacheState.DOWNLOADED, item.state);
    assertTrue(item.finished);
    assertEquals(path, reloaded.getCachePath(url));
  }

  @Test
  public void secondDownloadIsReportedAlreadyCached() {
    String url = downloadSong();
    // The second call starts no service and answers from the cache without contacting the server.
    assertTrue(service.download(url, false, false, null));
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(shadowOf(app).getNextStartedService());
    Intent reply = received("ALREADY_IN_CACHE");
    assertEquals(url, reply.getStringExtra("com.evronor.hiphop.extra.FROM_URI"));
    assertEquals(service.getCachePath(url), reply.getStringExtra("com.evronor.hiphop.extra.TO_PATH"));
    // After the already-cached reply, the item's state is READY rather than DOWNLOADED.
    assertEquals(CacheState.READY, service.getCacheItem(url).state);
  }

  @Test
  public void downloadsMadeBeforeAFileIsOpenedAreKeptInIt() {
    String url = downloadSong();
    // Opening the file after the download must merge the loaded entries with the ones already in
    // memory and not replace them.
    service.openFile(CACHE_FILE);
    run();
    assertTrue(service.isInCache(url));
  }

  @Test
  public void aRefusedDownloadLeavesTheForeground() {
    // An empty URL is refused, and the refusal also takes the service out of the foreground.
    assertFalse(service.download("", false, false, null));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelDuringDownloadLeavesNoFile() throws Exception {
    String url = base + "/slow.mp3";
    service.download(url, false, false, null);
    Intent request = shadowOf(app).getNextStartedService();
    // The download blocks on the stalled response, so it runs on its own thread while this thread
    // sends the cancel through run().
    Thread worker = new Thread(() -> downloader.onHandleIntent(request));
    worker.start();
    assertTrue(firstChunkSent.await(5, TimeUnit.SECONDS));
    String path = service.getCachePath(url);
    assertEquals(path + ".part", service.getPartialPath(url));
    // The worker thread creates the .part file, so the test polls for it for up to 500 × 10 ms = 5
    // s.
    for (int i = 0; i < 500 && !new File(path + ".part").exists(); i++) {
      Thread.sleep(10);
    }
    assertTrue(new File(path + ".part").exists());

    service.cancelDownload(url);
    run();
    // Releasing the server lets the worker's blocked read return so that the thread can finish and
    // clean up.
    sendRest.countDown();
    worker.join(5000);
    // Runs whatever the worker posted to the main looper before the files and state are checked.
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(new File(path).exists());
    assertFalse(new File(path + ".part").exists());
    assertEquals(CacheState.CANCELLED, service.getCacheItem(url).state);
    assertFalse(service.isInCache(url));
  }

  @Test
  public void deleteRemovesTheFile() {
    String url = downloadSong();
    String path = service.getCachePath(url);
    // Deleting starts no service, so idling the looper is enough to deliver DELETED.
    assertTrue(service.deleteCached(url));
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(new File(path).exists());
    assertEquals(path, received("DELETED").getStringExtra("com.evronor.hiphop.extra.TO_PATH"));
    assertFalse(service.isInCache(url));
    assertEquals(CacheState.READY, service.getCacheItem(url).state);
  }

  @Test
  public void failedDownloadsEndInError() {
    String missing = base + "/missing.mp3";
    service.download(missing, false, false, null);
    run();
    // The HTTP status appears in the error text, so a missing path reports 404.
    assertTrue(received("ERROR").getStringExtra("com.evronor.hiphop.extra.FILE").contains("404"));
    assertEquals(CacheState.ERROR, service.getCacheItem(missing).state);

    // A web page is not stored as audio.
    String page = base + "/page.mp3";
    // The .mp3 name does not matter: an HTML content type is refused, and neither the file nor its
    // .part is left behind.
    service.download(page, false, false, null);
    run();
    assertTrue(received("ERROR").getStringExtra("com.evronor.hiphop.extra.FILE").contains("text/html"));
    assertEquals(CacheState.ERROR, service.getCacheItem(page).state);
    assertFalse(new File(service.getCachePath(page)).exists());
    assertFalse(new File(service.getCachePath(page) + ".part").exists());
  }

  @Test
  public void requestLoadMergesAnotherCacheFileAndDeletesIt() throws IOException {
    // Builds a second map with one finished, downloaded entry and writes it under another file
    // name.
    AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
    other.setFinished("http://example.invalid/a.mp3", true);
    other.setStatus("http://example.invalid/a.mp3", CacheState.DOWNLOADED);
    AudioCacheSaver.writeFile(app, "Radio75510_cache.dat", other);
    service.openFile(CACHE_FILE);
    run();

    // requestLoad merges the entries of that file into the open cache and then deletes the file.
    service.requestLoad("Radio75510_cache.dat");
    run();

    assertTrue(service.isInCache("http://example.invalid/a.mp3"));
    assertFalse(app.getFileStreamPath("Radio75510_cache.dat").exists());
  }

  @Test
  public void mapOverCapacityDropsItsLeastUsedEntryAndFile() throws IOException {
    List<String> deleted = new ArrayList<>();
    // With capacity 1, a second key evicts the first; the listener records each evicted key with
    // its ok flag.
    AudioCacheMap map = new AudioCacheMap(1, (key, filename, ok) -> deleted.add(key + " " + ok));
    map.setFinished("http://host/a.mp3", true);
    File file = new File(map.getCachePath("http://host/a.mp3"));
    file.getParentFile().mkdirs();
    // An empty file stands in for the cached audio so that its deletion can be seen.
    new FileOutputStream(file).close();

    map.setStatus("http://host/b.mp3", CacheState.QUEUED);
    // Idles before checking, so anything the eviction posts to the main looper has run.
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(map.hasEntry("http://host/a.mp3"));
    assertFalse(file.exists());
    assertEquals("[http://host/a.mp3 true]", deleted.toString());
  }
}
