/*
 * Grid layout manager whose smooth scroll ends with the target row aligned to the top edge of the
 * list, not scrolled only as far as needed to bring it into view.
 */
package com.elvaren.base.ui.flexibleadapter.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * A GridLayoutManager whose smooth scroll brings the target row to the top.
 */
public class SmoothScrollGridLayoutManager extends GridLayoutManager {

    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each call. SNAP_TO_START puts the target's top at the list's
        // top, where the default preference would stop at whichever edge is nearer, or not move a
        // row already fully visible.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
