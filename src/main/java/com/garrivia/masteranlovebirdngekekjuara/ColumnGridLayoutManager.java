/*
 * A GridLayoutManager that, once attached, resets its span count from the RecyclerView's measured
 * width, so each column comes close to a reference width divided by the requested span count. If
 * the view has no width yet, it keeps the requested count and recalculates after the next global
 * layout.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive; it stays empty until attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int currentSpanCount;

    /** The span count asked for, from which each recalculation starts. */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * Tries spanCount through spanCount+8 and keeps the count whose item width is closest to the
     * preferred width, stopping once the gap grows. Example: with a reference width of 1000 and
     * spanCount 2 the preferred width is 500; at width 1600, 2 gives 800 (gap 300), 3 gives 533
     * (gap 33) and 4 gives 400 (gap 100), so the loop stops and returns 3.
     */
    protected final int calculateSpanCount(final int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;
        if (recyclerView.getWidth() == 0) {
            // Before layout the width is zero, so the count is recalculated once a real width is
            // known.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.usesAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            final int preferredItemWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int recommendedSpanCount = spanCount;
            int bestSpanCountDelta = Integer.MAX_VALUE;
            int spanCountDelta;
            final int limit = 9;
            for (int n = 0; n < limit; n++) {
                int trySpanCount = spanCount + n;
                int itemWidth = width / trySpanCount;
                spanCountDelta = Math.abs(itemWidth - preferredItemWidth);
                if (spanCountDelta < bestSpanCountDelta) {
                    recommendedSpanCount = trySpanCount;
                    bestSpanCountDelta = spanCountDelta;
                } else if (spanCountDelta > bestSpanCountDelta)
                    break;
            }
            return recommendedSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Starts from the requested count rather than the current one, so repeated attaches do not
        // compound.
        setSpanCount(calculateSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        currentSpanCount = spanCount;
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the listener fires only once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Uses the view's current layout manager, which must be a GridLayoutManager for this
            // cast to succeed.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(baseSpanCount));
        }
    }
}
