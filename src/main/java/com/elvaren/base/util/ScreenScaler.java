package com.elvaren.base.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Scales sizes from the layouts' design screen (360 dp wide) to this screen's width: dimension
 * resources and plain design units grow or shrink by the same ratio, so a layout keeps its
 * proportions on wider and narrower screens.
 */
public class ScreenScaler {

    /** Width, in dp, of the screen the layouts were designed for. */
    private static final float DESIGN_WIDTH_DP = 360f;

    /**
     * Guards the creation of the shared instance in getInstance.
     */
    protected static final Object lock = new Object();
    /** The shared instance; a subclass may set it to an instance of its own. */
    protected static ScreenScaler instance;
    /** Handed out while no subclass has set {@link #instance}. */
    private static ScreenScaler plainInstance;

    protected Context context;
    /** The display's full size in pixels, system bars included. */
    protected Point displaySize;
    /** True when this screen differs from the design screen, so the layouts get resized. */
    protected boolean scaleText;

    private final float density;
    private final float ratio;

    protected ScreenScaler(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        displaySize = new Point();
        Display display = getDisplay();
        if (display != null) {
            // The full size, system bars included. getBottomOffset compares it with the usable
            // size.
            display.getRealSize(displaySize);
        } else {
            displaySize.set(metrics.widthPixels, metrics.heightPixels);
        }
        // The shorter side is used, so the ratio is the same in portrait and landscape.
        int width = Math.min(displaySize.x, displaySize.y);
        // Example: 1440 px at density 3.5 gives 1440 / (360 × 3.5) = 1.143. 720 px at density 2
        // gives 1.0.
        ratio = width / (DESIGN_WIDTH_DP * density);
        // A screen within 1% of the design width counts as the design screen.
        scaleText = Math.abs(ratio - 1f) > 0.01f;
    }

    public static ScreenScaler getInstance(Context context) {
        synchronized (lock) {
            if (instance != null) return instance;
            // The application context is kept, so the shared instance holds no activity. Contexts
            // passed in later calls are not used.
            if (plainInstance == null) plainInstance = new ScreenScaler(context.getApplicationContext());
            return plainInstance;
        }
    }

    public static void setHeight(int height, View view) {
        // A null view, or one with no layout params yet, is skipped.
        if (view == null || view.getLayoutParams() == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        // Calling setLayoutParams, not just changing the field, makes the view lay out again.
        view.setLayoutParams(params);
    }

    public static void setViewSize(int width, int height, View view) {
        if (view == null || view.getLayoutParams() == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void applyViewWidths(int width, View... views) {
        for (View view : views) {
            if (view == null || view.getLayoutParams() == null) continue;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /** Gives the whole view the colour as its background. */
    public static void applyToView(int color, View view) {
        if (view != null) view.setBackgroundColor(color);
    }

    /**
     * When there is no window service, callers fall back to DisplayMetrics.
     */
    private Display getDisplay() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm != null ? wm.getDefaultDisplay() : null;
    }

    /** The size the app can use: the display less the navigation bar. */
    public Point getScreenSize() {
        Point size = new Point();
        Display display = getDisplay();
        if (display != null) {
            // getSize leaves out the navigation bar, unlike getRealSize.
            display.getSize(size);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }

    /** Height of the soft keys (navigation bar) under the app's area; 0 when there are none. */
    public int getBottomOffset() {
        Point size = getScreenSize();
        // Example: a real height of 1920 and a usable height of 1794 give 126. max keeps the
        // result from going negative.
        return Math.max(0, displaySize.y - size.y);
    }

    /** This screen's width over the design screen's width. */
    public float getScaleRatio() {
        return ratio;
    }

    public boolean shouldAdjustLayout() {
        return scaleText;
    }

    public boolean isLargeScreen() {
        // 600 dp is the sw600dp tablet threshold.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The dimension resource in pixels, scaled to this screen. */
    public float getDimension(int dimenRes) {
        // The resource is already in pixels for this density. Example: 16dp at density 3 is 48 px,
        // × 1.143 = 54.9 px.
        return context.getResources().getDimension(dimenRes) * ratio;
    }

    /** Design units (dp of the design screen) in pixels of this screen. */
    public float scale(float units) {
        // Example: 10 units at density 3 with ratio 1.143 gives 34.3 px.
        return units * density * ratio;
    }

    public int scale(int units) {
        // Rounded to the nearest pixel, so 34.3 becomes 34.
        return Math.round(scale((float) units));
    }

    /** Sets the typeface (when given) and the scaled text size of the dimension on each view. */
    public void applyFont(Typeface typeface, int dimenRes, TextView... views) {
        // Computed once and used for all the views.
        float size = getDimension(dimenRes);
        for (TextView view : views) {
            if (view == null) continue;
            if (typeface != null) view.setTypeface(typeface);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /** As {@link #applyFont}, with the size handed to the view in the given TypedValue unit. */
    public void setTextSizeInUnit(Typeface typeface, int unit, int dimenRes, TextView view) {
        if (view == null) return;
        if (typeface != null) view.setTypeface(typeface);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The number of pixels in one of the unit. Example: SP at density 3 and font scale 1 gives
        // 3, so 54.9 px is set as 18.3 sp.
        float pxPerUnit = TypedValue.applyDimension(unit, 1f, metrics);
        view.setTextSize(unit, getDimension(dimenRes) / pxPerUnit);
    }

    public void setTextSize(TextView view, int dimenRes) {
        if (view != null) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(dimenRes));
    }
}
