/*
 * Checks how ColumnGridLayoutManager settles its span count, by laying out a real RecyclerView at
 * a chosen width inside an activity, on a large screen and on a default-size one.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheCountFollowsTheViewWidth() {
        // Robolectric's large screen is 480 px wide: 2 columns on it are 240 px. A 1000 px view
        // gives 500, 333, 250, 200 px at 2..5 columns: 250 is closest, and the difference rises
        // at 5.
        assertEquals(4, spanCountAt(2, 1000));
        // Only counts from the given one up are tried: a 300 px view keeps 2 (150 px, not 300 at 1).
        assertEquals(2, spanCountAt(2, 300));
    }

    @Test
    public void onASmallScreenTheCountIsKept() {
        // Default qualifiers give a screen below large, so the given count stays even at 1000 px,
        // where a large screen chooses 4.
        assertEquals(2, spanCountAt(2, 1000));
    }

    /**
     * Lays out, in an activity's window, a RecyclerView width px wide with a
     * ColumnGridLayoutManager of spanCount, and answers the count it settles on.
     */
    private static int spanCountAt(final int spanCount, final int width) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, spanCount);
        view.setLayoutManager(layout);
        final FrameLayout frame = new FrameLayout(activity);
        // The view gets an exact pixel width and fills the height, so only the width drives the
        // count.
        frame.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Idling the main looper runs the pending layout pass, so the manager has laid out before
        // its count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return layout.getSpanCount();
    }
}
