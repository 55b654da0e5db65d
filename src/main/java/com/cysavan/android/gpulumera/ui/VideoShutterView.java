/*
 * A custom image view that draws a layered video shutter button, made of a ring line, a hole, a
 * dot and pause and resume icons, centered in its padded area, and animates between four modes.
 * changeMode picks an AnimatorSet from the current and requested mode. Its listeners rewrite
 * drawable bounds and alpha and call invalidate, and onDraw reads those draw sizes to center each
 * layer. The shared animating flag is raised when a non-silent set starts and cleared on end or
 * cancel; while it is raised, changeMode returns early and touch downs are ignored. Touch handling
 * asks the listener, debounces downs by 300 ms and turns an accepted down's up into a click
 * through callOnClick.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

/**
 * Extends AppCompatImageView, so any image set on the view is drawn by super.onDraw underneath the
 * shutter layers.
 */
public class VideoShutterView extends AppCompatImageView {
	/**
	 * Asked on every down in onTouchEvent; while it is null, every down may pass to the animating
	 * and debounce checks.
	 */
	private OnVideoShutterListener listener;
	/**
	 * Starts as NORMAL, and changeMode reassigns it unless a transition is already running.
	 */
	private ShutterMode mode = ShutterMode.NORMAL;

	/**
	 * Only eight ordered pairs animate: PAUSE to SHOW, SHOW to PAUSE, PAUSE to RESUME, RESUME to
	 * PAUSE, RESUME to SHOW, NORMAL to SHOW, SHOW to NORMAL and PAUSE to NORMAL; any other request
	 * just changes the stored mode.
	 */
	public enum ShutterMode {
		NORMAL, PAUSE, RESUME, SHOW
	}

	/**
	 * Every drawable's bounds start at its intrinsic size with origin 0,0, and onDraw does all
	 * positioning by translating the canvas, so bounds only ever carry size. The draw sizes start
	 * equal to the intrinsic ones, so a view drawn before any transition shows each layer at full
	 * size.
	 */
	public VideoShutterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		shutterLine = context.getResources().getDrawable(
				R.drawable.video_btn_shutter_line);
		shutterLineWidth = shutterLine.getIntrinsicWidth();
		shutterLineHeight = shutterLine.getIntrinsicHeight();
		shutterLineDrawWidth = shutterLineWidth;
		shutterLineDrawHeight = shutterLineHeight;
		shutterLine.setBounds(0, 0, shutterLineWidth, shutterLineHeight);
		maxLineSize = Math
				.max(shutterLineDrawHeight, shutterLineDrawWidth);

		shutterHole = context.getResources().getDrawable(
				R.drawable.video_btn_shutter_hole);
		shutterHoleWidth = shutterHole.getIntrinsicWidth();
		shutterHoleHeight = shutterHole.getIntrinsicHeight();
		shutterHoleDrawWidth = shutterHoleWidth;
		shutterHoleDrawHeight = shutterHoleHeight;
		shutterHole.setBounds(0, 0, shutterHoleWidth, shutterHoleHeight);

		shutterDot = context.getResources().getDrawable(
				R.drawable.video_btn_shutter_dot);
		shutterDotWidth = shutterDot.getIntrinsicWidth();
		shutterDotHeight = shutterDot.getIntrinsicHeight();
		shutterDotDrawWidth = shutterDotWidth;
		shutterDotDrawHeight = shutterDotHeight;
		shutterDot.setBounds(0, 0, shutterDotWidth, shutterDotHeight);

		ringHole = context.getResources().getDrawable(
				R.drawable.btn_video_shutter_hole);
		ringHoleWidth = ringHole.getIntrinsicWidth();
		ringHoleHeight = ringHole.getIntrinsicHeight();
		ringHoleDrawWidth = ringHoleWidth;
		ringHoleDrawHeight = ringHoleHeight;
		ringHole.setBounds(0, 0, ringHoleWidth, ringHoleHeight);

