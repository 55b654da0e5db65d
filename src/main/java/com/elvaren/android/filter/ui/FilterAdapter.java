/*
 * Shows one category bucket from FilterManager in a RecyclerView as filter rows, unlocked as view
 * type 1 and locked as type 2, plus a header button (type 3) and a footer button (type 4) when
 * hasHeader or hasFooter say so. Adapter positions map to bucket indexes by subtracting one when a
 * header is present; as defined here there is no header and one footer after the last item. Row
 * clicks flow from view holders through itemListener to the external FilterClickListener as bucket
 * indexes, then the old and new rows are redrawn. dataListener is registered with the manager in
 * initAdapter and stays registered until release is called.
 */
package com.elvaren.android.filter.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Vibrator;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.cache.CategoryManager.CategoryBucket;
import com.elvaren.android.filter.cache.CategoryManager.SelectionListener;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.config.ThemeConfig;
import com.elvaren.base.util.ScreenScaler;
import com.teacorp.foodcam.R;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	protected FilterManager filterManager;
	protected ScreenScaler scaler;
	/**
	 * Shared by every likeable holder created here.
	 */
	protected AnticipateOvershootInterpolator overshootInterpolator;
	protected ShapeDrawable selectionDrawable;
	protected Paint paint;
	/**
	 * Scaled dimension value, passed to each locked holder.
	 */
	protected float thumbAnimDuration;

	protected FilterClickListener clickListener = null;
	/**
	 * Fetched in the constructor for initialCategory; every position lookup reads from it.
	 */
	protected CategoryBucket dataSource;

	/**
	 * Collects only header and footer holders; release clears it.
	 */
	protected ArrayList<FilterViewHolder> holders;
	protected int rippleColor = ThemeConfig.Mode.CAMERA.getColor();
	protected int initialCategory;

	protected boolean lockedVisible = false;
	private Vibrator vibrator;

	private OnItemSelectListener selectListener;

	public interface FilterClickListener {
		void onItemClick(View view, int position);
		FilterVo resolveFilter(View view, int position);
		boolean isItemLocked(int position);
		void onSelectionChanged(Integer position);
	}

	public interface OnItemSelectListener {
		void onItemSelected(int viewType);
	}

	/**
	 * Redraws the previous row (still the bucket's current index during the callback) and the newly
	 * selected row when their indexes are in range; the index is not shifted for a header.
	 */
	private SelectionListener<FilterVo> dataListener = new SelectionListener<FilterVo>() {
		@Override
		public void onSelected(Object key, FilterVo filterVo, int position) {
			if (dataSource != null && dataSource.getCurrentIndex() >= 0 && dataSource.getCurrentIndex() < getItemCount()) {
				notifyItemChanged(dataSource.getCurrentIndex());
			}
			if (position >= 0 && position < getItemCount()) {
				notifyItemChanged(position);
			}
		}
	};

	/**
	 * initAdapter runs first, so the manager is stored and dataListener registered before
	 * dataSource is set; the listener checks dataSource for null in that gap.
	 */
	public FilterAdapter(FilterManager filterManager, ScreenScaler scaler, int initialCategory, boolean lockedVisible)
	{
		initAdapter(filterManager, scaler, lockedVisible);

		this.initialCategory = initialCategory;
		dataSource = filterManager.getBucket(initialCategory);
	}

	public void initAdapter(FilterManager filterManager, ScreenScaler scaler, boolean lockedVisible)
	{
		this.filterManager = filterManager;
		this.scaler = scaler;

		overshootInterpolator = new AnticipateOvershootInterpolator();

		selectionDrawable = new ShapeDrawable(new OvalShape());
		// 200 of 255 makes the selection circle partly transparent.
		selectionDrawable.setAlpha(200);
		// The drawable's own Paint: one drawable is shared by every row, so the color set by the
		// most recent bind applies to all rows showing it.
		paint = selectionDrawable.getPaint();

		thumbAnimDuration = scaler.getDimension(R.dimen.new_thumb_anim);
		holders = new ArrayList<FilterViewHolder>();

		this.lockedVisible = lockedVisible;
		// May be null; vibrate checks before use.
		vibrator = (Vibrator) filterManager.getContext().getSystemService(Context.VIBRATOR_SERVICE);

		filterManager.addListener(dataListener);
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = getSpecialViewType(position);

		if (viewType == -1) {
			// Shifts past the header; for example with a header, adapter position 3 reads bucket
			// item 2.
			int filterPosition = hasHeader() ? position - 1 : position;
			FilterVo filterVo = (FilterVo) dataSource.getItems().get(filterPosition);

			if (filterVo != null) {
				// Locked filters get type 2 and the lock layout; others get type 1.
				viewType = filterVo.isLocked() ? 2 : 1;
			}
		}

		return viewType;
	}

	// 3 = header button, 4 = footer button, -1 = filter item
	public int getSpecialViewType(int position) {
		// With no header, a footer and 5 items: positions 0 to 4 give -1 and position 5 gives 4.
		return hasHeader() && position == 0
				? 3
				: hasFooter() && position == dataSource.getItems().size()
				? 4
				: -1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;

		switch(viewType) {
			case 1:
				LikeableFilterViewHolder filterHolder = new LikeableFilterViewHolder(
						LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_item, parent, false),
						scaler, overshootInterpolator);
				holder = filterHolder;

				// Both filter row types share the itemListener from getItemListener, which
				// subclasses can replace.
				filterHolder.setItemListener(getItemListener());
				break;
			case 2:
				LockedFilterViewHolder lockedHolder = new LockedFilterViewHolder(
						LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_item_lock, parent, false),
						thumbAnimDuration);
				holder = lockedHolder;

				lockedHolder.setItemListener(getItemListener());
				break;
			case 3:
				FilterViewHolder headerHolder = new FilterViewHolder(
						LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_button, parent, false));
				holder = headerHolder;

				// The view type, not a position, is what the click reports to selectListener.
				headerHolder.bindClick(selectListener, viewType);
				headerHolder.setRippleColor(rippleColor);

				if (holders != null) {
					holders.add(headerHolder);
				}
				break;
			case 4:
				FilterViewHolder footerHolder = new FilterViewHolder(
						LayoutInflater.from(parent.getContext()).inflate(R.layout.line_filter_button, parent, false));
				holder = footerHolder;

				footerHolder.bindClick(selectListener, viewType);
				footerHolder.setRippleColor(rippleColor);

				if (holders != null) {
					holders.add(footerHolder);
				}
				break;
		}

		return holder;
	}

	protected FilterItemListener getItemListener() {
		return itemListener;
	}

	protected FilterItemListener itemListener = new FilterItemListener() {
		@Override
		public void onItemClick(View view, int position) {
			// Read before the external listener runs, so the row selected before this click is the
			// one redrawn.
			int oldFilterPosition = dataSource.getCurrentIndex();

			if (clickListener != null) {
				clickListener.onItemClick(view, hasHeader() ? position - 1 : position);
			}

			// Exceptions from either notify call are swallowed.
			try {
				notifyItemChanged(hasHeader() ? oldFilterPosition + 1 : oldFilterPosition);
				notifyItemChanged(position);
			}
			catch (Exception e) {
			}
		}

		@Override
		public FilterVo resolveFilter(View view, int position) {
			FilterVo vo = null;
			// Turned into a bucket index before it reaches clickListener.
			position = hasHeader() ? position - 1 : position;

			if (clickListener != null) {
				vo = clickListener.resolveFilter(view, position);

				// Vibrates only when a filter was resolved.
				if(vo != null) {
					vibrate();
				}
			}

			return vo;
		}

		@Override
		public void onSelectionChanged(Integer oldPosition, Integer newPosition) {
			// newPosition is not used, and with hasHeader false as defined here nothing is
			// forwarded.
			if (hasHeader() && oldPosition != null && clickListener != null) {
				clickListener.onSelectionChanged(oldPosition);
			}
		}

		// Without a click listener, items count as locked while the manager's current key is -2
		@Override
		public boolean isItemLocked(int position) {
			return clickListener != null ? clickListener.isItemLocked(position) : filterManager != null && filterManager.isCurrentKey(-2);
		}

		@Override
		public int getColumnSpan(int position) {
			return 0;
		}

		@Override
		public int getPadding(int position) {
			return 0;
		}
	};

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Switches on the holder's recorded type rather than recomputing it from the position.
		switch (holder.getItemViewType()) {
			case 1:
				if (holder instanceof LikeableFilterViewHolder) {
					FilterVo vo = (FilterVo) dataSource.getItems().get(hasHeader() ? position - 1 : position);

					if (vo != null) {
						bindVoItem((LikeableFilterViewHolder) holder, vo);
					}
				}
				break;
			case 2:
				if (holder instanceof LockedFilterViewHolder) {
					bindLockedItem((LockedFilterViewHolder) holder, hasHeader() ? position - 1 : position);
				}
				break;
			case 3:
				if (holder instanceof FilterViewHolder) {
					// The header shows the store button and the footer the setting button, each
					// with its fixed text color.
					bindButton((FilterViewHolder) holder, R.drawable.pic_btn_store, 0xFF59C3BD, R.string.sticker_store);
				}
				break;
			case 4:
				if (holder instanceof FilterViewHolder) {
					bindButton((FilterViewHolder) holder, R.drawable.pic_btn_setting_item, 0xFF888888, R.string.sticker_setting);
				}
				break;
		}
	}

	private void bindButton(FilterViewHolder holder, @DrawableRes int iconRes, @ColorInt int textColor, @StringRes int textId) {
		holder.label.setTextColor(textColor);
		holder.label.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		holder.label.setText(textId);
	}

	protected String getSelectedId() {
		// Null when there is no manager or no last selection, which leaves every row without the
		// ring.
		return filterManager != null && filterManager.getLastSelected() != null ? filterManager.getLastSelected().getId() : null;
	}

	protected void bindVoItem(LikeableFilterViewHolder holder, FilterVo vo)
	{
		// Rows whose id equals the manager's last selected id get the ring, drawn in that filter's
		// color.
		if (getSelectedId() != null && vo.getId().equals(getSelectedId())) {
			paint.setColor(vo.getColor());
			holder.selectedView.setBackgroundDrawable(selectionDrawable);
			holder.selectedView.setVisibility(View.VISIBLE);
		} else {
			holder.selectedView.setVisibility(View.GONE);
		}

		// The selected flag from FilterItem drives the liked badge, separate from the
		// current-selection ring above.
		if(vo.isSelected()) {
			holder.likedImage.setVisibility(View.VISIBLE);
		}
		else {
			holder.likedImage.setVisibility(View.GONE);
		}

		// Hook for subclasses; runs after the ring and badge are set and before the thumbnail
		// loads.
		bindVoItemExtra(holder, vo);

		// A positive index is loaded by Glide as a drawable resource id; 0 or less shows the
		// original thumbnail. Memory caching is skipped and the disk cache keeps the transformed
		// result.
		if(vo.getIndex() > 0) {
			Glide.with(holder.filterImage.getContext()).load(vo.getIndex())
					.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT)
					.bitmapTransform(new CropCircleTransformation(holder.filterImage.getContext()))
					.into(holder.filterImage);
		}
		else {
			Glide.with(holder.filterImage.getContext()).load(R.drawable.filter_thumb_original)
					.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT)
					.bitmapTransform(new CropCircleTransformation(holder.filterImage.getContext()))
					.into(holder.filterImage);
		}

		holder.filterName.setText(vo.getName());
	}

	protected void bindVoItemExtra(LikeableFilterViewHolder holder, FilterVo vo) {

	}

	private void bindLockedItem(LockedFilterViewHolder holder, int position) {
		// Takes a bucket index that onBindViewHolder has already shifted.
		FilterVo vo = (FilterVo) dataSource.getItems().get(position);

		if (vo != null) {
			if (vo.getId().equals(getSelectedId())) {
				paint.setColor(vo.getColor());
				holder.selectedView.setBackgroundDrawable(selectionDrawable);
				holder.selectedView.setVisibility(View.VISIBLE);
			} else {
				holder.selectedView.setVisibility(View.GONE);
			}

			if (vo.getIndex() > 0) {
				Glide.with(holder.filterImage.getContext()).load(vo.getIndex())
						.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT)
						.bitmapTransform(new CropCircleTransformation(holder.filterImage.getContext()))
						.into(holder.filterImage);
			} else {
				Glide.with(holder.filterImage.getContext()).load(R.drawable.filter_thumb_original)
						.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT)
						.bitmapTransform(new CropCircleTransformation(holder.filterImage.getContext()))
						.into(holder.filterImage);
			}

			holder.filterName.setText(vo.getName());
		}
	}

	@Override
	public int getItemCount() {
		// A null bucket or null item list counts as zero items, yet the footer is still counted.
		int count = dataSource != null && dataSource.getItems() != null
				? dataSource.getItems().size() : 0;

		if(count < 0) count = 0;

		// For example 5 items, no header and a footer give 6.
		return count + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
	}

	protected void vibrate()
	{
		if (vibrator != null)
		{
			// Vibrates for 40 milliseconds.
			vibrator.vibrate(40);
		}
	}

    /**
     * Unregisters dataListener from the manager and clears the button holders.
     */
    public void release() {
		if (filterManager != null) {
			filterManager.removeListener(dataListener);
		}

		if (holders != null) {
			holders.clear();
		}
    }

	/**
	 * Override point: returning true here shifts every filter position by one.
	 */
	public boolean hasHeader() {
		return false;
	}

	public boolean hasFooter() {
		return true;
	}

	public void setClickListener(FilterClickListener listener) {
		this.clickListener = listener;
	}
}
