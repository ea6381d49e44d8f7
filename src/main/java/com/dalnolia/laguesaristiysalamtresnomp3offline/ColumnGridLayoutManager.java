package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extended version of {@link GridLayoutManager} that adjusts the number of columns so that
 * the column width on the RecyclerView stays close to the width the requested span count
 * would give on the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * WeakReference to the RecyclerView that contains this LayoutManager.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * Last span count set on this layout manager.
     */
    protected int spanCount;

    /**
     * Takes a context and a span count to initialize the layout manager.
     *
     * @param context the context related to the layout manager
     * @param spanCount the initial span count
     */
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        // Until attached, the reference is empty and computeSpanCount returns its argument
        // unchanged.
        this.recyclerRef = new WeakReference<>(null);
    }

    /**
     * Compute the best span count for the target width.
     *
     * @param spanCount the span count
     * @return The optimal span count.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null)
            return spanCount;
        else if (recyclerView.getWidth() == 0) {
            // Layout hasn't been called yet, retry later
            recyclerView
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.isLargeScreen(context)) {
            int bestSpanCount = spanCount;
            int smallestDiff = Integer.MAX_VALUE;
            // Target width is one column of the requested count across the whole screen. Example:
            // screen 1200, spanCount 3 gives 400. A 900-wide view gives 300 (diff 100) at 3 and
            // 225 (diff 175) at 4, so 3 is kept. spanCount must be above 0.
            final int columnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int previousSpanDiff = Integer.MAX_VALUE;

            // Tries at most spanCount to spanCount + 8, and stops early once the difference starts
            // rising.
            for (int i = 0; i < 9; i++) {
                int span = spanCount + i;
                int diff = Math.abs(recyclerView.getWidth() / span - columnWidth);

                if (diff < smallestDiff) {
                    smallestDiff = diff;
                    bestSpanCount = span;
                } else if (diff > previousSpanDiff) {
                    return bestSpanCount;
                }

                previousSpanDiff = diff;
            }

            return bestSpanCount;
        }

        return spanCount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v7.widget.RecyclerView.LayoutManager#onAttachedToWindow(android
     * .support.v7.widget.RecyclerView)
     */
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the last count set, not the constructor argument, so reattaching refines the
        // previous result.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v7.widget.RecyclerView.LayoutManager#onDetachedFromWindow(
     * android.support.v7.widget.RecyclerView,
     * android.support.v7.widget.RecyclerView.Recycler)
     */
    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v7.widget.GridLayoutManager#setSpanCount(int)
     */
    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the base class count so computeSpanCount and the listener can start from it.
        this.spanCount = spanCount;
    }

    /**
     * OnGlobalLayout implementation that will be called once the RecyclerView has been laid out.
     * Is used to recompute the span count once the RecyclerView width is known.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Uses whatever layout manager the view holds now, which must be a GridLayoutManager.
            GridLayoutManager layout = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layout.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
