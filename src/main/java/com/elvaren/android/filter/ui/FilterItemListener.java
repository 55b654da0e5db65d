/*
 * Callbacks from filter row holders to their adapter, all keyed by adapter position; FilterAdapter
 * converts them to bucket indexes before forwarding.
 */
package com.elvaren.android.filter.ui;

import android.view.View;

import com.elvaren.android.filter.model.FilterVo;

public interface FilterItemListener {
	void onItemClick(View view, int position);
	int getColumnSpan(int position);
	int getPadding(int position);
	FilterVo resolveFilter(View view, int position);
	boolean isItemLocked(int position);
	void onSelectionChanged(Integer oldPosition, Integer newPosition);
}
