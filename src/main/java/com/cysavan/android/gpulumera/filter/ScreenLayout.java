/*
 * Extends the shared ScreenScaler singleton with the camera screen's layout sizes and toast
 * styling. updateLayoutSizes derives the bottom panel heights and eraser size in BaseConfig from
 * the display's aspect ratio and a 4:3 preview, leaving any value already set, and flags tall or
 * small screens in AppState. applyToastStyle sizes a toast's text view from dimension resources.
 */
package com.cysavan.android.gpulumera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.widget.TextView;

import com.elvaren.base.config.BaseConfig;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

public class ScreenLayout extends ScreenScaler {

	/**
	 * Scaled default bottom menu font size, read once at construction.
	 */
	private float bottomFontSize = 0f;

	protected ScreenLayout(Context c) {
		super(c);
		bottomFontSize = super.getDimension(R.dimen.bottom_menu_default_font_size);
	}

	public static ScreenLayout getInstance(Context c) {
		// The lock stops two callers from building separate instances, and the application context
		// keeps the singleton from holding an activity.
		synchronized (lock) {
			if (instance == null) instance = new ScreenLayout(c.getApplicationContext());
			return (ScreenLayout)instance;
		}
	}

	public void updateLayoutSizes(int defaultBottomSize, int bottomAlbumPadding, int captureDrawableRes, int eraserSize) {
		// Nothing is recomputed once a bottom height is known.
		if(AppState.bottomHeight > 0) {
			return;
		}

		boolean isFirst = BaseConfig.screenSize == null;
		if(isFirst) {
			BaseConfig.screenSize = getScreenSize();
		}

		int navHeight = 0;

		// The navigation bar height is measured only on API 19 and above; below that it stays 0.
		if(Build.VERSION.SDK_INT >= 19) {
			navHeight = instance.getBottomOffset();
		}

		AppState.navBarHeight = navHeight;

		// The aspect ratio is the display's y over its x; for a 1080 by 2160 display that gives
		// 2.0.
		float displayWidth = displaySize.x;
		float displayHeight = displaySize.y;

		float aspectRatio = displayHeight / displayWidth;

		AppState.needBottomResize = false;
		if(aspectRatio >= 1.8f) {
			AppState.needBottomResize = true;
			Logger.e("robin is need resize bottomTop height");
		} else if(aspectRatio <= 1.4f) {
			AppState.isSmallScreen = true;
		}

		// Space a 16:9 screen leaves below a 4:3 preview; width 1080 gives 1920 - 1440 = 480.
		int tempBottomHeightFor169 = ((int)(displayWidth * 1.77777777777778)) - ((int)(displayWidth * 1.33333333333333));

		if(BaseConfig.bottomTopHeight == 0) {
			float defaultHeight = getDimension(defaultBottomSize);
			// On tall screens the default height grows by the share of leftover space; x = 1080, y
			// = 2160 gives a preview height of 1440, 720 left over, a ratio of 0.5, so a 100 px
			// default becomes 150.
			if(AppState.needBottomResize) {
				double changeHF = 1.33333333333333;
				float previewHeightFor43 = (float) (displaySize.x * changeHF);
				float leftover = displaySize.y - previewHeightFor43;

				float ratio = leftover / previewHeightFor43;

				int bottomHeight = (int)((1f + ratio) * defaultHeight);

				BaseConfig.bottomTopHeight = bottomHeight >= defaultHeight ? bottomHeight : Math.round(defaultHeight);

				Logger.e("robin : " + previewHeightFor43 + " / " + leftover + " / " + ratio);
			} else {
				BaseConfig.bottomTopHeight = Math.round(defaultHeight);
			}
		}


		if(BaseConfig.bottomHeight == 0) {
			int previewHeightFor43 = (int)(displaySize.x * 1.33333333333333);
			float bottomAlbumWidthHeight = getDimension(bottomAlbumPadding) * 2f;

			Drawable realCaptureDimensBar = ResourcesCompat.getDrawable(context.getResources(), captureDrawableRes, null);
			int defaultBottomAlbumHeight = Math.round(realCaptureDimensBar.getIntrinsicHeight() + bottomAlbumWidthHeight);

			int previewHeight = displaySize.y;
			int canBottomHeightFor43 = previewHeight - previewHeightFor43;

			// Small screens stack the top bar height on the capture bar drawable plus twice the
			// album padding; other screens take what lies below a 4:3 preview, capped at the 16:9
			// gap, so a 1080 by 2160 display leaves 720 and is capped to 480.
			BaseConfig.bottomHeight = AppState.isSmallScreen ? (BaseConfig.bottomTopHeight + defaultBottomAlbumHeight) : Math.min(canBottomHeightFor43, tempBottomHeightFor169);
		}


		if(BaseConfig.eraserSize == 0) {
			BaseConfig.eraserSize = Math.round(getDimension(eraserSize));
		}
	}

	public void applyToastStyle(TextView view) {
		if(view != null) {
			int padding = (int) super.getDimension(R.dimen.toast_padding);
			int verticalPadding = (int) super.getDimension(R.dimen.di_30);
			view.setPadding(padding, verticalPadding, padding, verticalPadding);
			view.setTypeface(FontHolder.typeface);
			// The text size is replaced only when scaleText is set.
			if(scaleText) {
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, super.getDimension(R.dimen.toast_text_size));
			}

			float scale = 1f;
			// getLineSpacingMultiplier exists from API 16, so the current multiplier is kept there
			// and 1 is used below it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				scale = view.getLineSpacingMultiplier();
			}
			view.setLineSpacing(super.getDimension(R.dimen.toast_line_spacing_extra), scale);
		}
	}
}
