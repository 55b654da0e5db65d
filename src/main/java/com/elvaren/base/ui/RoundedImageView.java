/*
 * Crops the image to an oval. Each draw rebuilds an oval path from the current width and height,
 * clips the canvas to it while ImageView draws, then restores the canvas. Only what onDraw paints
 * is cropped; the background, which is drawn before onDraw, is not.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cropped to the oval of its bounds (a circle when square).
 */
public class RoundedImageView extends ImageView {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // addOval appends to the path, so without reset the ovals from earlier sizes would pile
        // up.
        clipPath.reset();
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.addOval(bounds, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        // Restoring keeps any later drawing, such as a foreground, unclipped.
        canvas.restoreToCount(save);
    }
}
