package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.setting.CameraSetting;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.video.record.RecordRotation;
import com.elvaren.android.engine.video.record.RecordingInfo;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate
{

	protected ScaleRelativeLayout filterPanel;
	protected ScaleRelativeLayout bottomLayout2;
	private RelativeLayout overlayLayout2;
	private ScaleRotateImageView videoCancelButton;
	private ScaleRelativeLayout bottomOverlay;
	protected ScaleRotateImageView beautyButton;
	private ScaleRotateImageView modeButton;
	private ProgressBar progressBar;
	private TextView infiniteRecordText;
	protected TextView beautyLabel;
	protected TextView brightLabel;
	protected NumberSeekbar beautySeekbar;
	protected VideoShutterView videoShutter;
	protected ScaleLinearLayout brightButton;
	protected ScaleLinearLayout optionLayout;
	protected RotateImageView brightIcon;
	protected ScaleRotateImageView filterImage;

	private boolean animating = false;

	private boolean isSaving = false;

	private static RecordingInfo recordingInfo;

	private long recordStartTime;

	private long pausedDuration;

	private boolean isPausedFlag;

	private boolean isRecordingFlag;

	private boolean cameraModeFlag;

	private boolean isIntentPick;

	private int captureDelayMode;

	private ObjectAnimator blinkAnimator;

	enum SizeFitMode
	{
		FIT_IN_OUTSIZE, MULTIPLE_OF_OUTSIZE, MIN_SIZE
	}

	private class BitmapBundle
	{

		public Bitmap original;
		public Bitmap secondary;
		public Bitmap preview;
		public boolean enabled = true;

		public BitmapBundle(Bitmap original, Bitmap secondary, Bitmap preview)
		{
			this.original = original;
			this.secondary = secondary;
			this.preview = preview;
		}

	}

	public enum CaptureMode
	{
		CAMERA
		{
			@Override
			public boolean isVideo()
			{
				return false;
			}
		},
		VIDEO_FROM_CAMERA
		{
			@Override
			public boolean isVideo()
			{
				return true;
			}
		};

		public abstract boolean isVideo();
	}

	private com.cysavan.android.gpulumera.config.SharedFilterManager filterManager;

	private Uri insertVideoRecord(ContentResolver c, String title, String displayName, long date, int orientation, String path, long size, Location location)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, title);
		values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
		values.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(date));
		values.put(MediaStore.Video.Media.DATE_ADDED, Long.valueOf(date));
		values.put(MediaStore.Video.Media.DATE_MODIFIED, Long.valueOf(date));
		values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/*");
		values.put(MediaStore.Video.Media.DATA, path);
		values.put(MediaStore.Video.Media.SIZE, Long.valueOf(size));

		// Metadata is best effort. A file the retriever cannot open, or a missing duration
		// (parseLong on null throws NumberFormatException), lands in the empty catch, and the row
		// is still inserted without duration or resolution.
		try
		{
			MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
			retriever.setDataSource(path);
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			long timeInMillis = Long.parseLong(time);
			// A zero or negative duration is left out rather than stored, and the resolution is
			// only written alongside a positive duration.
			if (timeInMillis > 0)
			{
				values.put(MediaStore.Video.Media.DURATION, Long.valueOf(timeInMillis));
				// The resolution string comes from the file's own metadata, but it is only added
				// when recordingInfo holds a size. A missing tag shows up as "null", for example
				// "nullx1080".
				if (recordingInfo != null && recordingInfo.videoSize != null)
					values.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
				Logger.e("query video : " + timeInMillis + " " + width + " " + height + " " + rotation);
			}
		}
		catch (RuntimeException ex)
		{

		}

		// Width and height come from the configured recording size, not from the file, so they can
		// differ from the RESOLUTION value above.
		if (recordingInfo != null && recordingInfo.videoSize != null)
		{
			values.put(MediaStore.Video.Media.WIDTH, recordingInfo.videoSize.getWidth());
			values.put(MediaStore.Video.Media.HEIGHT, recordingInfo.videoSize.getHeight());
		}

		if (location != null)
		{
			values.put(MediaStore.Video.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Video.Media.LONGITUDE, location.getLongitude());
		}

		return c.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	private void cancelRecording()
	{
		resetRecordingUi(true);
	}

	/**
	 * Tears down the recording UI. The isPausedFlag check makes repeat calls no-ops, so the flags
	 * are flipped before any work is done. Passing true also stops the recorder with
	 * StopMode.CANCEL.
	 */
	private void resetRecordingUi(boolean cancelRecording)
	{
		if (isPausedFlag)
		{
			return;
		}

		isRecordingFlag = false;
		isPausedFlag = true;

		if (cancelRecording)
		{
			previewView.stopRecord(StopMode.CANCEL);
		}

		if (infiniteRecordText != null && infiniteRecordText.getVisibility() == View.VISIBLE)
		{
			infiniteRecordText.setVisibility(View.INVISIBLE);
			infiniteRecordText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		}

		// The bar is hidden only when the slide-down ends, so it stays visible while it animates
		// out.
		if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
		{
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_record);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					if (progressBar != null)
					{
						progressBar.setVisibility(View.INVISIBLE);
					}
				}
			});
			progressBar.startAnimation(anim);
		}

		// Stops the progress fill so a later start begins from zero instead of resuming a running
		// animator.
		if (blinkAnimator != null && blinkAnimator.isStarted())
		{
			blinkAnimator.cancel();
		}

		if (videoShutter != null)
		{
			videoShutter.setMode(VideoShutterView.ShutterMode.SHOW);
		}

		animateOverlay(false);

		showControls(true);
	}

	/**
	 * With no delay, recording starts at once. Otherwise message 112 carries the delay in arg1 to
	 * the handler, and the hasMessages check stops a second tap from queuing a second countdown.
	 */
	private void onShutterTouch()
	{
		if (captureDelayMode == 0)
		{
			if (focusCircleView != null)
			{
				// 100 * 3 is 300, passed as the focus state.
				focusCircleView.setFocusState(100 * 3);
			}

			startRecording();
		}
		else
		{
			// Delayed capture: the handler runs the countdown
			if (handler != null && !handler.hasMessages(112))
			{
				android.os.Message message = android.os.Message.obtain();
				message.what = 112;
				message.arg1 = captureDelayMode;
				handler.sendMessage(message);

				if (videoShutter != null)
				{
					videoShutter.setTouchAnimation(false);
				}
			}
		}
	}

	/**
	 * Maps displayRotation in degrees to the recorder rotation. Any value other than 0, 90, 180 or
	 * 270 falls back to CW_0.
	 */
	private void startRecording()
	{
		RecordRotation rotation = RecordRotation.CW_0;
		switch (displayRotation)
		{
			case 0:
				rotation = RecordRotation.CW_0;
				break;

			case 90:
				rotation = RecordRotation.CW_90;
				break;

			case 180:
				rotation = RecordRotation.CW_180;
				break;

			case 270:
				rotation = RecordRotation.CW_270;
				break;
		}

		boolean result = false;

		// Only a known rear camera records unmirrored. A front camera, or no usable camera info,
		// records mirrored unless CameraSetting.disableFrontFlip is set.
		if (cameraController != null && cameraController.getCameraInfo() != null && cameraController.getCameraInfo().getCamera() != null)
		{
			if (cameraController.getCameraInfo().isFrontFacing())
			{
				result = startVideoRecord(rotation, CameraSetting.disableFrontFlip ? false : true);
			}
			else
			{
				result = startVideoRecord(rotation, false);
			}
		}
		else
		{
			result = startVideoRecord(rotation, CameraSetting.disableFrontFlip ? false : true);
		}

		// On failure nothing in the UI changes, so the controls stay as they were before the tap.
		if (!result)
		{
			Logger.e("not start recording!!!! - error");
			return;
		}

		if (infiniteRecordText != null)
		{
			infiniteRecordText.setVisibility(View.VISIBLE);
			infiniteRecordText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
			infiniteRecordText.setText("00:00:00");

			// The start time and paused total are reset only when the timer text exists.
			recordStartTime = System.currentTimeMillis();
			pausedDuration = 0;
		}

		// The bar runs from 0 to 1000 over VideoConfig.maxDuration ms. For example, with 15000 ms
		// each progress step is 15 ms. No bar is shown when isMaxDuration() is true.
		if (!VideoConfig.isMaxDuration() && progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
			progressBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_record));
			progressBar.setMax(1000);
			progressBar.setProgress(0);

			// The animator is created once and reused. Its duration is set again on every start,
			// so a change to maxDuration is picked up.
			if (blinkAnimator == null)
			{
				blinkAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 1000);
			}
			blinkAnimator.setDuration(VideoConfig.maxDuration);
			blinkAnimator.start();
		}

		animateOverlay(true);

		pauseControls();

		// Touch is blocked for 200 ms after starting, so a quick second tap cannot act on a
		// recording that has only just begun.
		setTouchEnabled(false);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				setTouchEnabled(true);
			}
		}, 200);

		sendShotAnalytics(true);


	}

	/**
	 * Sends a "Shot" event. Missing managers or views report "Unknown". Quality maps HIGH to "0",
	 * MEDIUM to "1" and anything else to "2". The ratio maps to "Full", "1:1" or, for any other
	 * ratio, "3:4". Any exception is logged and dropped, so analytics never interrupts capture.
	 */
	private void sendShotAnalytics(boolean video)
	{
		try
		{
			com.elvaren.base.analytics.Analytics.getInstance(ActivityCameraInternal.this).sendEvent("Shot", "Filter", "shot", filterManager != null ? filterManager.getCurrentFilter() != null ? "sub9".equalsIgnoreCase("sub6") ? filterManager.getCurrentFilter().getName().startsWith("LimitedEdition") ||
					filterManager.getCurrentFilter().getName().startsWith("Original") ? filterManager.getCurrentFilter().getName() : filterManager.getCurrentFilter().getName()
					+ "_LE" : filterManager.getCurrentFilter().getName() : "Unknown" : "Unknown", "Value1", cameraController != null ? cameraController.getCameraInfo().isFrontFacing() ? "front" : "rear" : "Unknown", "Value2", beautySeekbar == null ? "Unknown" : beautySeekbar.getProgress() + "",
					"Value3", CameraSetting.qualityLevel == CameraSetting.Quality.HIGH ? "0" : CameraSetting.qualityLevel == CameraSetting.Quality.MEDIUM ? "1" : "2", "Value4", filterManager != null ? filterManager.getLevel
					() + "" : "Unknown", "Value5", picRatio == PicRatio.PIC_FULL ? "Full" : picRatio == PicRatio.PIC_1X1 ? "1:1" : "3:4",
					"Value6", video ? "Video" : "Camera");

		}
		catch (Exception e)
		{
			Logger.e("sendFirebaseAnalytics error");
		}


	}

	/**
	 * Same fields as the shot event, but the event is "Imp" and Value6 carries the caller's
	 * location string.
	 */
	private void sendImpressionAnalytics(String location)
	{
		try
		{
			com.elvaren.base.analytics.Analytics.getInstance(ActivityCameraInternal.this).sendEvent("Imp", "Filter", "shot", filterManager != null ? filterManager.getCurrentFilter() != null ? "sub9".equalsIgnoreCase("sub6") ? filterManager.getCurrentFilter().getName().startsWith("LimitedEdition") ||
					filterManager.getCurrentFilter().getName().startsWith("Original") ? filterManager.getCurrentFilter().getName() : filterManager.getCurrentFilter().getName()
					+ "_LE" : filterManager.getCurrentFilter().getName() : "Unknown" : "Unknown", "Value1", cameraController != null ? cameraController.getCameraInfo().isFrontFacing() ? "front" : "rear" : "Unknown", "Value2", beautySeekbar == null ? "Unknown" : beautySeekbar.getProgress() + "",
					"Value3", CameraSetting.qualityLevel == CameraSetting.Quality.HIGH ? "0" : CameraSetting.qualityLevel == CameraSetting.Quality.MEDIUM ? "1" : "2", "Value4", filterManager != null ? filterManager.getLevel
					() + "" : "Unknown", "Value5", picRatio == PicRatio.PIC_FULL ? "Full" : picRatio == PicRatio.PIC_1X1 ? "1:1" : "3:4",
					"Value6", location);

		}
		catch (Exception e)
		{
			Logger.e("sendFirebaseAnalytics error");
		}


	}

	// ------------------------------------------------------ //
	// Animation
	// ------------------------------------------------------ //
	private void animateOverlay(boolean flag)
	{
		// isSaving mirrors the overlay state, so it is true from the moment the overlay starts
		// showing.
		isSaving = flag;

		if (flag)
		{
			ValueAnimator animator1 = ValueAnimator.ofFloat(0.0f, 1.0f);
			animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator arg0)
				{
					// Alpha is only ever raised here. A view that is already more opaque than the
					// current frame is left alone. For example, at alpha 0.8 a frame value of 0.3
					// changes nothing.
					float value = (Float) arg0.getAnimatedValue();
					if (videoCancelButton != null)
					{
						if (videoCancelButton.getAlpha() < value)
						{
							videoCancelButton.setAlpha(value);
						}
					}

					if (bottomOverlay != null)
					{
						if (bottomOverlay.getAlpha() < value)
						{
							bottomOverlay.setAlpha(value);
						}
					}
				}
			});

			// The filter image fades from its current alpha, not from 1, so a half-faded image
			// does not jump.
			ValueAnimator animator3 = ValueAnimator.ofFloat(filterImage != null ? filterImage.getAlpha() : 1.0f, 0.0f);
			animator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator arg0)
				{
					float value = (Float) arg0.getAnimatedValue();
					filterImage.setAlpha(value);
				}
			});
			Logger.e("robin 0");

			AnimatorSet set = new AnimatorSet();
			set.setDuration(250);
			set.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);
					animating = true;
					if (videoCancelButton != null)
					{
						videoCancelButton.setVisibility(View.VISIBLE);
						videoCancelButton.setEnabled(false);
					}

					if (bottomOverlay != null)
					{
						bottomOverlay.setVisibility(View.VISIBLE);
						bottomOverlay.setEnabled(false);
					}

					// The filter image takes part only in the normal camera flow. In intent-pick
					// or camera mode it is neither shown nor played.
					if (!isIntentPick && !cameraModeFlag && filterImage != null)
					{
						filterImage.setVisibility(View.VISIBLE);
						filterImage.setEnabled(false);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					super.onAnimationCancel(animation);
					if (videoCancelButton != null)
					{
						videoCancelButton.setEnabled(true);
					}

					if (bottomOverlay != null)
					{
						bottomOverlay.setEnabled(true);
					}

					if (!isIntentPick && !cameraModeFlag && filterImage != null)
					{
						filterImage.setVisibility(View.INVISIBLE);
					}
					animating = false;

				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					if (videoCancelButton != null)
					{
						videoCancelButton.setEnabled(true);
					}

					if (bottomOverlay != null)
					{
						bottomOverlay.setEnabled(true);
					}

					if (!isIntentPick && !cameraModeFlag && filterImage != null)
					{
						filterImage.setVisibility(View.INVISIBLE);
					}
					animating = false;

				}
			});
			// In intent-pick or camera mode only the overlay fade runs. Otherwise the overlay and
			// the filter image fade together over the set's 250 ms.
			if (isIntentPick || cameraModeFlag)
			{
				if (set != null && animator1 != null)
				{
					set.play(animator1);
					set.start();
				}
			}
			else
			{
				if (set != null && animator1 != null && animator3 != null)
				{
					set.play(animator1).with(animator3);
					set.start();
				}
			}
		}
		else
		{
			ValueAnimator animator1 = ValueAnimator.ofFloat(1.0f, 0.0f);
			animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator arg0)
				{
					// This is the mirror of the show branch: alpha is only lowered, so a view
					// already dimmer than the frame value keeps its alpha.
					float value = (Float) arg0.getAnimatedValue();
					if (videoCancelButton != null)
					{
						if (videoCancelButton.getAlpha() > value)
						{
							videoCancelButton.setAlpha(value);
						}
					}

					if (bottomOverlay != null)
					{
						if (bottomOverlay.getAlpha() > value)
						{
							bottomOverlay.setAlpha(value);
						}
					}
				}
			});

			// Without a filter image, animator3 stays null. In the normal flow the whole set then
			// does not start, and none of the end listeners run.
			ValueAnimator animator3 = null;
			if (filterImage != null)
			{
				animator3 = ValueAnimator.ofFloat(filterImage.getAlpha(), 1.0f);
				animator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator arg0)
					{
						float value = (Float) arg0.getAnimatedValue();
						filterImage.setAlpha(value);
					}
				});
			}
			AnimatorSet set = new AnimatorSet();
			set.setDuration(250);
			set.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);
					animating = true;
					if (videoCancelButton != null)
					{
						videoCancelButton.setVisibility(View.VISIBLE);
						videoCancelButton.setEnabled(false);
					}
					if (bottomOverlay != null)
					{
						bottomOverlay.setVisibility(View.VISIBLE);
						bottomOverlay.setEnabled(false);
					}
					if (!isIntentPick && !cameraModeFlag && filterImage != null)
					{
						filterImage.setVisibility(View.VISIBLE);
						filterImage.setEnabled(false);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					super.onAnimationCancel(animation);
					animating = false;
					// Cancel and end take the same path, so an interrupted hide still leaves the
					// overlay GONE and the filter image enabled.
					if (videoCancelButton != null) videoCancelButton.setVisibility(View.GONE);
					if (bottomOverlay != null) bottomOverlay.setVisibility(View.GONE);
					if (filterImage != null) filterImage.setEnabled(true);
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					animating = false;
					if (videoCancelButton != null) videoCancelButton.setVisibility(View.GONE);
					if (bottomOverlay != null) bottomOverlay.setVisibility(View.GONE);
					if (filterImage != null) filterImage.setEnabled(true);
				}
			});
			if (isIntentPick || cameraModeFlag)
			{
				if (set != null && animator1 != null)
				{
					set.play(animator1);
					set.start();
				}
			}
			else
			{
				if (set != null && animator1 != null && animator3 != null)
				{
					set.play(animator1).with(animator3);
					set.start();
				}
			}
		}
	}

	/**
	 * Ratio and extra buttons are fully hidden (alpha 0) when disabled and fully opaque when
	 * enabled. When animation is true the change is a 200 ms fade; otherwise it is applied at
	 * once.
	 */
	private void setControlsEnabled(boolean enabled, boolean animation)
	{
		if (ratioButton != null)
		{
			ratioButton.setEnabled(enabled);
			if (animation)
			{
				ratioButton.animate().alpha(enabled ? 1.0f : 0.0f).setDuration(200).start();
			}
			else
			{
				ratioButton.setAlpha(enabled ? 1.0f : 0.0f);
			}
		}

		if (extraButton != null)
		{
			extraButton.setEnabled(enabled);
			if (animation)
			{
				extraButton.animate().alpha(enabled ? 1.0f : 0.0f).setDuration(200).start();
			}
			else
			{
				extraButton.setAlpha(enabled ? 1.0f : 0.0f);
			}
		}
	}

	/**
	 * Dims the capture controls while recording. The filter panel, camera switch and second
	 * overlay go to 0, but the second bottom layout stops at 0.4 and stays visible.
	 */
	private void fadeOutControls()
	{
		ValueAnimator animator1 = ValueAnimator.ofFloat(1.0f, 0.0f);
		animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator arg0)
			{
				float value = (Float) arg0.getAnimatedValue();
				if (filterPanel != null)
				{
					// Alpha only decreases, so a control already fainter than the frame value is
					// not brightened.
					if (value < filterPanel.getAlpha())
					{
						filterPanel.setAlpha(value);
					}
				}
				if (switchCamButton != null)
				{
					if (value < switchCamButton.getAlpha())
					{
						switchCamButton.setAlpha(value);
					}
				}
				if (overlayLayout2 != null)
				{
					if (value < overlayLayout2.getAlpha())
					{
						overlayLayout2.setAlpha(value);
					}
				}
			}
		});

		ValueAnimator animator2 = ValueAnimator.ofFloat(1.0f, 0.4f);
		animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator arg0)
			{
				float value = (Float) arg0.getAnimatedValue();
				if (bottomLayout2 != null)
				{
					if (value < bottomLayout2.getAlpha())
					{
						bottomLayout2.setAlpha(value);
					}
				}
			}
		});

		AnimatorSet set = new AnimatorSet();
		set.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				super.onAnimationStart(animation);
				if (filterPanel != null)
				{
					filterPanel.setEnabled(false);
				}
				if (switchCamButton != null)
				{
					switchCamButton.setEnabled(false);
				}
				if (overlayLayout2 != null)
				{
					overlayLayout2.setEnabled(false);
				}

				// The beauty and mode buttons are only disabled here. Their alpha is never
				// touched.
				if (beautyButton != null)
				{
					beautyButton.setEnabled(false);
				}

				if (modeButton != null)
				{
					modeButton.setEnabled(false);
				}

				if (bottomLayout2 != null)
				{
					bottomLayout2.setEnabled(false);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Only the filter panel becomes GONE at the end. The other faded views keep their
				// layout space at alpha 0.
				super.onAnimationEnd(animation);
				if (filterPanel != null)
				{
					filterPanel.setVisibility(View.GONE);
				}
			}
		});
		set.setDuration(250);
		if (animator1 != null && animator2 != null)
		{
			set.playTogether(animator1, animator2);
			set.start();
		}
		else
		{
			// Same end state as the animated path, applied at once, except that filterPanel keeps
			// its visibility here.
			if (filterPanel != null)
			{
				filterPanel.setEnabled(false);
				filterPanel.setAlpha(0);
			}
			if (switchCamButton != null)
			{
				switchCamButton.setEnabled(false);
				switchCamButton.setAlpha(0);
			}
			if (overlayLayout2 != null)
			{
				overlayLayout2.setEnabled(false);
				overlayLayout2.setAlpha(0);
			}

			if (beautyButton != null)
			{
				beautyButton.setEnabled(false);
			}

			if (modeButton != null)
			{
				modeButton.setEnabled(false);
			}

			if (bottomLayout2 != null)
			{
				bottomLayout2.setEnabled(false);
				bottomLayout2.setAlpha(0.4f);
			}
		}

		// The shutter switches to PAUSE right away, without waiting for the fade.
		if (videoShutter != null)
		{
			videoShutter.changeMode(VideoShutterView.ShutterMode.PAUSE, true);
		}

		// With focus locked, the panels are hidden as well.
		if (focusLockedFlag)
		{
			setPanelsVisible(false, true);
		}
	}

}
