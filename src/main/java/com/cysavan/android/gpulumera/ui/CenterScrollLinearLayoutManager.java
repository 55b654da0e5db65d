/*
 * Linear layout manager that brings a given position to the horizontal middle of its RecyclerView.
 * scrollToCenter jumps there at once, and smoothScrollToPosition animates there through a
 * centering scroller. Exceptions thrown by the base layout pass are logged and not rethrown.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.elvaren.base.util.log.Logger;

public class CenterScrollLinearLayoutManager extends LinearLayoutManager {

    public CenterScrollLinearLayoutManager(Context context) {
        super(context);
    }

    public CenterScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenterScrollLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Any exception from the base layout pass is logged and dropped, so that pass ends early
        // without crashing the app.
        try{
            super.onLayoutChildren(recycler, state);
        }catch(Exception e){
            Logger.e("HJN","Exception : "+e.toString());
        }
    }

    public void scrollToCenter(int position, RecyclerView rv) {
        if(rv != null) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);

            // The offset is measured from the start edge. In a 1080 px wide list, an item 200 px
            // wide gets 540 - 100 = 440, which centers it. If the item has no laid-out holder, the
            // offset stays 0 and the item lands at the start edge.
            int offset = 0;
            if (holder != null && holder.itemView != null) {
                offset = (int) ((rv.getWidth() / 2F) - (holder.itemView.getWidth() / 2F));
            }
            super.scrollToPositionWithOffset(position, offset);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class CenterSmoothScroller extends LinearSmoothScroller {

        private CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns how far to move so the view's center meets the box's center, and ignores
            // snapPreference. A box of 0..1080 (center 540) and a view of 100..300 (center 200)
            // give 340.
            return (boxEnd - boxStart) / 2 + boxStart - ((viewEnd - viewStart) / 2 + viewStart);
        }
    }
}
