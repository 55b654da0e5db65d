/*
 * Draws an indeterminate progress spinner: a single round-capped arc stroked with a sweep
 * gradient, whose start and length are driven by two looping animators. The RotationAnimators
 * helper owns both animators and pushes their values through setStartAngle and setSweepAngle;
 * setStartAngle invalidates the drawable, and draw then renders the arc from the stored angles.
 * onBoundsChange must run before anything visible appears, since it sizes the stroke, fills
 * arcBounds and installs the gradient shader. start builds the animators if stop had dropped them,
 * so stop and start can be called repeatedly.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class CircleProgressDrawable extends Drawable implements Animatable {

	/**
	 * The stroke width set in the constructor only lasts until onBoundsChange, which replaces it
	 * with the width derived from the bounds.
	 */
	private Paint paint;

	private float strokeWidth = 7.5f;
	private float startAngle;
	private float sweepAngle;

	/**
	 * Both arrays have eight entries, as SweepGradient needs one position per color, with
	 * positions rising from 0 to 1; all eight colors are the same value here.
	 */
	private int[] colors = new int[] { 0xffd2dd3c, 0xffd2dd3c, 0xffd2dd3c, 0xffd2dd3c, 0xffd2dd3c, 0xffd2dd3c, 0xffd2dd3c, 0xffd2dd3c };
	private float[] positions = new float[] { 0.0f, 0.05f, 0.20f, 0.30f, 0.415f, 0.465f, 0.90f, 1.00f };
	/**
	 * Null after stop; start and the constructor rebuild it through ensureAnimators.
	 */
	private RotationAnimators animators = null;

	private RectF arcBounds = new RectF();

	public CircleProgressDrawable(float strokeWidth) {
		this.strokeWidth = strokeWidth;

		ensureAnimators();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(this.strokeWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setStartAngle(float rotation) {
		// Canvas angle 0 points to 3 o'clock, so subtracting 90 puts rotation 0 at 12 o'clock; for
		// example, rotation 170 is drawn from canvas angle 80.
		startAngle = rotation - 90f;
		invalidateSelf();
	}

	/**
	 * No invalidate here: the new sweep is picked up by the redraw that the start angle update
	 * requests on the same frame.
	 */
	public void setSweepAngle(float angle) {
		sweepAngle = angle;
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
		} catch (Exception e) {}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// Worked example with 200x200 bounds and stroke 7.5: border 25, then 25 - (25 - 7.5) *
		// 0.075 * 7.5 = 15.156, which is above 7.5, so the arc is inset about 15.16 on each side.
		final float borderWidth = Math.min(bounds.width(), bounds.height()) * 0.125f;

		float inSize = borderWidth;
		inSize = inSize - (inSize - strokeWidth) * 0.075f * strokeWidth;

		// Keeps the stroke at least as wide as the constructor value even for small bounds.
		inSize = inSize < strokeWidth ? strokeWidth : inSize;

		paint.setStrokeWidth(inSize);
		arcBounds.left = bounds.left + inSize;
		arcBounds.top = bounds.top + inSize;
		arcBounds.right = bounds.right - inSize;
		arcBounds.bottom = bounds.bottom - inSize;

		// The size is clamped to at least 1 so a degenerate bounds rectangle still gives the
		// gradient a positive center.
		final float ovalWidth = arcBounds.width() < 1.0f ? 1.0f : arcBounds.width();
		final float ovalHeight = arcBounds.height() < 1.0f ? 1.0f : arcBounds.height();
		// The center is half the oval plus the inset, measured from 0; for the 200x200 example
		// this gives 84.84 + 15.16 = 100 on both axes.
		SweepGradient gradient = new SweepGradient(ovalWidth / 2.0f + inSize, ovalHeight / 2.0f + inSize, colors, positions);
		paint.setShader(gradient);
	}

	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setColorFilter(ColorFilter cf) {}

	@Override
	public int getOpacity() {
		// Only the arc is painted and the rest of the bounds stay transparent.
		return PixelFormat.TRANSLUCENT;
	}

	private void ensureAnimators() {
		if (animators == null) {
			animators = new RotationAnimators(CircleProgressDrawable.this);
		}
	}

	@Override
	public void start() {
		ensureAnimators();
		animators.start();
	}

	@Override
	public void stop() {
		if (animators != null)
			animators.release();
		animators = null;
	}

	@Override
	public boolean isRunning() {
		// Reports false after stop, because the animators have been released and set to null.
		return animators != null ? animators.isRunning() : false;
	}

	private class RotationAnimators {
		private CircleProgressDrawable owner;
		private ValueAnimator startAngleAnimator;
		private ValueAnimator sweepAngleAnimator;

		private ValueAnimator.AnimatorUpdateListener startAngleListener = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {
					float value = (Float) animation.getAnimatedValue();
					owner.setStartAngle(value);
				} catch (Exception e) {
					endAnimator(startAngleAnimator);
				}

			}
		};
		private ValueAnimator.AnimatorUpdateListener sweepAngleListener = new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {
					float value = (Float) animation.getAnimatedValue();
					owner.setSweepAngle(value);
				} catch (Exception e) {
					endAnimator(sweepAngleAnimator);
				}
			}
		};

		public RotationAnimators(CircleProgressDrawable owner) {
			this.owner = owner;

			// Each animator has 13 keyframes spread evenly over its 1250 ms. The start angle falls
			// from 360 to 0 while the sweep grows from 20 up to 160 and shrinks back to 20.
			// Halfway through, at keyframe 6 and 625 ms, the start is 170 and the sweep is 90.
			startAngleAnimator = ValueAnimator.ofFloat(360f, 350f, 340f, 320f, 290f, 230f, 170f, 110f, 40f, 30f, 20f, 10f, 0f);
			sweepAngleAnimator = ValueAnimator.ofFloat(20f, 20f, 20f, 20f, 40f, 70f, 90f, 140f, 160f, 60f, 40f, 20f, 20f);

			startAngleAnimator.addUpdateListener(startAngleListener);
			startAngleAnimator.setDuration(1250L);
			startAngleAnimator.setInterpolator(new LinearInterpolator());
			startAngleAnimator.setRepeatCount(ValueAnimator.INFINITE);
			startAngleAnimator.setRepeatMode(ValueAnimator.RESTART);
			startAngleAnimator.setStartDelay(0L);

			sweepAngleAnimator.addUpdateListener(sweepAngleListener);
			sweepAngleAnimator.setDuration(1250L);
			sweepAngleAnimator.setInterpolator(new LinearInterpolator());
			sweepAngleAnimator.setRepeatCount(ValueAnimator.INFINITE);
			sweepAngleAnimator.setRepeatMode(ValueAnimator.RESTART);
			sweepAngleAnimator.setStartDelay(0L);
		}

		/**
		 * Only the start angle animator is checked, as both animators are started together and
		 * share the same timing.
		 */
		public boolean isRunning() {
			return startAngleAnimator != null ? startAngleAnimator.isRunning() : false;
		}

		private void startAnimator(ValueAnimator animator) {
			if (animator != null) {
				animator.start();
			}
		}

		private void endAnimator(ValueAnimator animator) {
			if (animator != null) {
				animator.end();
			}
		}

		public void start() {
			startAnimator(startAngleAnimator);
			startAnimator(sweepAngleAnimator);
		}

		/**
		 * After release the object cannot be restarted, since both animators and the owner are set
		 * to null; the drawable makes a new one instead.
		 */
		public void release() {
			endAnimator(startAngleAnimator);
			endAnimator(sweepAngleAnimator);

			startAngleAnimator = null;
			sweepAngleAnimator = null;
			owner = null;
		}
	}
}
