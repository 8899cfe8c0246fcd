/*
 * A RecyclerView that lets go of its adapter each time it is detached from the window, so a
 * detached list keeps no adapter or bound views.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views the old adapter had bound, rather than
        // keeping them for reuse.
        swapAdapter(null, true);
    }
}
