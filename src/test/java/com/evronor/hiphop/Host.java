/*
 * Stands in for the device so screens and services can be driven from a test. The constructor sets
 * the shadows up and builds the AudioService that bindService hands back. settle then alternates
 * idling the main looper with running the next started service until none is queued. Services are
 * kept in the running map, keyed by class, so repeated starts reach one instance.
 */
package com.evronor.hiphop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the device's part under Robolectric: runs the services the app starts (an IntentService's
 * work on the calling thread), binds the screens to the one AudioService, lets every source play
 * for a minute, runs AsyncTasks on the calling thread and turns the main looper.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    Host() {
        // Each AsyncTask runs on the thread that executes it, so its work is done before settle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // Registered here so that a startService for AudioService reaches this same instance in
        // run instead of building a second one.
        running.put(AudioService.class, audio);
        audioService = audio.get();
        // Binding to AudioService's component returns this instance's binder, so screens bind to
        // the service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** Runs what the app has started until nothing is left to run. */
    void settle() {
        // Stops after 100 rounds, so a chain of services that keeps starting more ends in the
        // exception below.
        for (int round = 0; round < 100; round++) {
            // Idling first lets posted work, including what the previous service queued, start
            // further services before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // An IntentService gets a fresh instance for each intent. Its onHandleIntent is called
            // directly on this thread and the instance is then destroyed. getDeclaredMethod finds
            // the method only when that class itself declares it.
            if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                ServiceController<? extends Service> controller = running.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    running.put(type, controller);
                }
                // Later starts reuse the stored controller, passing no flags and start id 1.
                controller.withIntent(intent).startCommand(0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
