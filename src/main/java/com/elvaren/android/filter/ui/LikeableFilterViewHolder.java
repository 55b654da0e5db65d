/*
 * Holds one likeable filter row's views and forwards thumbnail taps to a FilterItemListener set
 * after construction. A long press asks that listener to resolve the filter at the row's current
 * position. When it returns one, the like mark plays an enter or exit animation chosen by the
 * filter's selected state.
 */
package com.elvaren.android.filter.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.anim.builder.AnimationBuilder;
import com.elvaren.base.anim.builder.AnimationType;
import com.elvaren.base.util.ScreenScaler;
import com.teacorp.foodcam.R;

/**
 * Row of one filter that can be liked: a tap selects it, a long press resolves it (toggles the like)
 * and plays the like mark's enter or exit animation.
 */
public class LikeableFilterViewHolder extends RecyclerView.ViewHolder
{
	/**
	 * Static, so reassigning either animation changes every row of this type at once.
	 */
	public static AnimationType enterAnimation = AnimationType.ZoomIn;
	public static AnimationType exitAnimation = AnimationType.ZoomOut;

	public View selectedView;
	public View likedImage;
	public ImageView filterImage;
	public TextView filterName;

	private final AnticipateOvershootInterpolator interpolator;
	private FilterItemListener itemListener;

	public LikeableFilterViewHolder(View itemView, ScreenScaler scaler, AnticipateOvershootInterpolator interpolator)
	{
		super(itemView);
		this.interpolator = interpolator;

		selectedView = itemView.findViewById(R.id.v_sel);
		likedImage = itemView.findViewById(R.id.img_liked);
		filterImage = (ImageView) itemView.findViewById(R.id.img_filter);
		filterName = (TextView) itemView.findViewById(R.id.tv_filter);

		filterImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (itemListener != null)
				{
					// The adapter position is read at tap time rather than fixed at bind time, so
					// a row that has moved reports where it is now.
					itemListener.onItemClick(view, getAdapterPosition());
				}
			}
		});
		filterImage.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				// With no listener, or a null filter, the long press is left unconsumed and
				// nothing is animated.
				FilterVo vo = itemListener != null ? itemListener.resolveFilter(view, getAdapterPosition()) : null;
				if (vo == null)
				{
					return false;
				}
				// The mark is made visible first so that an exit zoom-out is seen even when the
				// mark was hidden; the animation then sets how it ends.
				likedImage.setVisibility(View.VISIBLE);
				// A selected filter zooms the mark in and any other filter zooms it out, over 300
				// ms with the interpolator passed in.
				AnimationBuilder.with(vo.isSelected() ? enterAnimation : exitAnimation).duration(300L)
						.interpolator(LikeableFilterViewHolder.this.interpolator).start(likedImage);
				return true;
			}
		});
	}

	public void setItemListener(FilterItemListener listener)
	{
		this.itemListener = listener;
	}
}
