package com.dalnolia.laguesaristiysalamtresnomp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the player screen as Android starts a launcher, with the track server of stubs/ running,
 * and prints what the screen lists and what picking the first track does. Robolectric starts no
 * service by itself, so this runner plays the system's part: it binds AudioCacheService and runs
 * every service the app starts. Not part of the test suite: the README starts it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenRunner {
    private final Map<Class<?>, Service> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Audioplayer_1606524600_85e9f51d29 screen =
                Robolectric.buildActivity(Audioplayer_1606524600_85e9f51d29.class, launcher).setup().get();
        final RecyclerView list = screen.findViewById(R.id.track_list);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("listed: " + ((TextView) list.getChildAt(i)).getText());
        }

        list.getChildAt(0).performClick();
        runUntil(() -> player() != null || ShadowToast.getTextOfLatestToast() != null);
        if (player() != null) {
            System.out.println("playing: " + cache.getFilePath(
                    Audioplayer_1606403041_ac307096b0_PlaylistManager.getCurrentPlaylist().tracks.get(0).path) + " ("
                    + shadowOf(player()).getState() + "), title " + screen.getTitle());
        } else {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private MediaPlayer player() {
        final AudioService audioService = (AudioService) services.get(AudioService.class);
        return audioService != null ? audioService.player : null;
    }

    /**
     * Runs the main looper and the started services until done holds, for at most 20 s.
     */
    private void runUntil(final BooleanSupplier done) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            Thread.sleep(20);
        }
    }

    /**
     * Delivers each intent the app started to its service, created on first use.
     */
    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class && intent.getAction() == null) {
                continue; // the screen's bind, served above
            }
            if (type == AudioService.class) {
                // The device's part: the shadow MediaPlayer plays only the files it is told about.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra(AudioService.EXTRA_PATH)),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }
}
