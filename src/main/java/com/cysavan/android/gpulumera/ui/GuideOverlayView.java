/*
 * Paints translucent white guides whose shape is chosen by the mode from setGuidelines, with the
 * area shaped by setIs16x9. Each setter invalidates the view so onDraw repaints at once.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Composition guides drawn over the camera preview: 0 none, 1 a line grid of thirds, 2 a circular
 * grid (a centred circle with the cross through it). On a 16:9 picture the guides cover the 16:9
 * area; otherwise they cover the view.
 */
public class GuideOverlayView extends View {

    private int guidelines = 0;
    private boolean is16x9 = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GuideOverlayView(Context context) {
        this(context, null);
    }

    public GuideOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Alpha 0x99 keeps the lines see-through over the preview. The stroke is one density unit
        // wide but never thinner than 1 px.
        paint.setColor(Color.argb(0x99, 0xff, 0xff, 0xff));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setIs16x9(boolean is16x9) {
        this.is16x9 = is16x9;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (guidelines == 0) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        // Caps the height at width * 16 / 9, measured from the top. For example, a 1080 x 2340
        // view draws its guides down to 1920 px only. This applies only once the width is known.
        if (is16x9 && width > 0) {
            height = Math.min(height, width * 16f / 9f);
        }
        // Any mode other than 1 or 2 draws nothing beyond this point.
        if (guidelines == 1) {
            // i = 1 and 2 give the two vertical and two horizontal third lines; for a width of
            // 1080 these fall at x = 360 and 720.
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(width * i / 3f, 0, width * i / 3f, height, paint);
                canvas.drawLine(0, height * i / 3f, width, height * i / 3f, paint);
            }
        } else if (guidelines == 2) {
            float cx = width / 2f;
            float cy = height / 2f;
            // The radius is a third of the shorter side, so the circle spans two thirds of it and
            // stays inside the area.
            canvas.drawCircle(cx, cy, Math.min(width, height) / 3f, paint);
            canvas.drawLine(cx, 0, cx, height, paint);
            canvas.drawLine(0, cy, width, cy, paint);
        }
    }
}
