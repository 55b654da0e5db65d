/*
 * Shows a camera focus indicator: a bitmap chosen by focus state and centered on a touch point,
 * which shrinks from 1.3x to full size and then fades out. showFocusAt sets the state and
 * position, while setFocusState changes only the state. Both reload the bitmap through
 * updateBitmap and restart the animation. onDraw draws while the state is not idle. For a failed
 * or succeeded result, it also queues a message that returns the view to idle 300 ms later.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.elvaren.base.color.ColorManager;
import com.elvaren.base.util.MessageHandler;
import com.teacorp.foodcam.R;

public class FocusCirclularView extends View {

    private Paint paint;
    private Context context;
    private Bitmap focusBitmap;
    private ValueAnimator animator;
    private Matrix matrix;
    private int translateX;
    private int translateY;
    private int focusState;
    /**
     * Half the value given to setBottomPadding; the indicator is drawn this many pixels above the
     * touch point.
     */
    private int bottomPadding;
    private ColorManager colorManager;

    private boolean dirty = false;

    public FocusCirclularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        matrix = new Matrix();
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        // 300: idle, nothing is drawn
        focusState = 300;
        focusBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_rect_focus_ing);
    }

    public void showFocusAt(int state, int x, int y) {

        focusState = state;

        updateBitmap();

        // Top-left corner that puts the bitmap's center on (x, y): a 100 px bitmap at x 500 starts
        // at 450. This uses the bitmap for the new state, so updateBitmap has to run first.
        translateX = x - focusBitmap.getWidth() / 2;
        translateY = y - focusBitmap.getHeight() / 2;

        startAnimation();
    }

    public void setFocusState(int state) {
        focusState = state;
        updateBitmap();

        startAnimation();
    }

    public void setColorManager(ColorManager colorManager) {
        this.colorManager = colorManager;
    }

    public void updateBitmap() {
        if (focusBitmap != null) {
            // The previous bitmap is recycled before the next one is decoded, and states with no
            // case below leave focusBitmap null.
            focusBitmap.recycle();
            focusBitmap = null;
        }

        // 301: focusing, 302: failed, 303: succeeded
        switch (focusState) {
            case 301:
                paint.setColorFilter(null);
                focusBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.camera_focus);
                break;
            case 302:
                paint.setColorFilter(null);
                focusBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_rect_focus_failed);
                break;
            case 303:
                if (colorManager != null) {
                    // Multiplying by 0 and adding the managed color turns every pixel's RGB into
                    // that color and keeps its alpha, which tints the success image. Without a
                    // ColorManager, the paint keeps whatever filter it already had.
                    paint.setColorFilter(new LightingColorFilter(0x00000000, colorManager.getColor()));
                }
                focusBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.preview_rect_focus_successed);

                break;
            default:
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (focusState != 300) {
            canvas.drawBitmap(focusBitmap, matrix, paint);

            // a finished focus result is hidden again after a short delay
            if (focusState == 302 || focusState == 303) {
                // Replaces any pending reset, so each redraw of a result starts the 300 ms delay
                // again.
                if (focusHandler.hasMessages(300))
                    focusHandler.removeMessages(300);

                focusHandler.sendEmptyMessageDelayed(300, 300);
            }
        }
    }

    private MessageHandler focusHandler = new MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 300:
                    focusState = 300;
                    invalidate();
                    break;
            }
        }
    };

    private void startAnimation() {

        // Cancels a running animation so that only one animation sets the matrix and alpha at a
        // time.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        if (matrix != null) {
            // Restores full opacity, since the previous run ends by fading the view to 0.
            setAlpha(1.0f);
            final Matrix startMatrix = new Matrix(matrix);
            // Over 400 ms the value runs 1.3 → 1.0 → 0.0. From 1.3 down to 1.0 it scales the
            // bitmap, and below 1.0 it sets the view's alpha.
            animator = ValueAnimator.ofFloat(1.3f, 1.0f, 0.0f);
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    float value = (float) animation.getAnimatedValue();
                    if (value >= 1.0f) {
                        matrix = new Matrix(startMatrix);
                        // setTranslate replaces the matrix's contents, then preScale grows it
                        // about the bitmap's center. A value of 1.3 on a 100 px bitmap draws 130
                        // px around the same center.
                        matrix.setTranslate(translateX, translateY - bottomPadding);
                        if (focusBitmap != null && !focusBitmap.isRecycled()) {
                            matrix.preScale(value, value, focusBitmap.getWidth() / 2, focusBitmap.getHeight() / 2);
                        }

                        invalidate();
                    } else {
                        setAlpha(value);
                    }
                }
            });

            animator.start();
        }
    }

    public void setBottomPadding(int padding) {
        // Halves the given padding: 120 raises the indicator by 60 px.
        bottomPadding = padding / 2;
    }
}
