package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cysavan.android.gpulumera.ui.StartPointSeekBar;
import com.elvaren.base.util.ScreenScaler;

/**
 * A StartPointSeekBar drawn with its own track and range colours and its thumb drawable, with the
 * current value written on a peek drawable above the thumb (the zero text in place of 0). A
 * magnetic bar snaps to whole values.
 */
public class NumberSeekbar extends StartPointSeekBar {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineHeight;

    private int trackColor = 0x77ffffff;
    private int rangeColor = Color.WHITE;
    private Drawable peekDrawable;
    private String zeroText;
    private boolean magnetic = false;

    public NumberSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Never thinner than one pixel, so the track still shows on low-density screens.
        lineHeight = Math.max(1f, ScreenScaler.getInstance(context).scale(2f));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** While the panel holding the bar is disabled (faded out), a touch goes past the bar. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Assumes the parent is a View. Returning false on the down event also drops the rest of
        // the gesture.
        return ((View) getParent()).isEnabled() && super.onTouchEvent(ev);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    /** Text size of the value, in pixels. */
    public void setFontSize(float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    public void setPeekDrawable(Drawable drawable) {
        peekDrawable = drawable;
        invalidate();
    }

    public Drawable getPeekDrawable() {
        return peekDrawable;
    }

    /** The text shown instead of the value 0. */
    public void setZero(String text) {
        zeroText = text;
        invalidate();
    }

    public void setMagnetic(boolean magnetic) {
        this.magnetic = magnetic;
    }

    /** Colour of the range between 0 and the value. */
    public void setRangeColor(int color) {
        rangeColor = color;
        invalidate();
    }

    /** Colour of the track (the view itself has no background colour). */
    @Override
    public void setBackgroundColor(int color) {
        // Overridden so the colour goes to the drawn track and the view gets no background.
        trackColor = color;
        invalidate();
    }

    /** Sets the value; with notify the listener hears of it. */
    public void setValue(double value, boolean notify) {
        setValueAndNotify(value, notify);
    }

    @Override
    protected void setNormalizedValue(double norm) {
        if (magnetic) {
            double zero = valueToNormalized(0);
            double step = valueToNormalized(1) - zero;
            if (step != 0) {
                // Rounds to the nearest whole value, e.g. with 0 at 0.5 and 1 at 0.51, a norm of
                // 0.537 becomes 0.54. A step of 0 leaves the value unsnapped.
                norm = zero + Math.round((norm - zero) / step) * step;
            }
        }
        super.setNormalizedValue(norm);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() * 0.5f;
        float startX = normalizedToX(0);
        float endX = normalizedToX(1);
        float zeroX = normalizedToX(valueToNormalized(0));
        float thumbX = normalizedToX(getNormalizedThumbValue());

        linePaint.setColor(trackColor);
        canvas.drawRect(startX, centerY - lineHeight / 2, endX, centerY + lineHeight / 2, linePaint);
        linePaint.setColor(rangeColor);
        // Min and max let the range run left of zero for negative values.
        canvas.drawRect(Math.min(zeroX, thumbX), centerY - lineHeight / 2, Math.max(zeroX, thumbX),
                centerY + lineHeight / 2, linePaint);

        Drawable thumb = getThumb();
        float thumbTop = centerY;
        if (thumb != null) {
            int w = thumb.getIntrinsicWidth();
            int h = thumb.getIntrinsicHeight();
            // The thumb is centred on the value at its own intrinsic size, whatever bounds it had
            // before.
            thumb.setBounds((int) (thumbX - w / 2f), (int) (centerY - h / 2f), (int) (thumbX + w / 2f), (int) (centerY + h / 2f));
            thumb.draw(canvas);
            // Without a thumb, the peek and the text sit on the track's centre line.
            thumbTop = centerY - h / 2f;
        }

        String text = getProgress() == 0 && zeroText != null ? zeroText : String.valueOf(getProgress());
        float textBottom = thumbTop;
        if (peekDrawable != null) {
            int w = peekDrawable.getIntrinsicWidth();
            int h = peekDrawable.getIntrinsicHeight();
            peekDrawable.setBounds((int) (thumbX - w / 2f), (int) (thumbTop - h), (int) (thumbX + w / 2f), (int) thumbTop);
            peekDrawable.draw(canvas);
            // Ascent is negative, so this baseline puts the text's middle on the peek drawable's
            // middle.
            textBottom = thumbTop - h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        }
        canvas.drawText(text, thumbX, textBottom, textPaint);
    }
}
