package com.dalvaza.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts its column count to the available width.
 *
 * On large screens it tries the given span count and up to eight more, and
 * picks the one whose column width comes closest to the screen width divided
 * by the given span count. Elsewhere the given span count is used.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;

    /**
     * Weak, so this manager never keeps a view alive. It starts empty, so get() returns null
     * instead of failing.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Later recalculations use columns as the minimum.
        this.columns = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        this.setSpanCount(calculateSpanCount(this.columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, calculateSpanCount returns minSpanCount.
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Returns minSpanCount unless the RecyclerView is laid out on a large
     * screen; then it returns the column count (minSpanCount to
     * minSpanCount + 8) that best fits the width.
     *
     * @param minSpanCount the minimal span count
     * @return the span count applicable at the moment
     */
    protected final int calculateSpanCount(int minSpanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return minSpanCount;
        }

        // recyclerView is actually attached to Window but not layout-ed
        if (recyclerView.getWidth() == 0) {
            // Width 0 means the view is attached but not laid out yet, so the listener
            // recalculates after layout. Each such call adds another listener.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));

            return minSpanCount;
        }

        /* Large Display Devices */
        final Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            final int recyclerWidth = recyclerView.getWidth();
            // Target column width is the screen width over minSpanCount. Example: screen 1200 and
            // minSpanCount 3 give 400. A 2000-wide view then tries 3 (666), 4 (500), 5 (400) and 6
            // (333), and returns 5.
            final int columnWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
            int minCandidate = minSpanCount;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                final int candidate = minSpanCount + i;
                final int delta = recyclerWidth / candidate;
                final int diff = Math.abs(delta - columnWidth);
                // Column width falls as the candidate grows, so once diff starts rising it keeps
                // rising. Ties keep the smaller count.
                if (diff < minDiff) {
                    minDiff = diff;
                    minCandidate = candidate;
                } else if (diff > prevDiff) {
                    // Getting further of the target.
                    break;
                }
                prevDiff = diff;
            }

            return minCandidate;
        }

        return minSpanCount;
    }

    /**
     * This class recalculates the span count after a layout is complete
     */
    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView recyclerView = this.recyclerView;
            // Only removeGlobalOnLayoutListener exists before API 16. Removing first stops the
            // layout that setSpanCount triggers from running this again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(columns));
        }
    }
}
