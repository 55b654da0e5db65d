/*
 * Image view that clips its drawing to a rounded rectangle the size of the view, with the corner
 * radius read from a dimension resource.
 */
package com.elvaren.android.filter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.teacorp.foodcam.R;

@SuppressLint("AppCompatCustomView")
public class RoundCornerImageView extends ImageView
{
	private float radius = 12f;

	public RoundCornerImageView(Context context)
	{
		super(context);

		loadRadius();
	}

	public RoundCornerImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		loadRadius();
	}

	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		loadRadius();
	}

	private void loadRadius()
	{
		// Clipping to a path needs software rendering on older devices
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		try
		{
			// getDimension returns pixels; any failure, such as a missing resource, keeps the 12
			// fallback.
			radius = getResources().getDimension(R.dimen.filter_down_dialog_radius);
		}
		catch (Exception e)
		{
			radius = 12f;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Built on each draw from the current width and height, so resizing needs no extra step.
		Path clipPath = new Path();
		RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
		clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// Clipping before super.onDraw rounds the image content; View.draw paints the background
		// before onDraw, so the background is not clipped.
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}
}
