/*
 * Holds one locked filter row's selection view, thumbnail and name, and forwards thumbnail taps to
 * a FilterItemListener set after construction; until one is set, taps do nothing.
 */
package com.elvaren.android.filter.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teacorp.foodcam.R;

/**
 * Row of one locked filter: shown dimmed with a lock mark; a tap is reported like any other row.
 */
public class LockedFilterViewHolder extends RecyclerView.ViewHolder
{
	public View selectedView;
	public ImageView filterImage;
	public TextView filterName;

	private FilterItemListener itemListener;

	public LockedFilterViewHolder(View itemView, float thumbAnimDuration)
	{
		super(itemView);

		selectedView = itemView.findViewById(R.id.v_sel);
		filterImage = (ImageView) itemView.findViewById(R.id.img_filter);
		filterName = (TextView) itemView.findViewById(R.id.tv_filter);

		filterImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (itemListener != null)
				{
					// The position is read when the tap happens, so it follows the row if the
					// adapter has moved it.
					itemListener.onItemClick(view, getAdapterPosition());
				}
			}
		});
	}

	public void setItemListener(FilterItemListener listener)
	{
		this.itemListener = listener;
	}
}
