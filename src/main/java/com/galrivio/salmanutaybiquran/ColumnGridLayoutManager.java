/*
 * A grid layout manager that, on wide layouts, picks a column count that keeps each column close
 * to the tile width the constructor's count gives across the screen. The count is recomputed when
 * the manager is attached to a window. If the RecyclerView has no width yet, a one-shot global
 * layout listener recomputes it after layout. The view is held weakly and cleared on detach; with
 * no view, the constructor's count is used.
 */
package com.galrivio.salmanutaybiquran;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor: each computation starts from it, not from the last
     * computed count.
     */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;

        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the given count unless a view is attached, has a width and the layout is wide. The
     * result is never below the given count, since only larger counts are tried.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (null == recyclerView) {
            return defaultSpanCount;
        }
        int width = recyclerView.getWidth();
        // A width of 0 means the view has not been laid out yet. Each such call registers another
        // listener.
        if (0 == width) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanRefreshListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.isWideLayout(context)) {
            final int screenWidth = ThemeUtils.getScreenWidth(context);
            // Example: a screen width of 1200 with a default of 4 gives a desired tile width of
            // 300.
            final int desiredTileWidth = screenWidth / defaultSpanCount;
            final int spanCountsToTry = 9;

            // Try the default and up to eight larger span counts and keep the one whose column
            // width comes closest to the desired tile width.
            int closestWidthSpanCount = defaultSpanCount;
            int closestWidthDelta = Integer.MAX_VALUE;
            int lastWidthDelta = Integer.MAX_VALUE;
            // Example with a view width of 1500: 4 columns give 375 (delta 75) and 5 give 300
            // (delta 0). 6 give 250 (delta 50), which rises past 0, so the loop stops and returns
            // 5.
            for (int i=0; i<spanCountsToTry; i++) {
                int spanCount = defaultSpanCount + i;
                int deltaToDesired = Math.abs(width / spanCount - desiredTileWidth);
                if (deltaToDesired < closestWidthDelta) {
                    closestWidthSpanCount = spanCount;
                    closestWidthDelta = deltaToDesired;
                }
                else if (deltaToDesired > lastWidthDelta) {
                    break;
                }
                lastWidthDelta = deltaToDesired;
            }
            return closestWidthSpanCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        
        // Passes the constructor's count held in the field, so each attach starts from it again.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanRefreshListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanRefreshListener(RecyclerView view) {
            this.recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view =  this.recyclerView;
            // Before JELLY_BEAN only removeGlobalOnLayoutListener exists. The listener removes
            // itself first, so it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Falls back to the default count if the view has since been detached.
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));

        }
    }
}
