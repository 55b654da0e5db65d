/*
 * Passes every constructor argument to FilterAdapter unchanged and overrides nothing, so it keeps
 * the footer and has no header.
 */
package com.elvaren.android.filter.ui;

import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.base.util.ScreenScaler;

public class DefaultFilterAdapter extends FilterAdapter {
	public DefaultFilterAdapter(
			FilterManager filterManager, ScreenScaler scaler,
			int initialCategory, boolean lockedVisible) {
		super(filterManager, scaler, initialCategory, lockedVisible);
	}
}
