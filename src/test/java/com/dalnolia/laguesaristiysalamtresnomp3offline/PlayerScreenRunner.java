/*
 * Prints, rather than asserts, what a cold start of the player screen lists and what a click on
 * its first track leads to.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the player screen as Android starts a launcher, with the track server of stubs/ running,
 * and prints what the screen lists and what picking the first track does. ServiceDriver plays the
 * system's part for the services. Not part of the test suite: the README starts it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenRunner {
    @Test
    public void run() throws Exception {
        final ServiceDriver driver = new ServiceDriver();
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Audioplayer_1606524600_85e9f51d29 screen =
                Robolectric.buildActivity(Audioplayer_1606524600_85e9f51d29.class, launcher).setup().get();
        final RecyclerView list = screen.findViewById(R.id.track_list);
        // Waits, with services run in the meantime, until the adapter exists and holds tracks.
        driver.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A RecyclerView creates no child views until it is measured and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is a TextView that holds the track's title.
            System.out.println("listed: " + ((TextView) list.getChildAt(i)).getText());
        }

        list.getChildAt(0).performClick();
        // Either outcome ends the wait: a player means the track is playing, a toast means it
        // failed.
        driver.runUntil(() -> driver.player() != null || ShadowToast.getTextOfLatestToast() != null);
        if (driver.player() != null) {
            // Shows the cache's file for the first track of the current playlist, the player's
            // state and the screen title.
            System.out.println("playing: " + driver.cache.getFilePath(
                    Audioplayer_1606403041_ac307096b0_PlaylistManager.getCurrentPlaylist().tracks.get(0).path) + " ("
                    + shadowOf(driver.player()).getState() + "), title " + screen.getTitle());
        } else {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
