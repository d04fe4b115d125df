/*
 * Runs every test once for each of ten screen classes, named by their simple name. Each test
 * builds the screen with open, which lets Host run the services and work the screen started. It
 * then checks the row list, playback controls, menu actions, dialogs, preferences and toasts.
 * setUp starts one local server whose single handler answers any path, points the http proxy
 * properties at it, and only then makes a fresh Host. tearDown closes every opened screen, clears
 * the properties and stops the server.
 */
package com.evronor.hiphop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of a radio screen, from the screen's own code, with the Host doing the device's part.
 * The stations' hosts are reached through a local server that the test sets as the HTTP proxy, so
 * no request leaves this machine.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Radio75510"}, {"Radio75511"}, {"Radio75513"}, {"Radio75514"}, {"Radio75515"},
                {"Radio75516"}, {"Radio75517"}, {"Radio75519"}, {"Radio75520"}, {"Radio75521"}});
    }

    private final String screen;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean statusPageFails;
    private Host host;
    /**
     * Every screen that open builds, so tearDown can close each one.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of 0 makes HttpServer send the body chunked, so close is what ends even the
        // empty 404.
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at the root catches every path a screen requests.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".pls")) {
                // A two-station playlist with both titles, returned for any .pls path.
                send(exchange, 200, "[playlist]\nFile1=http://stream.station.example:8000/one\nTitle1=First Channel\n"
                        + "File2=http://stream.station.example:8000/two\nTitle2=Second Channel\nNumberOfEntries=2\n");
            } else if (path.equals("/7.html") && !statusPageFails) {
                // Served only at /7.html and only while statusPageFails is false. The track-info
                // tests look for its song text and the numbers 12 and 128 in the dialog.
                send(exchange, 200, "<html><body>12,1,40,100,9,128,Some Artist - Some Song</body></html>");
            } else {
                send(exchange, 404, "");
            }
        });
        server.start();
        // Set before any screen opens, so HttpURLConnection requests go to this server. With a
        // proxy, each request carries the full station url, and the handler reads only its path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // A new Host for each test, so its map of running services starts empty.
        host = new Host();
    }

    @After
    public void tearDown() {
        // The screens' receivers stay with LocalBroadcastManager, which outlives the test, until
        // they stop.
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private Class<? extends Activity> screenClass() throws ClassNotFoundException {
        // A name that is not an Activity fails in asSubclass with a ClassCastException.
        return Class.forName("com.evronor.hiphop." + screen).asSubclass(Activity.class);
    }

    private Activity open() throws ClassNotFoundException {
        // setup takes the screen through create, start and resume. settle then runs the services
        // that startup started, along with the posted main-thread work.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass()).setup();
        opened.add(controller);
        host.settle();
        return controller.get();
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A RecyclerView makes view holders only when laid out, so each call measures and lays out
        // the list at a fixed 480 by 1600. Without this, findViewHolderForAdapterPosition would
        // find no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String rowTitle(RecyclerView list, int position) {
        // The row must have been laid out by list; a position without a view holder ends in a
        // NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title))
                .getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsStationsExpandedAndSaved() throws Exception {
        Activity activity = open();
        RecyclerView list = list(activity);
        // Four rows, the first two being the stations of the served .pls. The expanded list is
        // saved under the screen's name in the files directory.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("First Channel", rowTitle(list, 0));
        assertEquals("Second Channel", rowTitle(list, 1));
        assertTrue(new File(activity.getFilesDir(), screen + "_playlist.json").exists());
    }

    @Test
    public void opensFromItsSavedPlaylist() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander("saved", "saved").expand(
                new String[]{"http://stream.station.example:8000/saved"}, new String[]{"Saved Station"},
                new String[]{""}, new String[]{"live"}).build();
        // A playlist saved under the screen's file name before open takes the place of the
        // expansion, so the one saved station is the only row.
        new Playlist.PlaylistLoader(saved).save(host.app, screen + "_playlist.json");
        RecyclerView list = list(open());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Saved Station", rowTitle(list, 0));
    }

    @Test
    public void playsPausesAndStopsARow() throws Exception {
        Activity activity = open();
        RecyclerView list = list(activity);
        // Clicking the second row and settling starts playback in the shared AudioService.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The title view shows the service's now-playing text, which names the station.
        assertEquals(host.audioService.getNowPlayingText(), text(activity, R.id.track_title));
        assertTrue(text(activity, R.id.track_title).contains("Second Channel"));

        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed time blinks: advancing the looper clock 500 ms hides it, and
        // another 500 ms shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.stop).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // Stop clears the title and resets the time to 0:00.
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void writesShuffleAndRepeatFromTheMenu() throws Exception {
        Activity activity = open();
        // Menu ids go straight to onOptionsItemSelected. The choices are stored as enum names in
        // the AudioActivity preferences under PLAYLIST_MODE and REPEAT_MODE.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        android.content.SharedPreferences prefs =
                activity.getSharedPreferences("com.evronor.hiphop.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void keepsShuffleOnThroughARefresh() throws Exception {
        Activity activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // Refresh is passed as the toolbar's real item, not a RoboMenuItem. Shuffle must still be
        // on in AudioService after the refresh settles.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        host.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    private Dialog trackInfo(Activity activity, int position) {
        // The row position is the item id; group 6 is the group these tests use to reach the track
        // info dialog.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsALiveStationsFiguresInTrackInfo() throws Exception {
        Dialog dialog = trackInfo(open(), 0);
        assertTrue(dialog.isShowing());
        // The title ends with the song text from the status page, and the figures text holds two
        // of its numbers.
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Some Artist - Some Song"));
        String figures = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(figures, figures.contains("12") && figures.contains("128"));
    }

    @Test
    public void showsOnlyTheTitleWhenTheStatusPageFails() throws Exception {
        // Set before open, so every status-page request gets a 404.
        statusPageFails = true;
        Activity activity = open();
        Dialog dialog = trackInfo(activity, 0);
        if (screen.equals("Radio75513")) {
            // Its failed fetch shows no info dialog, but a toast.
            assertNull(dialog.findViewById(R.id.title_text));
            assertEquals(activity.getString(R.string.no_info), ShadowToast.getTextOfLatestToast());
            return;
        }
        // Every other screen still shows the dialog, titled with the station's name and with the
        // figures hidden.
        assertEquals("First Channel", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesTheListeningToText() throws Exception {
        Activity activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Opening the screen plays its first station, so that is what is shared.
        assertEquals(activity.getString(R.string.listening_to, "First Channel http://stream.station.example:8000/one"),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 with row 1 shares that row's title and url.
        RoboMenuItem row = new RoboMenuItem(1);
        row.setGroupId(4);
        activity.onContextItemSelected(row);
        assertEquals(activity.getString(R.string.listening_to, "Second Channel http://stream.station.example:8000/two"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainWithItsProgressShown() throws Exception {
        Activity activity = open();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // Swapped before the refresh, so the new fetch gets a one-station playlist for every path.
        server.removeContext("/");
        server.createContext("/", exchange -> send(exchange, 200,
                "[playlist]\nFile1=http://stream.station.example:8000/new\nTitle1=New Channel\n"));
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded as soon as it is selected and collapsed once
        // settle has run the reload.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        RecyclerView list = list(activity);
        // Three rows now, led by the new station.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("New Channel", rowTitle(list, 0));
    }

    @Test
    public void theLauncherListsItAndUpReturnsThere() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = launcher.getListView();
        // The title resource is found by reflection from the screen's name; getInt(null) reads the
        // static field. If MainActivity.TITLES lacks it, indexOf gives -1 and getItem fails.
        int title = R.string.class.getField(screen + "_activity_title").getInt(null);
        int position = Arrays.asList(MainActivity.TITLES).indexOf(title);
        assertEquals(launcher.getString(title), screens.getAdapter().getItem(position));
        // Clicking that row must start this screen.
        shadowOf(screens).performItemClick(position);
        assertEquals(screenClass().getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        Activity activity = open();
        // Up, android.R.id.home, must start MainActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsARemoteFilesTagsInTrackInfo() throws Exception {
        // Radio75521 hands the tags to its own StreamInfoCallback.
        if (!screen.equals("Radio75521")) return;
        String song = "http://files.station.example/mixtape.mp3";
        // Tags registered for the file's url are what the retriever shadow returns for that
        // source.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1994");
        Playlist saved = new Playlist.PlaylistExpander("saved", "saved").expand(new String[]{song},
                new String[]{"Mixtape"}, new String[]{""}, new String[]{"remote"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, screen + "_playlist.json");
        Dialog dialog = trackInfo(open(), 0);
        assertEquals("Mixtape", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Some Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1994", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void toastsWhenAnAssetsTagsCantBeRead() throws Exception {
        if (!screen.equals("Radio75517")) return;
        // The test expects this asset's tags not to be readable, and the toast to name its title,
        // Lost Track.
        Playlist saved = new Playlist.PlaylistExpander("saved", "saved").expand(new String[]{"missing.mp3"},
                new String[]{"Lost Track"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, screen + "_playlist.json");
        Activity activity = open();
        trackInfo(activity, 0);
        assertEquals(activity.getString(R.string.could_not_get_track_metadata, "Lost Track"), ShadowToast.getTextOfLatestToast());
    }
}
