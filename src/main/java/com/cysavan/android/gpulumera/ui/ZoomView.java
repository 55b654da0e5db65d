/*
 * Draws a camera-style zoom frame: a stroked square around the view centre, lifted by
 * bottomPadding, with the zoom factor as text below it. It draws only when zoomMode is 10; the
 * default of 11 draws nothing. The frame size comes from setMaxRectSize and setMaxZoom, which fix
 * stepSize, and setZoomLevel then sets rectSize from it. So setMaxZoom should come before
 * setMaxRectSize, and both before setZoomLevel. Otherwise stepSize stays 0 and the frame keeps its
 * 100-pixel half-size.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.elvaren.base.util.log.Logger;

public class ZoomView extends View {

    private Paint strokePaint;
    private Paint textPaint;
    private int zoomMode = 11;
    /**
     * Half the side length of the frame square, in pixels.
     */
    private int rectSize = 100;

    private int stepSize;
    private int maxRectSize = 300;
    private int maxZoom = 10;
    private int zoomLevel = 0;
    private float zoomValue = 0.0f;
    private int bottomPadding;

    /**
     * The value -1 means the centre is not yet known; onSizeChanged resets both coordinates to it.
     */
    private int centerX = -1;
    private int centerY = -1;

    public ZoomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(Context context) {
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(Color.parseColor("#fafafa"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3f);

        textPaint = new Paint();
        int textSize = ScreenLayout.getInstance(context).scale(13);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.parseColor("#fafafa"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(FontHolder.defaultTypeface);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The centre is computed on the first draw after each size change.
        if (centerX == -1) {
            centerX = getMeasuredWidth() / 2;
        }
        if (centerY == -1) {
            centerY = getMeasuredHeight() / 2;
        }

        // Mode 10 shows the zoom frame and the zoom factor
        if (zoomMode == 10) {
            canvas.drawRect(centerX - rectSize, centerY - rectSize - bottomPadding, centerX + rectSize, centerY + rectSize - bottomPadding, strokePaint);
            // Level 5 gives 0.5, shown as "X 1.5".
            zoomValue = zoomLevel / 10.0f;
            canvas.drawText("X " + (1.0f + zoomValue), centerX, centerY + rectSize + 30 - bottomPadding, textPaint);

        }

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = -1;
        centerY = -1;
    }

    public int getZoomMode() {
        return zoomMode;
    }

    public void setZoomMode(int zoomMode) {
        this.zoomMode = zoomMode;
    }

    public void setZoomLevel(int level) {
        this.zoomLevel = level;
        Logger.e(" zoomLevel : " + level);
        // With width 1080 and maxZoom 10, stepSize is 39, so level 5 gives a half-size of 39 × 5 +
        // 100 = 295.
        rectSize = stepSize * level + 100;
    }

    public void setMaxRectSize(int width) {
        // Uses the maxZoom in force at call time: width 1080 gives maxRectSize 440 and stepSize
        // (440 - 50) / 10 = 39, using integer division.
        maxRectSize = width / 2 - 100;
        stepSize = (maxRectSize - 50) / maxZoom;
    }

    public void setMaxZoom(int zoom) {
        maxZoom = zoom;
    }

    public void setBottomPadding(int padding) {
        // Only half the given padding is stored; the frame and text are drawn that far above the
        // true centre.
        bottomPadding = padding / 2;
    }

}
