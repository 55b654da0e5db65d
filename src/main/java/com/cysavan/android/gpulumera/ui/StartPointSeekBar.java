/*
 * A horizontal seek bar whose value range runs from minValue to maxValue, -100 to 100 by default,
 * with the progress fill drawn from the position of 0 to the thumb, so it can grow either way. The
 * position is stored as normalizedValue in [0,1]. Touches map x to that fraction through xToNorm,
 * drawing maps it back to x through normalizedToX, and the listener gets it in value units through
 * normalizedToValue. The touch handler tracks one active pointer and calls onStartTrackingTouch,
 * onProgressChanged and onStopTrackingTouch as a gesture goes on.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.teacorp.foodcam.R;

public class StartPointSeekBar extends View {

    /**
     * Static, so every instance shares this Paint; onDraw sets its color before each rectangle for
     * that reason.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected static final int defaultTrackColor = Color.parseColor("#dddddd");
    private static final int highlightColor = Color.parseColor("#f7a8a8");
    private static final int defaultColor = Color.parseColor("#dddddd");

    /**
     * Thumb images for the normal and the pressed state.
     */
    private  Bitmap normalBitmap, selectedBitmap;
    /**
     * Thumb sizes come from the normal bitmap, and the pressed bitmap is drawn with the same
     * offsets.
     */
    private final float thumbWidth;
    private final float halfThumbWidth;
    private final float halfThumbHeight;

    /**
     * Track thickness is one unit scaled by ScreenLayout.
     */
    private final float trackHeight;

    /**
     * Half the thumb width on each side keeps the thumb wholly inside the view at both ends of the
     * range.
     */
    private final float horizontalPadding;

    /**
     * Current thumb position, normalized to [0,1].
     */
    private double normalizedValue = 0d;

    /**
     * The minimum value of the selectable range.
     */
    private double minValue;

    /**
     * The maximum value of the selectable range.
     */
    private double maxValue;

    /**
     * X of the active pointer when it went down, used for the touch slop check.
     */
    private float touchX;

    private int trackColor;
    private int progressColor;

    /**
     * The 'active pointer' is the one currently moving our object.
     */
    private int activePointerId = 255;

    /**
     * Distance a touch has to move before a drag starts.
     */
    private int touchSlop;

    /**
     * True from ACTION_DOWN until ACTION_UP; it gates move handling and picks the pressed thumb
     * bitmap in onDraw.
     */
    private boolean touching;

    /**
     * If true, progress changes are reported while moving.
     * Otherwise they are reported on release.
     */
    private boolean notifyOnMove = true;
    /**
     * Listener object. This is where we'll report the changes of the seekBar.
     */
    protected OnSeekBarChangeListener listener;

    /**
     * Height used when the height spec is AT_MOST.
     */
    private int defaultHeight;

    private Drawable thumb;
    /**
     * Whether the thumb is being dragged.
     */
    private boolean thumbPressed;

    private boolean hasThumbText = false;

    private String thumbText;
    private TextPaint textPaint;

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        listener = onSeekBarChangeListener;
    }

    public StartPointSeekBar(Context context, AttributeSet xmlAttrs, int defStyle) {
        super(context, xmlAttrs, defStyle);

        final TypedArray attrs = context.obtainStyledAttributes(xmlAttrs,
                R.styleable.StartPointSeekBar, defStyle, 0);
        Drawable normalThumb = attrs.getDrawable(R.styleable.StartPointSeekBar_spbThumbNormal);
        if (normalThumb == null) {
            normalThumb = getResources().getDrawable(R.drawable.thumb_zoom);
        }

        // The cast needs both thumb drawables, whether from attributes or the fallbacks, to be
        // BitmapDrawables.
        normalBitmap = ((BitmapDrawable) normalThumb).getBitmap();

        Drawable pressedThumb = attrs.getDrawable(R.styleable.StartPointSeekBar_spbThumbPressed);
        if (pressedThumb == null) {
            pressedThumb = getResources().getDrawable(R.drawable.thumb_zoom_sel);
        }

        selectedBitmap = ((BitmapDrawable) pressedThumb).getBitmap();

        minValue = attrs.getFloat(R.styleable.StartPointSeekBar_spbMinValue, -100f);
        maxValue = attrs.getFloat(R.styleable.StartPointSeekBar_spbMaxValue, 100f);

        trackColor = attrs.getColor(R.styleable.StartPointSeekBar_spbTrackColor, defaultTrackColor);
        // The progress color falls back to a fixed ARGB value when the attribute is absent.
        progressColor = attrs.getColor(R.styleable.StartPointSeekBar_spbProgressColor, 0xffd2dd3c);

        attrs.recycle();

        thumbWidth = normalBitmap.getWidth();
        halfThumbWidth = 0.5f * thumbWidth;
        halfThumbHeight = 0.5f * normalBitmap.getHeight();

        trackHeight = ScreenLayout.getInstance(this.getContext()).scale(1);

        horizontalPadding = halfThumbWidth;

        setFocusable(true);
        setFocusableInTouchMode(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        textPaint = new TextPaint();
        textPaint.setTextSize(ScreenLayout.getInstance(getContext()).scale(12));
        textPaint.setTypeface(FontHolder.defaultTypeface);
        textPaint.setColor(Color.parseColor("#b6b6b6"));


        defaultHeight = (int)ScreenLayout.getInstance(getContext()).getDimension(R.dimen.start_point_seekbar_wrap_height);

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //We override the onMeasure function in order to measure the SeekBar.
        int width = 200;
        int height;

        //Get measured width and height.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Height is taken from the spec size, but an AT_MOST spec (wrap_content) is replaced by
        // defaultHeight from the dimension resource.
        height = MeasureSpec.getSize(heightMeasureSpec);

        if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED){
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                height = defaultHeight;
                break;
        }


        //MUST call this method after measuring:
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return false;

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_POINTER_DOWN: {
                // The newest pointer becomes the active one, and its x becomes the new slop
                // origin.
                final int index = ev.getPointerCount() - 1;
                touchX = ev.getX(index);
                activePointerId = ev.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                touchX = ev.getX(pointerIndex);
                touching = true;
                setPressed(true);

                invalidate();
                // The drag starts at once on down and the thumb jumps to the touch x, so a plain
                // tap also moves the value. Stopping parent interception keeps a scrolling parent
                // from taking the gesture.
                beginDrag();
                setValueFromTouch(ev);
                disallowParentIntercept();
                if (listener != null) {
                    listener.onProgressChanged(this, normalizedToValue(normalizedValue));
                    listener.onStartTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    if (thumbPressed) {
                        setValueFromTouch(ev);
                    } else {
                        // This slop check applies only while touching without thumbPressed. The
                        // drag starts once x has moved more than touchSlop pixels from touchX.
                        final float x = ev.getX(ev.findPointerIndex(activePointerId));

                        if (Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            beginDrag();
                            setValueFromTouch(ev);
                            disallowParentIntercept();
                        }
                    }
                    // When notifyOnMove is true, every move while touching reports the current
                    // value, even if it has not changed.
                    if (notifyOnMove && listener != null) {
                        listener.onProgressChanged(this, normalizedToValue(normalizedValue));
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // Both branches set the value from the release x, so the final value always
                // matches where the finger lifted.
                if (thumbPressed) {
                    setValueFromTouch(ev);
                    endDrag();
                    setPressed(false);
                } else {
                    beginDrag();
                    setValueFromTouch(ev);
                    endDrag();
                }
                touching = false;
                invalidate();

                if (listener != null) {
                    listener.onProgressChanged(this, normalizedToValue(normalizedValue));
                    listener.onStopTrackingTouch(this);
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel leaves the value where it was and reports only the stop of tracking.
                if (thumbPressed) {
                    endDrag();
                    setPressed(false);
                }

                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }

                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(ev);
                invalidate();
                break;
        }

        return true;
    }

    private void handlePointerUp(MotionEvent ev) {
        // The index of the pointer going up is packed into the action bits and pulled out with the
        // index mask and shift.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            touchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void setValueFromTouch(MotionEvent ev) {
        double norm = xToNorm(ev.getX(ev.findPointerIndex(activePointerId)));
        setNormalizedValue(norm);
    }

    /**
     * Maps x to a fraction of the usable width, clamped to [0,1]. For example, with width 300 and
     * padding 20, x = 160 gives (160 - 20) / 260 ≈ 0.538. If the view is no wider than twice the
     * padding, it returns 0.
     */
    private double xToNorm(float x) {
        double result = 0d;
        int size = getWidth();
        if (size > horizontalPadding * 2)
            result = Math.min(1d, Math.max(0d, (x - horizontalPadding) / (size - 2 * horizontalPadding)));
        return result;
    }

    /**
     * Linear map back into value units: with -100..100, a fraction of 0.538 gives -100 + 0.538 ×
     * 200 ≈ 7.7.
     */
    private double normalizedToValue(double norm) {
        return minValue + norm * (maxValue - minValue);
    }

    /**
     * Returns 0 when min and max are equal, which avoids dividing by zero.
     */
    protected double valueToNormalized(double value) {
        if (0.0 == maxValue - minValue) {
            return 0.0;
        }
        return (value - minValue) / (maxValue - minValue);
    }

    protected void setNormalizedValue(double norm) {
        // Only the lower bound is clamped here; values coming from xToNorm are already at most 1.
        normalizedValue = Math.max(0d, norm);
        invalidate();
    }

    /**
     * Sets the value without calling the listener.
     */
    public void setValue(double value) {
        setValueAndNotify(value, false);

    }

    /**
     * The value must lie within minValue and maxValue. The listener is called only when notify is
     * true.
     */
    public void setValueAndNotify(double value, boolean notify) {
        // The range check runs after the conversion, so a value outside min..max throws before any
        // state changes.
        double normalized = valueToNormalized(value);
        if (value > maxValue || value < minValue) {
            throw new IllegalArgumentException("Value should be in the middle of max and min value");
        }
        normalizedValue = normalized;
        invalidate();
        if (notify && listener != null) {
            listener.onProgressChanged(this, normalizedToValue(normalizedValue));
        }
    }

    void beginDrag() {
        thumbPressed = true;
    }

    void endDrag() {
        thumbPressed = false;
    }

    /**
     * Converter from normalized value to the x coordinate of thumb center.
     *
     * @param value the value to be converted (domain [0,1])
     * @return x coordinate corresponding to value
     */
    protected float normalizedToX(double value) {
        // Inverse of xToNorm: with width 300 and padding 20, 0.5 gives 20 + 0.5 × 260 = 150.
        return (float) (horizontalPadding + value * (getWidth() - 2 * horizontalPadding));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw seek bar background
        RectF rect = new RectF(horizontalPadding, (getHeight() - trackHeight) * 0.5f, getWidth() - horizontalPadding, (getHeight() + trackHeight) * 0.5f);

        paint.setColor(trackColor);
        canvas.drawRect(rect, paint);

        // Draw seek bar progress
        if (normalizedToX(valueToNormalized(0f)) < normalizedToX(normalizedValue)) {
            rect.left = normalizedToX(valueToNormalized(0f));
            rect.right = normalizedToX(normalizedValue);
        } else {
            rect.right = normalizedToX(valueToNormalized(0f));
            rect.left = normalizedToX(normalizedValue);
        }

        paint.setColor(progressColor);
        canvas.drawRect(rect, paint);

        // Draw thumb
        drawThumb(normalizedToX(normalizedValue), touching, canvas);
    }


    protected void drawThumb(float x, boolean pressed, Canvas canvas) {
        // The bitmap is centred on x and vertically. The pressed image is used while touching
        // rather than while thumbPressed.
        canvas.drawBitmap(pressed ? selectedBitmap : normalBitmap, x - halfThumbWidth, 0.5f * getHeight() - halfThumbHeight, paint);

        if (hasThumbText) {
            // Text is drawn from a quarter thumb width left of centre, with its baseline at the
            // top edge of the thumb, so it sits just above the thumb.
            canvas.drawText(thumbText, x - halfThumbWidth / 2, 0.5f * getHeight() - halfThumbHeight, textPaint);

        }
    }


    public void setThumb(Drawable drawable) {
        thumb = drawable;
    }


    public Drawable getThumb() {
        return thumb;
    }


    /**
     * Truncates toward zero: 7.7 gives 7 and -7.7 gives -7.
     */
    public int getProgress() {
        return (int) normalizedToValue(normalizedValue);
    }


    protected double getNormalizedThumbValue() {
        return normalizedValue;
    }

    /**
     * Sum of the absolute bounds: -100..100 gives 200, which equals the span only when min ≤ 0 ≤
     * max.
     */
    public int getMax() {
        return (int) (Math.abs(maxValue) + Math.abs(minValue));
    }

    /**
     * Once set, the thumb text is drawn on every later draw.
     */
    public void setThumbString(String text) {
        hasThumbText = true;
        thumbText = text;

    }

    public static interface OnSeekBarChangeListener {
        public void onProgressChanged(StartPointSeekBar seekBar, double progress);

        public void onStartTrackingTouch(StartPointSeekBar seekBar);

        public void onStopTrackingTouch(StartPointSeekBar seekBar);
    }
}
