/*
 * Holder for a header or footer button row: it finds the ripple layout and label, applies the
 * default font and size, and reports ripple clicks to an OnItemSelectListener.
 */
package com.elvaren.android.filter.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.teacorp.foodcam.R;
import com.elvaren.base.util.AppFonts;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.util.ScreenScaler;

public class FilterViewHolder extends RecyclerView.ViewHolder
{
	public RippleRelativeLayout rippleLayout;
	public TextView label;

	public FilterViewHolder(View view) {
		super(view);

		rippleLayout = (RippleRelativeLayout) view.findViewById(R.id.btn_line_filter);
		label = (TextView) view.findViewById(R.id.tv_btn_filter);

		// The font target is looked up again inside the ripple layout, so that layout must contain
		// the label id.
		ScreenScaler.getInstance(view.getContext()).applyFont(AppFonts.defaultFont, R.dimen.filter_setting_font_size,
				new TextView[]{(TextView) rippleLayout.findViewById(R.id.tv_btn_filter)});
	}

	/**
	 * The second argument is passed straight to onItemSelected; FilterAdapter supplies the view
	 * type 3 or 4 here.
	 */
	public void bindClick(final FilterAdapter.OnItemSelectListener listener, final int position) {
		if (rippleLayout != null) {
			rippleLayout.setOnClickRippleListener(new RippleClickListener() {
				@Override
				public void onClickRipple(View view) {
					if (listener != null) {
						listener.onItemSelected(position);
					}
				}
			});
		}
	}

	public void setRippleColor(int color) {
		// Skips the set when the color already matches.
		if (rippleLayout != null && rippleLayout.getRippleColor() != color) {
			rippleLayout.setRippleColor(color);
		}
	}
}
