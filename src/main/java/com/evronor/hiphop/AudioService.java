package com.evronor.hiphop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with the platform MediaPlayer. The screens bind it (action START) to
 * hand it their playlist and read its state, and start it with PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS; it tells them what happens by local broadcast. When a track ends it moves on by the
 * playlist's shuffle and repeat modes. While a track plays the service runs in the foreground,
 * with a notification that opens the playlist's screen.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.evronor.hiphop.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evronor.hiphop.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evronor.hiphop.audio.action.STOP";
    private static final String ACTION_NEXT = "com.evronor.hiphop.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.evronor.hiphop.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.evronor.hiphop.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.evronor.hiphop.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.evronor.hiphop.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.evronor.hiphop.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evronor.hiphop.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.evronor.hiphop.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.evronor.hiphop.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.evronor.hiphop.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.evronor.hiphop.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.evronor.hiphop.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evronor.hiphop.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.evronor.hiphop.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.evronor.hiphop.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.evronor.hiphop.broadcast.ERROR";

    /** The screens read this launch extra to tell a return from the notification. */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the managers' calls; written and read on the main thread. */
    private static AudioService instance;

    public int playerType;

    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The track in the player, which stays when the playlist's current index moves. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private boolean prepared;
    /**
     * Set by a PLAY for a playlist the service does not hold: its track is played once the
     * playlist's manager has loaded it (onPlaylistLoaded). A screen that hands over its own
     * playlist clears it with setAutoPlay(false).
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            prepared = true;
            // A pause asked for while preparing leaves the track prepared and paused.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                playCurrent();
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager's worker thread after a LOAD: a pending PLAY for this
     * playlist's id now plays its track from it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.isWaitingFor(loaded)) {
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.playTrack(service.pendingIndex, service.pendingTitle);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread after an EXPAND, with the playlist as it was
     * before. A pending PLAY for its id is dropped: the saved list it was to be played from was
     * not loaded but built anew.
     */
    static void onPlaylistExpanded(final Playlist source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && source != null && service.isWaitingFor(source)) {
                    service.autoPlay = false;
                    if (service.isStopped()) {
                        service.stopSelf();
                    }
                }
            }
        });
    }

    private boolean isWaitingFor(Playlist list) {
        return autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(list.id);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist let go of no longer shows the service's state. */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Milliseconds into the track, -1 when no track is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Stops and lets go of the track, so its file is free (STOP, and the screens' reset). */
    public void stopPlayback() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    /**
     * A PLAY for a playlist the service does not hold has the playlist's manager load it;
     * onPlaylistLoaded then plays the track.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    pendingTitle = title;
                    autoPlay = true;
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        playTrack(index, title);
    }

    /**
     * Plays the track at index: with no valid index the current one, or else the first. The
     * title, when given, finds the track if the index now points at another one. The track
     * already in the player goes on (or resumes when paused).
     */
    private void playTrack(int index, String title) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        if (!playlist.isValidIndex(index)) {
            if (playlist.getCurrentIndex() == -1) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playCurrent();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /** Prepares the playlist's current track in a new player; it starts when prepared. */
    private void playCurrent() {
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        currentItem = item;
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * An asset comes from the playlist's folder in the assets; a remote file from its cached
     * copy when the cache holds one; anything else, streams included, by its URL.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            return;
        }
        File cached = new File(new AudioCacheMap(0, null).getCachePath(item.uri));
        if (item.type == AudioItem.TrackType.REMOTE && CacheSettings.isCacheEnabled() && cached.exists()) {
            player.setDataSource(cached.getAbsolutePath());
        } else {
            player.setDataSource(item.uri);
        }
    }

    /** Stops, then tells the screens: after the stop, so its blank title does not hide the message. */
    private void fail() {
        String text = nowPlayingText;
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, text));
        broadcast(intent);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Sets the state, in the playlist too, and tells the screens. Preparing and Playing run in
     * the foreground; a pause leaves the notification, a stop removes it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            stopForeground(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.id.audio_playback_notification);
        }
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /** Opens the playlist's screen, which reads fromNotification. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra(EXTRA_FROM_NOTIFICATION, true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
