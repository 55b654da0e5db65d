/*
 * Linear layout manager whose smooth scrolls end with the target item centered, and which logs
 * exceptions thrown during child layout instead of letting them propagate.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.elvaren.base.util.log.Logger;

public class CenterScrollLinearLayoutManager extends LinearLayoutManager
{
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
		try {
			super.onLayoutChildren(recycler, state);
		}
		catch (Exception e) {
			// Only logged, so that layout pass ends without rethrowing.
			Logger.log("HJN", "Exception : " + e.toString());
		}
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
		// Each call builds a new scroller, and starting it replaces one still running.
		RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	private class CenterSmoothScroller extends LinearSmoothScroller {
		private CenterSmoothScroller(Context context) {
			super(context);
		}

		// Offset that puts the view's center on the box's center
		@Override
		public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
			// Example: box 0 to 1000 has center 500, view 100 to 300 has center 200, so 300 is
			// returned; snapPreference is ignored and integer division truncates odd sizes.
			return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
		}
	}
}
