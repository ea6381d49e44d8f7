/*
 * Stands in for the Android system while app code runs under Robolectric. One instance per test
 * holds each service it has created, answers binds to AudioCacheService with that service's
 * binder, and, on each runUntil pass, delivers the intents the app started to the matching
 * service. Tests call runUntil to let work progress and destroy at the end.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric, which starts none by itself:
 * serves the bind of AudioCacheService and hands each started intent to its service.
 */
final class ServiceDriver {
    /**
     * One instance per service class, created on its first start and reused for later intents.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Created up front so a bind can be answered before any intent is started.
     */
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    ServiceDriver() {
        final Application app = RuntimeEnvironment.getApplication();
        services.put(AudioCacheService.class, cache);
        // Any bind to AudioCacheService now receives the binder of this one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Null until an intent has started AudioService.
     */
    MediaPlayer player() {
        final AudioService audioService = (AudioService) services.get(AudioService.class);
        return audioService != null ? audioService.player : null;
    }

    /**
     * Runs the main looper and the started services until done holds, for at most 20 s.
     */
    void runUntil(final BooleanSupplier done) throws Exception {
        // Deadline 20000 ms from now, checked before each pass.
        final long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idles the main looper first so posted work can start services, then delivers them,
            // then sleeps 20 ms so other threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            Thread.sleep(20);
        }
    }

    /**
     * Ends every service, so that no receiver of theirs outlives the test.
     */
    void destroy() {
        services.values().forEach(Service::onDestroy);
    }

    /**
     * Delivers each intent the app started to its service, created on first use.
     */
    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        Intent intent;
        // Drains every started-service intent queued since the last call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The class comes from the intent's component name, so only explicit intents can be
            // delivered.
            final Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class && intent.getAction() == null) {
                continue; // the screen's bind, served above
            }
            // Done before every AudioService start, so each path it is asked to play has 1000 ms
            // of media and no preparation delay.
            if (type == AudioService.class) {
                // The device's part: the shadow MediaPlayer plays only the files it is told about.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra(AudioService.EXTRA_PATH)),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
            Service service = services.get(type);
            if (service == null) {
                // create runs onCreate; the same intent still reaches onStartCommand below.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            // Every delivery uses no flags and start id 1.
            service.onStartCommand(intent, 0, 1);
        }
    }
}
