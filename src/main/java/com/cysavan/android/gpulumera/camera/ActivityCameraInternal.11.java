package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cysavan.android.gpulumera.config.ImageSaver.SaveCallback;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.ui.ArcProgress;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.elvaren.android.engine.view.SurfaceCameraView.BitmapPredicate;
import com.elvaren.base.animation.interpolator.ScaleInterpolator;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleRelativeLayout;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraBaseActivity implements SaveCallback, BitmapPredicate {

	protected ScaleRelativeLayout filterPanel;
	protected ScaleRotateImageView filterImage;
	private RelativeLayout overlayLayout2;
	protected ScaleRelativeLayout bottomLayout2;
	private ScaleRelativeLayout bottomOverlay;
	protected ScaleRotateImageView secondaryButton;
	private ScaleRotateImageView modeButton;
	protected ScaleRotateImageView beautyButton;
	protected RelativeLayout cameraTopPanel;
	private RelativeLayout bottomPanel;

	protected RotateTextView mainTitle;

	private TextView galleryLabel;
	private LetterSpacingTextView bottomBarText;
	private TextView bottomLabel;

	protected FilterCameraFragment filterFragment = null;

	private RoundedImageView thumbnailView;
	private ArcProgress progressArc;

	private boolean initialized = false;

	/**
	 * Each set is reused by several show and hide calls. The durations here are defaults, and the
	 * hide path overrides them with 0 for an immediate hide.
	 */
	private AnimatorSet fadeInSet = new AnimatorSet().setDuration(300L);
	private AnimatorSet fadeOutSet = new AnimatorSet().setDuration(300L);
	private AnimatorSet showAnimSet = new AnimatorSet().setDuration(300L);
	private AnimatorSet fadeAnimatorSet = new AnimatorSet().setDuration(300L);
	private Interpolator overshootInterpolator = new OvershootInterpolator(1.7f);
	private Interpolator decelerateInterpolator3 = new DecelerateInterpolator(3f);
	private Interpolator decelerateInterpolator = new DecelerateInterpolator();

	enum SizeFitMode {
		FIT_IN_OUTSIZE,

		MULTIPLE_OF_OUTSIZE,

		MIN_SIZE
	}

	/**
	 * isVideo lets callers branch on the mode without listing its constants.
	 */
	public enum CaptureMode {
		CAMERA {
			@Override
			public boolean isVideo() { return false; }
		},
		VIDEO_FROM_CAMERA {
			@Override
			public boolean isVideo() { return true; }
		};

		public abstract boolean isVideo();
	}

	/**
	 * Brings the layers in together over 250 ms: scale 0.8 to 1, alpha 0 to 1, and both panels
	 * slide from their current translationY back to 0.
	 */
	private void animateLayersIn() {
		ValueAnimator animator = ValueAnimator.ofFloat(0.8f, 1f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float val = (float)valueAnimator.getAnimatedValue();
				setLayerScales(val, false);
			}
		});

		ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0f, 1f);
		alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float val = (float)valueAnimator.getAnimatedValue();
				setLayerAlphas(val, false);
			}
		});

		// Starts from the panel's present offset, so a panel that is already partly slid in does
		// not jump back before animating.
		ValueAnimator filterTransition = ValueAnimator.ofFloat(filterPanel.getTranslationY(), 0);
		filterTransition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float val = (float)valueAnimator.getAnimatedValue();
				setPanelTranslationY(val, false);
			}
		});

		ValueAnimator bottomTransition = ValueAnimator.ofFloat(bottomPanel.getTranslationY(), 0);
		bottomTransition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float val = (float)valueAnimator.getAnimatedValue();
				setBottomTranslationY(val, false);
			}
		});

		// If any animator is missing, this jumps straight to the end state and re-enables the
		// controls, so the UI is never left scaled down or disabled.
		if(animator == null || alphaAnimator == null || bottomTransition == null || filterTransition == null) {
			setLayerScales(1f, false);
			setLayerAlphas(1f, false);
			setPanelTranslationY(0f, false);
			setBottomTranslationY(0f, false);

			if(bottomOverlay != null) bottomOverlay.setEnabled(true);
			if(filterPanel != null) filterPanel.setEnabled(true);
			if(bottomLayout2 != null) bottomLayout2.setEnabled(true);
			if(bottomPanel != null) bottomPanel.setEnabled(true);
			if(modeButton != null) modeButton.setEnabled(true);
			if(beautyButton != null) beautyButton.setEnabled(true);
			if(filterImage != null) filterImage.setEnabled(true);
		} else {
			// The controls are disabled while the layers move and re-enabled on both end and
			// cancel, so a cancelled run cannot leave them unusable.
			AnimatorSet as = new AnimatorSet();
			as.setDuration(250L);
			as.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(android.animation.Animator animation) {
					super.onAnimationEnd(animation);

					if(bottomOverlay != null) bottomOverlay.setEnabled(true);
					if(filterPanel != null) filterPanel.setEnabled(true);
					if(bottomLayout2 != null) bottomLayout2.setEnabled(true);
					if(bottomPanel != null) bottomPanel.setEnabled(true);
					if(modeButton != null) modeButton.setEnabled(true);
					if(beautyButton != null) beautyButton.setEnabled(true);
					if(filterImage != null) filterImage.setEnabled(true);
				}

				@Override
				public void onAnimationStart(android.animation.Animator animation) {
					super.onAnimationStart(animation);
					if(bottomOverlay != null) bottomOverlay.setEnabled(false);
					if(filterPanel != null) filterPanel.setEnabled(false);
					if(bottomLayout2 != null) bottomLayout2.setEnabled(false);
					if(bottomPanel != null) bottomPanel.setEnabled(false);
					if(modeButton != null) modeButton.setEnabled(false);
					if(beautyButton != null) beautyButton.setEnabled(false);
					if(filterImage != null) filterImage.setEnabled(false);
				}

				@Override
				public void onAnimationCancel(android.animation.Animator animation) {
					super.onAnimationCancel(animation);

					if(bottomOverlay != null) bottomOverlay.setEnabled(true);
					if(filterPanel != null) filterPanel.setEnabled(true);
					if(bottomLayout2 != null) bottomLayout2.setEnabled(true);
					if(bottomPanel != null) bottomPanel.setEnabled(true);
					if(modeButton != null) modeButton.setEnabled(true);
					if(beautyButton != null) beautyButton.setEnabled(true);
					if(filterImage != null) filterImage.setEnabled(true);
				}
			});
			// All four animators share the set's 250 ms duration and interpolation, which keeps
			// scale, fade and slide in step.
			as.playTogether(bottomTransition, animator, alphaAnimator, filterTransition);
			as.start();
		}
	}

	/**
	 * In forward mode each view's scale is only ever raised toward val, never lowered, so a view
	 * that is already larger is left as it is.
	 */
	private void setLayerScales(float val, boolean reverse) {
		if (reverse ? bottomOverlay != null && bottomOverlay.getScaleX() > val : bottomOverlay.getScaleX() < val) {
			bottomOverlay.setScaleX(val);
			bottomOverlay.setScaleY(val);
		}

		if (filterPanel != null && reverse ? filterPanel.getScaleX() > val : filterPanel.getScaleX() < val) {
			filterPanel.setScaleX(val);
			filterPanel.setScaleY(val);
		}

		if (bottomLayout2 != null && reverse ? bottomLayout2.getScaleX() > val : bottomLayout2.getScaleX() < val) {
			bottomLayout2.setScaleX(val);
			bottomLayout2.setScaleY(val);
		}

		if (bottomPanel != null && reverse ? bottomPanel.getScaleX() > val : bottomPanel.getScaleX() < val) {
			bottomPanel.setScaleX(val);
			bottomPanel.setScaleY(val);
		}
	}

	/**
	 * Alpha only moves toward val in the chosen direction: up when not reversed, down when
	 * reversed. A view that is already past val keeps its value.
	 */
	private void setLayerAlphas(float val, boolean reverse) {
		if (overlayLayout2 != null && reverse ? overlayLayout2.getAlpha() > val : overlayLayout2.getAlpha() < val) {
			overlayLayout2.setAlpha(val);
		}

		// The gallery and bottom labels fade only when their tag holds Boolean true. A null tag or
		// a false tag leaves them untouched.
		if ((galleryLabel != null && galleryLabel.getTag() != null && (Boolean) galleryLabel.getTag())) {
			if (reverse ? galleryLabel.getAlpha() > val : galleryLabel.getAlpha() < val) {
				galleryLabel.setAlpha(val);
			}
		}
		if (bottomBarText != null) {
			if (reverse ? bottomBarText.getAlpha() > val : bottomBarText.getAlpha() < val) {
				bottomBarText.setAlpha(val);
			}
		}
		if ((bottomLabel != null && bottomLabel.getTag() != null && (Boolean) bottomLabel.getTag())) {
			if (reverse ? bottomLabel.getAlpha() > val : bottomLabel.getAlpha() < val) {
				bottomLabel.setAlpha(val);
			}
		}

		if (filterImage != null && (reverse ? filterImage.getAlpha() > val : filterImage.getAlpha() < val)) {
			filterImage.setAlpha(val);
		}
	}

	/**
	 * In forward mode translationY is only lowered toward val, so the panels move up toward 0 and
	 * never back down.
	 */
	private void setPanelTranslationY(float val, boolean reverse) {
		if (bottomOverlay != null && (reverse ? bottomOverlay.getScaleX() < val : bottomOverlay.getTranslationY() > val)) {
			bottomOverlay.setTranslationY(val);
		}

		if (filterPanel != null && (reverse ? filterPanel.getTranslationY() < val : filterPanel.getTranslationY() > val)) {
			filterPanel.setTranslationY(val);
		}

		if (bottomLayout2 != null && (reverse ? bottomLayout2.getTranslationY() < val : bottomLayout2.getTranslationY() > val)) {
			bottomLayout2.setTranslationY(val);
		}
	}

	/**
	 * Uses the same one-direction rule as the panel translation, applied to the bottom panel and
	 * the filter image.
	 */
	private void setBottomTranslationY(float val, boolean reverse) {
		if (bottomPanel != null && (reverse ? bottomPanel.getTranslationY() < val : bottomPanel.getTranslationY() > val)) {
			bottomPanel.setTranslationY(val);
		}

		if (filterImage != null && (reverse ? filterImage.getTranslationY() < val : filterImage.getTranslationY() > val)) {
			filterImage.setTranslationY(val);
		}
	}

	@Override
	protected void applyPicRatio(PicRatio ratio) {
		super.applyPicRatio(ratio);
	}

	/**
	 * Builds the alpha fades for the top panel once. The fade-out uses a stronger deceleration
	 * (factor 3) than the fade-in.
	 */
	private void prepareControlFades() {
		ObjectAnimator fadeInAnim = new ObjectAnimator();
		ObjectAnimator fadeOutAnim = new ObjectAnimator();

		fadeInAnim.setInterpolator(decelerateInterpolator);
		fadeOutAnim.setInterpolator(decelerateInterpolator3);

		fadeOutAnim.setProperty(View.ALPHA);
		fadeOutAnim.setFloatValues(1f, 0f);
		fadeInAnim.setProperty(View.ALPHA);
		fadeInAnim.setFloatValues(0f, 1f);

		fadeOutAnim.setTarget(cameraTopPanel);
		fadeInAnim.setTarget(cameraTopPanel);

		fadeOutSet.play(fadeOutAnim);
		fadeInSet.play(fadeInAnim);
	}

	/**
	 * Registers a slide on the shared sets: the hide goes from 0 to slideAmount, and the show goes
	 * back with an overshoot of 1.7.
	 */
	private void animateSlide(View view, float slideAmount) {

		ObjectAnimator show = new ObjectAnimator();
		ObjectAnimator hide = new ObjectAnimator();

		show.setInterpolator(overshootInterpolator);
		hide.setInterpolator(decelerateInterpolator3);

		hide.setProperty(View.TRANSLATION_Y);
		show.setProperty(View.TRANSLATION_Y);

		hide.setTarget(view);
		show.setTarget(view);

		hide.setFloatValues(0f, slideAmount);
		show.setFloatValues(slideAmount, 0f);

		setHardwareLayerListener(show, view);
		setHardwareLayerListener(hide, view);

		fadeAnimatorSet.play(hide);
		showAnimSet.play(show);
	}

	/**
	 * The view uses a hardware layer only while the animation runs. The layer is dropped at the
	 * end so it holds no extra GPU memory.
	 */
	private void setHardwareLayerListener(Animator animator, final View view) {
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setLayerType(View.LAYER_TYPE_NONE, null);
			}

			@Override
			public void onAnimationStart(Animator animation) {
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		});
	}

	public void hideControls() {
		hideControlsInternal(false);
	}

	public void hideControlsImmediately() {
		hideControlsInternal(true);
	}

	/**
	 * settingEnabled guards against a double hide. A second call while hidden does nothing.
	 */
	private void hideControlsInternal(boolean immediately) {
		if (settingEnabled) {
			settingEnabled = false;
			// A duration of 0 still runs the end listener, so an immediate hide also sets the
			// panel and its children to GONE.
			fadeAnimatorSet.setDuration(immediately ? 0L : 300L);
			fadeAnimatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (cameraTopPanel != null) {
						for (int i = 0; i < cameraTopPanel.getChildCount(); i++) {
							View v = cameraTopPanel.getChildAt(i);
							if (v != null){
								v.setVisibility(View.GONE);
							}
						}
						cameraTopPanel.setVisibility(View.GONE);
					}

					// Removes this one-shot listener after use. Without this, every hide would add
					// another listener to the reused set.
					animation.removeAllListeners();
				}
			});
			fadeAnimatorSet.start();

			// The opposing show animations are cancelled so they cannot fight the hide that has
			// just started.
			showAnimSet.cancel();
			fadeOutSet.setDuration(immediately ? 0L : 300L);
			fadeOutSet.start();
			fadeInSet.cancel();

			if(cameraTopPanel != null) cameraTopPanel.setEnabled(false);
		}
	}

	public void toggleControls() {
		if (settingEnabled) {
			hideControls();
		} else {
			showControls();
		}
	}

	/**
	 * Mirrors the hide path. Visibility is restored in onAnimationStart so the views are visible
	 * before any frame of the slide-in.
	 */
	public void showControls() {
		if (!settingEnabled) {
			settingEnabled = true;
			fadeAnimatorSet.cancel();
			showAnimSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (cameraTopPanel != null) {

						cameraTopPanel.setVisibility(View.VISIBLE);
						for (int i = 0; i < cameraTopPanel.getChildCount(); i++) {
							View v = cameraTopPanel.getChildAt(i);
							if (v != null){
								v.setVisibility(View.VISIBLE);
							}
						}
					}

					// Clears the one-shot listener from the shared set, the same as on the hide
					// path.
					animation.removeAllListeners();
				}
			});
			showAnimSet.start();
			fadeOutSet.cancel();
			fadeInSet.start();

			if(cameraTopPanel != null) cameraTopPanel.setEnabled(true);
		}
	}

	private void updateThumbnail(final Bitmap thumb) {
		// Does nothing without both views, or when thumbnails are turned off in AppState.
		if (thumbnailView == null || progressArc == null || !AppState.showSnapThumbnail) return;

		// Rotation is 0 at NORMAL quality or with no open camera. Otherwise the front camera gets
		// 0 or 270 depending on rotationHint, and the back camera always gets 90.
		if (AppState.qualityLevel == AppState.Quality.NORMAL) {
			thumbnailView.setRotation(0f);
		} else {
			if(cameraView == null || cameraView.getCameraHolder() == null || cameraView.getCameraHolder().getCamera() == null) {
				thumbnailView.setRotation(0f);
			} else if(cameraView.getCameraHolder().isFrontFacing()) {
				if(AppState.mirrorFrontCamera) {
					thumbnailView.setRotation(rotationHint == null? 0: 270f);
				} else  if(rotationHint == null) {
					thumbnailView.setRotation(0f);
				} else {
					thumbnailView.setRotation(270f);
				}
			} else {
				thumbnailView.setRotation(rotationHint == null? 90f: 90f);
			}
		}

		// Posted so the scale runs after the view's pending layout.
		thumbnailView.post(new Runnable() {
			@Override
			public void run() {
				thumbnailView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150L).setInterpolator(new ScaleInterpolator()).start();
			}
		});
		progressArc.setProgress(0);
		// The arc pops in with a bounce. Once it has appeared, it advances to 60 if the camera is
		// ready, or to 20 if not.
		progressArc.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150L).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				if (progressArc != null) progressArc.setVisibility(View.VISIBLE);
				// initialized is true only while this pop-in animation runs.
				initialized = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (cameraReady) {
					snapOrientation(60);
				} else {
					snapOrientation(20);
				}

				initialized = false;
			}
		}).setInterpolator(new BounceInterpolator()).start();

		// Recycled or null bitmaps are skipped. The thumbnail is scaled to the view's measured
		// size, so that size should already be laid out.
		if(thumb != null && !thumb.isRecycled()) {
			Bitmap bigBit = Bitmap.createScaledBitmap(thumb, thumbnailView.getMeasuredWidth(), thumbnailView.getMeasuredHeight(), false);
			thumbnailView.setImageBitmap(bigBit);
		}
	}

	/**
	 * 100 is the value at which snapOrientation shrinks the thumbnail and the arc away.
	 */
	private void completeProgress() {
		if (AppState.showSnapThumbnail)
			snapOrientation(100);
	}

	/**
	 * Animates the progress arc to the given value (0 - 100); at 100 the thumbnail and the arc shrink away.
	 *
	 * @param angle
	 */
	private void snapOrientation(final int angle) {
		// Runs on the UI thread because it can be called from save callbacks that arrive on other
		// threads.
		if (AppState.showSnapThumbnail)
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressArc != null) {
						// Animates from the current progress, so repeated calls continue smoothly
						// instead of restarting from 0.
						ObjectAnimator progressAnimation = ObjectAnimator.ofInt(progressArc, "progress", progressArc.getProgress(), angle);
						progressAnimation.setInterpolator(new DecelerateInterpolator());
						progressAnimation.setDuration(200).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								int progress = (int) animation.getAnimatedValue();
								// The shrink fires only when an animated frame lands exactly on
								// 100. The arc becomes INVISIBLE rather than GONE, so its space in
								// the layout is kept.
								if (progress == 100) {
									if (thumbnailView != null)
										thumbnailView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150L).setInterpolator(null).start();
									if (progressArc != null)
										progressArc.animate().scaleX(0.0f).scaleY(0.0f).setDuration(150L).setListener(new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(Animator animation) {
												super.onAnimationEnd(animation);
												if (progressArc != null) progressArc.setVisibility(View.INVISIBLE);
											}
										}).setInterpolator(null).start();
								}
							}
						});
						progressAnimation.start();
					}

				}
			});
	}

	/**
	 * Cropping Bitmap from the center to the desired image size.
	 *
	 * @param source
	 * @param newWidth  the number of columns.
	 * @param newHeight the number of rows.
	 * @return Bitmap image which has been cropped to Desired size
	 */
	private Bitmap cropCenter(Bitmap source, int newWidth, int newHeight) {

		// A null source gives null, and callers must handle that.
		if (source == null) return null;

		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		//in case the original size is smaller than the new one in both dimensions
		if (sourceWidth < newWidth && sourceHeight < newHeight)
			return source;

		/**
		 * Calculating the starting pixel for cropping
		 * Example: imgSize = 800x800
		 * newWidth = 480
		 * newHeight = 640
		 * xStarting = (800 - 480)/2 = 160
		 * yStarting = (800 - 640)/2 = 80
		 *
		 * Then, for width, img (160, 640)
		 * Also, for height, img (80, 720)
		 *
		 */
		int xStarting = sourceWidth > newWidth ? (sourceWidth - newWidth) / 2 : 0;
		int yStarting = sourceHeight > newHeight ? (sourceHeight - newHeight) / 2 : 0;

		// Each side is clamped to the source, which keeps createBitmap inside its bounds. For
		// example, a 400x800 source cropped to 480x640 gives x=0, y=80 and a size of 400x640.
		int width = newWidth > sourceWidth ? sourceWidth : newWidth;
		int height = newHeight > sourceHeight ? sourceHeight : newHeight;

		Bitmap result = Bitmap.createBitmap(source, xStarting, yStarting, width, height);

		return result;
	}


	/**
	 * Holds the original, secondary and preview bitmaps of one capture together. enabled starts as
	 * true.
	 */
	private class BitmapBundle {
		public Bitmap original;
		public Bitmap secondary;
		public Bitmap preview;

		public boolean enabled = true;

		public BitmapBundle(Bitmap original, Bitmap secondary, Bitmap preview) {
			this.original = original;
			this.secondary = secondary;
			this.preview = preview;
		}
	}
}