		bigRingHole = context.getResources().getDrawable(
				R.drawable.btn_video_shutter_hole_big);
		bigRingHoleWidth = bigRingHole.getIntrinsicWidth();
		bigRingHoleHeight = bigRingHole.getIntrinsicHeight();

		pauseIcon = context.getResources().getDrawable(
				R.drawable.video_btn_shutter_pause);
		pauseIcon.setBounds(0, 0, pauseIcon.getIntrinsicWidth(),
			pauseIcon.getIntrinsicHeight());
		// Both icons start fully transparent; only transitions into PAUSE or RESUME raise their
		// alpha.
		pauseIcon.setAlpha(0);

		resumeIcon = context.getResources().getDrawable(
				R.drawable.video_btn_shutter_resume);
		resumeIcon.setBounds(0, 0, resumeIcon.getIntrinsicWidth(),
				resumeIcon.getIntrinsicHeight());
		resumeIcon.setAlpha(0);
	}

	public void setTouchAnimation(boolean touchAnim) {
	}

	private boolean animating;

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * Always passes silent as false, so a matching transition raises the animating flag while it
	 * runs.
	 */
	public void setMode(ShutterMode newMode) {
		changeMode(newMode, false);
	}

	/**
	 * Zero means no down has been accepted yet; the value is refreshed only on accepted downs.
	 */
	private long lastTouchTime = 0;
	/** The last down passed the listener, transition and debounce checks, so its up clicks. */
	private boolean pressAccepted;

	/** When silent is true, the transition does not mark the view as animating. */
	public void changeMode(final ShutterMode newMode, final boolean silent) {
		Logger.e("drawablek semod " + mode + " " + newMode);
		// Returning here also skips the mode assignment at the end, so a request made during a
		// running transition is dropped rather than queued.
		if (animating)
			return;
		if (mode == ShutterMode.PAUSE && newMode == ShutterMode.SHOW) {
			final ShutterMode previousMode = mode;
			// The 1 to 1 animator keeps the hole at full size and redraws it for 300 ms; the
			// visible change happens at once in onAnimationStart, which hides the pause icon and
			// shows the dot at full alpha.
			ValueAnimator va1 = ValueAnimator.ofFloat(1f, 1f);
			va1.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterHole != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterHoleDrawWidth = (int) (shutterHoleWidth * scale);
						shutterHoleDrawHeight = (int) (shutterHoleHeight * scale);
						shutterHole.setBounds(0, 0, shutterHoleDrawWidth,
								shutterHoleDrawHeight);
						invalidate();
					}
				}
			});

			AnimatorSet set = new AnimatorSet();
			set.setDuration(300);
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animator) {
					super.onAnimationStart(animator);
					if (!silent) {
						animating = true;
					}
					if (pauseIcon != null && previousMode == ShutterMode.PAUSE) {
						pauseIcon.setAlpha(0);
					}
					if (shutterDot != null) {
						shutterDot.setAlpha(255);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}
			});
			set.play(va1);
			set.start();
		} else if (mode == ShutterMode.SHOW && newMode == ShutterMode.PAUSE) {
			// Zeroing the icon first makes the fade start from hidden, whatever alpha an earlier
			// transition left on it.
			if (pauseIcon != null) {
				pauseIcon.setAlpha(0);
			}
			ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
			va.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float percent = (Float) animation.getAnimatedValue();
					if (pauseIcon != null) {
						// Maps progress to alpha, so at progress 0.5 the icon is drawn at 127.
						int alpha = (int) (percent * 255);
						pauseIcon.setAlpha(alpha);
					}
					invalidate();
				}
			});
			// Holds the hole at scale 1 for the length of the fade, so it ends at its full
			// intrinsic size.
			ValueAnimator va1 = ValueAnimator.ofFloat(1f, 1f);
			va1.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterHole != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterHoleDrawWidth = (int) (shutterHoleWidth * scale);
						shutterHoleDrawHeight = (int) (shutterHoleHeight * scale);
						shutterHole.setBounds(0, 0, shutterHoleDrawWidth,
								shutterHoleDrawHeight);
						invalidate();
					}
				}
			});

			AnimatorSet set = new AnimatorSet();
			set.setDuration(300);
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animator) {
					super.onAnimationStart(animator);
					if (!silent) {
						animating = true;
					}
					if (shutterDot != null) {
						// The dot disappears at the start rather than fading, while the pause icon
						// fades in over it.
						shutterDot.setAlpha(0);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}
			});
			// with() runs the fade and the hole animator together, each for the set's 300 ms.
			set.play(va).with(va1);
			set.start();
		} else if (mode == ShutterMode.PAUSE && newMode == ShutterMode.RESUME) {
			// Crossfades pause out and resume in from one progress value; at 0.25 the pause icon
			// gets 255 minus 63.75, cut to 191, and the resume icon gets 63.
			ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
			va.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float percent = (Float) animation.getAnimatedValue();
					if (pauseIcon != null) {
						int alpha = (int) (255 - (255 * percent));
						pauseIcon.setAlpha(alpha);
					}
					if (resumeIcon != null) {
						int alpha = (int) (percent * 255);
						resumeIcon.setAlpha(alpha);
					}
					invalidate();
				}
			});
			ValueAnimator va1 = ValueAnimator.ofFloat(1f, 1f);
			va1.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterHole != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterHoleDrawWidth = (int) (shutterHoleWidth * scale);
						shutterHoleDrawHeight = (int) (shutterHoleHeight * scale);
						shutterHole.setBounds(0, 0, shutterHoleDrawWidth,
								shutterHoleDrawHeight);
						invalidate();
					}

				}
			});

			AnimatorSet set = new AnimatorSet();
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animator) {
					super.onAnimationStart(animator);
					if (!silent) {
						animating = true;
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}
			});
			// The duration is set after the listener but before start, so it still applies to both
			// child animators.
			set.setDuration(300);
			set.play(va).with(va1);
			set.start();
		} else if (mode == ShutterMode.RESUME && newMode == ShutterMode.PAUSE) {
			// The pause icon is zeroed before the crossfade so it rises from hidden while the
			// resume icon falls from 255 to 0.
			if (pauseIcon != null) {
				pauseIcon.setAlpha(0);
			}
			ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
			va.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float percent = (Float) animation.getAnimatedValue();
					if (resumeIcon != null) {
						int alpha = (int) (255 - (255 * percent));
						resumeIcon.setAlpha(alpha);
					}
					if (pauseIcon != null) {
						int alpha = (int) (percent * 255);
						pauseIcon.setAlpha(alpha);
					}
					invalidate();
				}
			});
			ValueAnimator va1 = ValueAnimator.ofFloat(1f, 1f);
			va1.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterHole != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterHoleDrawWidth = (int) (shutterHoleWidth * scale);
						shutterHoleDrawHeight = (int) (shutterHoleHeight * scale);
						shutterHole.setBounds(0, 0, shutterHoleDrawWidth,
								shutterHoleDrawHeight);
						invalidate();
					}

				}
			});

			AnimatorSet set = new AnimatorSet();
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animator) {
					super.onAnimationStart(animator);
					if (!silent) {
						animating = true;
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}
			});
			set.setDuration(300);
			set.play(va).with(va1);
			set.start();
		} else if (mode == ShutterMode.RESUME && newMode == ShutterMode.SHOW) {
			// The dot is zeroed and then fades in while the resume icon fades out; this branch has
			// no hole animator, so the hole keeps whatever bounds it last had.
			if (shutterDot != null) {
				shutterDot.setAlpha(0);
			}
			ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
			va.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float percent = (Float) animation.getAnimatedValue();
					if (resumeIcon != null) {
						int alpha = (int) (255 - (255 * percent));
						resumeIcon.setAlpha(alpha);
					}
					if (shutterDot != null) {
						int alpha = (int) (percent * 255);
						shutterDot.setAlpha(alpha);
					}
					invalidate();
				}
			});

			AnimatorSet set = new AnimatorSet();
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animator) {
					super.onAnimationStart(animator);
					if (!silent) {
						animating = true;
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}
			});
			set.setDuration(300);
			set.play(va);
			set.start();
		} else if (mode == ShutterMode.NORMAL && newMode == ShutterMode.SHOW) {
			// Grows the ring line from 0.8 to full size and ties its alpha to the scale: (scale
			// minus 0.8) times 1275 gives 0 at 0.8, about 127 at 0.9 and 255 at 1.0, and min keeps
			// float rounding from passing 255.
			ValueAnimator va = ValueAnimator.ofFloat(0.8f, 1f);
			va.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterLine != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterLineDrawWidth = (int) (shutterLineWidth * scale);
						shutterLineDrawHeight = (int) (shutterLineHeight * scale);
						shutterLine.setBounds(0, 0, shutterLineDrawWidth,
								shutterLineDrawHeight);
						int alpha = Math.min(
								(int) ((((Float) animation.getAnimatedValue())
										.floatValue() - 0.8f) * 1275), 255);
						shutterLine.setAlpha(alpha);
					}
					invalidate();
				}
			});

			// The hole grows and fades in with exactly the same scale-to-alpha mapping as the
			// line, so both layers appear together.
			ValueAnimator va1 = ValueAnimator.ofFloat(0.8f, 1f);
			va1.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterHole != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterHoleDrawWidth = (int) (shutterHoleWidth * scale);
						shutterHoleDrawHeight = (int) (shutterHoleHeight * scale);
						shutterHole.setBounds(0, 0, shutterHoleDrawWidth,
								shutterHoleDrawHeight);
						int alpha = Math.min((int) ((((Float) animation.getAnimatedValue()).floatValue() - 0.8f) * 1275), 255);
						shutterHole.setAlpha(alpha);
						invalidate();
					}
				}
			});

			// The dot fades in from 0 to 255 and is sequenced after both scale animators.
			ValueAnimator va2 = ValueAnimator.ofFloat(0.0f, 1.0f);
			va2.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterDot != null) {
						float a = (Float) animation.getAnimatedValue();
						int alpha = (int) (a * 255);
						shutterDot.setAlpha(alpha);
						invalidate();
					}
				}
			});

			AnimatorSet set = new AnimatorSet();
			// The set's duration applies to each child, so with the ordering below the whole show
			// takes about 500 ms, 250 to grow and 250 for the dot.
			set.setDuration(250);
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animator) {
					super.onAnimationStart(animator);
					if (!silent) {
						animating = true;
					}
					// The view is made visible as the grow starts so it can be seen; SHOW to
					// NORMAL and PAUSE to NORMAL hide it again on end.
					if (getVisibility() != VISIBLE)
						setVisibility(VISIBLE);
					// The dot is forced to 0 so it stays hidden while the ring grows, until its
					// own fade begins.
					if (shutterDot != null) {
						shutterDot.setAlpha(0);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}
			});
			// before(va2) starts the dot fade only after va and va1 have both ended.
			set.play(va).with(va1).before(va2);
			set.start();
		} else if (mode == ShutterMode.SHOW && newMode == ShutterMode.NORMAL) {
			// Reverses the show: the dot fades out first, then the line and hole shrink from full
			// size to 0.8 while their alpha falls from 255 to 0 by the same mapping.
			ValueAnimator va = ValueAnimator.ofFloat(1f, 0.8f);
			va.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterLine != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterLineDrawWidth = (int) (shutterLineWidth * scale);
						shutterLineDrawHeight = (int) (shutterLineHeight * scale);
						shutterLine.setBounds(0, 0, shutterLineDrawWidth,
								shutterLineDrawHeight);
						int alpha = Math.min(
								(int) ((((Float) animation.getAnimatedValue())
										.floatValue() - 0.8f) * 1275), 255);
						shutterLine.setAlpha(alpha);
					}
					invalidate();
				}
			});

			ValueAnimator va1 = ValueAnimator.ofFloat(1f, 0.8f);
			va1.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterHole != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterHoleDrawWidth = (int) (shutterHoleWidth * scale);
						shutterHoleDrawHeight = (int) (shutterHoleHeight * scale);
						shutterHole.setBounds(0, 0, shutterHoleDrawWidth,
								shutterHoleDrawHeight);
						int alpha = Math.min(
								(int) ((((Float) animation.getAnimatedValue())
										.floatValue() - 0.8f) * 1275), 255);
						shutterHole.setAlpha(alpha);

						invalidate();
					}
				}
			});

			ValueAnimator va2 = ValueAnimator.ofFloat(1.0f, 0.0f);
			va2.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterDot != null) {
						float a = (Float) animation.getAnimatedValue();

						int alpha = (int) (a * 255);
						shutterDot.setAlpha(alpha);

						invalidate();
					}
				}
			});

			AnimatorSet set = new AnimatorSet();
			set.setDuration(250);
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animator) {
					super.onAnimationStart(animator);
					if (!silent) {
						animating = true;
					}
					// Starts the dot at full alpha so its fade-out begins from visible.
					if (shutterDot != null) {
						shutterDot.setAlpha(255);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// The view is hidden only when the set ends, not on cancel, so a cancelled
					// hide leaves it on screen.
					if (getVisibility() == VISIBLE)
						setVisibility(INVISIBLE);

					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}
			});
			// after(va2) delays the shrink of line and hole until the dot fade has ended, about
			// 500 ms in all.
			set.play(va).with(va1).after(va2);
			set.start();

		} else if (mode == ShutterMode.PAUSE && newMode == ShutterMode.NORMAL) {
			// Same shrink and fade of line and hole as SHOW to NORMAL, but the pause icon fades
			// out first instead of the dot.
			ValueAnimator va = ValueAnimator.ofFloat(1f, 0.8f);
			va.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterLine != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterLineDrawWidth = (int) (shutterLineWidth * scale);
						shutterLineDrawHeight = (int) (shutterLineHeight * scale);
						shutterLine.setBounds(0, 0, shutterLineDrawWidth,
								shutterLineDrawHeight);
						int alpha = Math.min(
								(int) ((((Float) animation.getAnimatedValue())
										.floatValue() - 0.8f) * 1275), 255);
						shutterLine.setAlpha(alpha);
					}
					invalidate();
				}
			});

			ValueAnimator va1 = ValueAnimator.ofFloat(1f, 0.8f);
			va1.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (shutterHole != null) {
						float scale = (Float) animation.getAnimatedValue();
						shutterHoleDrawWidth = (int) (shutterHoleWidth * scale);
						shutterHoleDrawHeight = (int) (shutterHoleHeight * scale);
						shutterHole.setBounds(0, 0, shutterHoleDrawWidth,
								shutterHoleDrawHeight);
						int alpha = Math.min(
								(int) ((((Float) animation.getAnimatedValue())
										.floatValue() - 0.8f) * 1275), 255);
						shutterHole.setAlpha(alpha);
						invalidate();
					}
				}
			});

			ValueAnimator va2 = ValueAnimator.ofFloat(1.0f, 0.0f);
			va2.addUpdateListener(new AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if (pauseIcon != null) {
						float a = (Float) animation.getAnimatedValue();
						int alpha = (int) (a * 255);
						pauseIcon.setAlpha(alpha);
						invalidate();
					}
				}
			});

			AnimatorSet set = new AnimatorSet();
			set.setDuration(250);
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animator) {
					super.onAnimationStart(animator);
					if (!silent) {
						animating = true;
					}
					// Starts the pause icon at full alpha so its fade-out begins from visible.
					if (pauseIcon != null) {
						pauseIcon.setAlpha(255);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (getVisibility() == VISIBLE)
						setVisibility(INVISIBLE);

					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}
			});
			// The pause fade runs first, and the shrink of line and hole starts when it ends.
			set.play(va).with(va1).after(va2);
			set.start();
		}

		// The mode is stored right after start, before the animation has run and even when no
		// branch matched, so getMode reports the requested mode during a transition.
		mode = newMode;
	}

	/**
	 * Intrinsic sizes of the line drawable; onDraw also compares them with the padded area to
	 * choose a canvas scale.
	 */
	private int shutterLineWidth;
	private int shutterLineHeight;
	/**
	 * Current draw size of the line, rewritten by the scale animators and read by onDraw to center
	 * it.
	 */
	private int shutterLineDrawWidth;
	private int shutterLineDrawHeight;
	private int maxLineSize;
	private Drawable shutterLine;

	private int shutterHoleWidth;
	private int shutterHoleHeight;
	/**
	 * Current draw size of the hole; the PAUSE and RESUME transitions reset it to full size, the
	 * NORMAL transitions scale it between 0.8 and 1.
	 */
	private int shutterHoleDrawWidth;
	private int shutterHoleDrawHeight;
	private Drawable shutterHole;

	private int shutterDotWidth;
	private int shutterDotHeight;
	/**
	 * The dot's draw size keeps its intrinsic value, since transitions only change the dot's
	 * alpha.
	 */
	private int shutterDotDrawWidth;
	private int shutterDotDrawHeight;
	private Drawable shutterDot;

	private int ringHoleWidth;
	private int ringHoleHeight;
	private int ringHoleDrawWidth;
	private int ringHoleDrawHeight;
	private Drawable ringHole;

	private int bigRingHoleWidth;
	private int bigRingHoleHeight;
	private Drawable bigRingHole;

	/**
	 * Pause and resume icons keep their intrinsic bounds; only their alpha changes, and it decides
	 * which one shows.
	 */
	private Drawable pauseIcon;
	private Drawable resumeIcon;

	/**
	 * Draws the layers in order line, hole, dot, pause icon, resume icon, so later ones cover
	 * earlier ones, each centered on the padded area.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A zero width means the view has not been laid out yet, so there is no area to center in.
		if (getWidth() == 0)
			return;

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();

		int availableWidth = getWidth() - paddingLeft - paddingRight;
		int availableHeight = getHeight() - paddingTop - paddingBottom;

		// Shrinks only when the line is larger than the padded area; for a 100 by 100 area and a
		// 200 by 150 line, scale is min(0.5, 0.667), that is 0.5, and smaller lines keep scale 1.
		float scale = 1;
		if ((shutterLineWidth > availableWidth)
				|| (shutterLineHeight > availableHeight)) {
			scale = Math.min(availableWidth / (float) shutterLineWidth,
					availableHeight / (float) shutterLineHeight);
		}

		// Scaling about the area's center keeps the centered layers in place as they shrink; it is
		// outside save and restore, so it applies to every layer drawn below.
		canvas.scale(scale, scale, availableWidth / 2 + paddingLeft,
				availableHeight / 2 + paddingTop);

		if (shutterLine != null) {
			// Each layer is drawn between save and restore so its translations do not add up with
			// the next layer's.
			canvas.save();
			canvas.translate(availableWidth / 2 + paddingLeft,
					availableHeight / 2 + paddingTop);
			// Bounds start at 0,0, so moving back by half the draw size puts the layer's center on
			// the area's center; a line drawn at 80 by 80 is shifted by 40 each way.
			canvas.translate(-shutterLineDrawWidth / 2, -shutterLineDrawHeight
					/ 2);
			shutterLine.draw(canvas);
			canvas.restore();
		}

		if (shutterHole != null) {
			canvas.save();
			canvas.translate(availableWidth / 2 + paddingLeft,
					availableHeight / 2 + paddingTop);
			canvas.translate(-shutterHoleDrawWidth / 2, -shutterHoleDrawHeight
					/ 2);
			shutterHole.draw(canvas);
			canvas.restore();
		}

		if (shutterDot != null) {
			canvas.save();
			canvas.translate(availableWidth / 2 + paddingLeft,
					availableHeight / 2 + paddingTop);
			canvas.translate(-shutterDotDrawWidth / 2, -shutterDotDrawHeight
					/ 2);
			shutterDot.draw(canvas);
			canvas.restore();
		}

		if (pauseIcon != null) {
			canvas.save();
			canvas.translate(availableWidth / 2 + paddingLeft,
					availableHeight / 2 + paddingTop);
			// The icons are centered by their intrinsic size because their bounds are never
			// changed from it.
			canvas.translate(-pauseIcon.getIntrinsicWidth() / 2,
					-pauseIcon.getIntrinsicHeight() / 2);
			pauseIcon.draw(canvas);
			canvas.restore();
		}

		if (resumeIcon != null) {
			canvas.save();
			canvas.translate(availableWidth / 2 + paddingLeft,
					availableHeight / 2 + paddingTop);
			canvas.translate(-resumeIcon.getIntrinsicWidth() / 2,
					-resumeIcon.getIntrinsicHeight() / 2);
			resumeIcon.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Handles only down and up; every other action passes through the default case.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The pivot is reset to the center on every event, so view scale or rotation properties
		// act about the middle of the button.
		setPivotX(getWidth() / 2);
		setPivotY(getHeight() / 2);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Cleared on every down, so an up can click only when its own down passed the checks
			// below.
			pressAccepted = false;
			if (listener == null || listener.canTrigger()) {
				// Downs during a non-silent transition are ignored, so taps cannot start a new
				// action mid-animation.
				if (animating) {
					break;
				}
				boolean firstTouch = false;
				// On the first accepted down the elapsed time comes out as 0, and firstTouch lets
				// it bypass the 300 ms check.
				if (lastTouchTime == 0) {
					lastTouchTime = System.currentTimeMillis();
					firstTouch = true;
				}

				long elapsed = (System.currentTimeMillis() - lastTouchTime);

				// With an accepted down at 1000 ms, a down at 1200 ms (elapsed 200) is ignored and
				// the stamp stays at 1000; a down at 1350 ms (elapsed 350) is accepted.
				if (!firstTouch && elapsed < 300) {
					Logger.debug("button touchdown ignore " );
					break;
				}
				Logger.debug("button touchdown " + elapsed);
				// The stamp moves only for accepted downs, so ignored taps do not extend the 300
				// ms window.
				lastTouchTime = System.currentTimeMillis();
				pressAccepted = true;
				Logger.e("drawablek down");

			}
			break;
		case MotionEvent.ACTION_UP:
			// The click fires only on the up of a down that passed the checks above.
			if (pressAccepted) callOnClick();
			Logger.e("drawablek up");
			break;
		default:
			break;
		}
		// Returning true for every event, ignored downs included, keeps the rest of the gesture
		// coming to this view, which the up needs in order to click.
		return true;
	}

	/**
	 * Returns the mode from the last changeMode call that was not dropped, which may still be
	 * animating.
	 */
	public ShutterMode getMode() {
		return mode;
	}

	/**
	 * Passing null lets every down go on to the animating and debounce checks.
	 */
	public void setOnVideoShutterListener(OnVideoShutterListener l) {
		listener = l;
	}

	public interface OnVideoShutterListener {
		/**
		 * Asked on each down; returning false skips the debounce timing and the click for that touch.
		 */
		boolean canTrigger();
	}
}
