package com.evronor.hiphop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service. Only its state enum so far; the service itself comes later. */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
