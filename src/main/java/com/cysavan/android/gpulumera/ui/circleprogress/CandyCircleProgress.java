/*
 * Hosts a CircleProgressDrawable that it sizes to its padded area and draws itself. It starts the
 * spin only while the view is attached and shown, and stops it when hidden or detached.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The spinning ring of a gallery cell still loading: a view showing a {@link CircleProgressDrawable}
 * that spins while the view is shown.
 */
public class CandyCircleProgress extends View {

	private CircleProgressDrawable drawable;

	public CandyCircleProgress(Context context) {
		this(context, null);
	}

	public CandyCircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawable = new CircleProgressDrawable(3f * getResources().getDisplayMetrics().density);
		// With this view as the callback, the drawable's invalidations redraw this view.
		// verifyDrawable must accept the drawable or those invalidations are dropped.
		drawable.setCallback(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The drawable fills the area inside the padding.
		drawable.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
	}

	@Override
	protected boolean verifyDrawable(android.graphics.drawable.Drawable who) {
		return who == drawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		drawable.draw(canvas);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateSpin();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateSpin();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the spin so it does not keep running after the view leaves the window.
		drawable.stop();
		super.onDetachedFromWindow();
	}

	private void updateSpin() {
		// isShown is true only when this view and all its ancestors are visible and attached. The
		// running check keeps a spin already in progress from restarting.
		if (isShown()) {
			if (!drawable.isRunning()) drawable.start();
		} else {
			drawable.stop();
		}
	}
}
