package com.cysavan.android.gpulumera.camera;

import a.b.c_2;
import a.b.d_2;
import a.b.e_2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.guide.CameraGuide;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.log.Logger;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.teacorp.foodcam.R;
import java.io.File;
import java.util.ArrayList;

/**
 * Camera screen that rotates its controls with the device, shows or hides the bottom panel and
 * overlays, and delivers saved captures back to the caller.
 */
@TargetApi(17)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate {

    private boolean animating = false;

    protected ScaleRelativeLayout bottomLayout2;
    private ImageView albumButton;
    private ImageView loadingIcon;
    private ImageView bottomIcon;
    protected ScaleRotateImageView filterImage;
    private ScaleRotateImageView modeButton;
    protected ScaleRotateImageView beautyButton;
    protected VideoShutterView videoShutter;
    protected RelativeLayout overlayLayout;
    private RelativeLayout bottomPanel2;
    private RelativeLayout overlayLayout2;
    private RelativeLayout bottomBar2;
    protected TextView gridLabel;
    private TextView galleryLabel;
    private TextView bottomLabel;
    private LetterSpacingTextView bottomBarText;
    private TextView infiniteRecordText;
    protected LetterSpacingTextView filterLabel;
    protected FilterCameraFragment filterFragment = null;
    private Bitmap pendingBitmap;
    private Bitmap pendingSecondary;
    private Bitmap filterBitmap;
    private TextView countdownText2;
    protected RotateImageView cameraLowIcon;
    private boolean cameraModeFlag;

    /**
     * Ways an output size can be chosen relative to a target size.
     */
    enum ResizeMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }

    /**
     * Each capture mode states whether it records video.
     */
    public enum CaptureMode {
        CAMERA {
            @Override
            public boolean isVideo() {
                return false;
            }
        },
        VIDEO_FROM_CAMERA {
            @Override
            public boolean isVideo() {
                return true;
            }
        };

        public abstract boolean isVideo();
    }

    protected CaptureMode captureMode = CaptureMode.CAMERA;
    private boolean isMenuOpen;

    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    @Override
    protected void onRotationChanged(int from, int to, int deg, float rot, boolean anim) {
        super.onRotationChanged(from, to, deg, rot, anim);
        // Nothing is rotated until the preview view exists. Without animation this method does
        // nothing beyond the base class.
        if (null == previewView) {
            return;
        }
        if (anim) {
            Logger.e("result : " + from + " orientation : " + to + " second : " + deg);
            albumButton.animate().setDuration(250).rotation(rot);
            if (galleryLabel != null) {
                // The tag records whether the rotation is a multiple of 180 (upright or upside
                // down). The label is shown only then, and only while the filter fragment is
                // hidden. For example, rot 90 gives alpha 0 and rot 180 gives alpha 1.
                galleryLabel.setTag(rot % 180 == 0);
                galleryLabel.animate().setDuration(250).alpha(rot % 180 == 0 && !isFilterFragmentVisible() ? 1.0f : 0.0f).start();
            }
            bottomIcon.animate().setDuration(250).rotation(rot);
            if (bottomLabel != null) {
                bottomLabel.setTag(rot % 180 == 0);
                bottomLabel.animate().setDuration(250).alpha(rot % 180 == 0 && !isFilterFragmentVisible() ? 1.0f : 0.0f).start();
            }
            loadingIcon.animate().setDuration(250).rotation(rot);
            if (bottomBarText != null) {
                bottomBarText.setTag(rot % 180 == 0);
                bottomBarText.animate().setDuration(250).alpha(rot % 180 == 0 && !isFilterFragmentVisible() ? 1.0f : 0.0f).start();
            }
            filterImage.animate().setDuration(250).rotation(rot);
            beautyButton.animate().setDuration(250).rotation(rot).start();
            if (findViewById(R.id.ly_series) != null)
                findViewById(R.id.ly_series).animate().setDuration(250).rotation(rot).start();
            videoShutter.animate().setDuration(250).rotation(rot).start();

            ratioButton.animate().setDuration(250).rotation(rot).start();
            switchCamButton.animate().setDuration(250).rotation(rot).start();
            extraButton.animate().setDuration(250).rotation(rot).start();

            // The filter label's rotation is updated only while the label is not visible.
            if (filterLabel != null && filterLabel.getVisibility() != View.VISIBLE)
                updateLabelRotation();

            if (isFilterFragmentVisible()) {
                // The visible filter fragment gets the same rotation and the same 250 ms duration
                // as the buttons.
                filterFragment.animateRotation((int) rot, 250);
            }
        }
    }

    @Override
    public void onUriSaved(final Uri uri, boolean delayed) {
        Logger.e("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + delayed);

        // In this mode the caller gets RESULT_OK. When the save was delayed, no Intent is
        // attached. Otherwise the Uri is returned as EXTRA_OUTPUT.
        if (cameraModeFlag) {
            if (delayed)
                setResult(RESULT_OK);
            else {
                Intent i = new Intent();
                i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                setResult(RESULT_OK, i);
            }
        }
        // The last captured bitmap is recycled before finishing, unless it is already recycled.
        if ( AppState.lastBitmap != null ) {
            if(! AppState.lastBitmap.isRecycled() )
                AppState.lastBitmap.recycle();
        }
        AppCleaner.cleanUp();
        finish();
    }

    @Override
    public void onUriReady(final Uri uri) {

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void recycleSavedBitmap(Uri uri, Bitmap bitmap) {
        Logger.e("ON SAVED PIC " + isFlashOn);
        // The bitmap is removed from the saver's list only when captures are not kept and a saver
        // instance exists.
        if ((null != bitmap) && (!AppState.keepCapturedBitmap)) {
            if (ImageSaver.getInstance() != null) {
                ImageSaver.getInstance().getBitmaps().remove(bitmap);
            }
        }
        AppCleaner.cleanUp();
    }

    /**
     * A false flag sets the background to 0, which is fully transparent.
     */
    void setHighlightYellow(boolean flag) {
        if (flag)
            countdownText2.setBackgroundColor(0xFFFF00FF);
        else
            countdownText2.setBackgroundColor(0);
    }

    void setHighlightRed(boolean flag) {
        if (flag)
            countdownText2.setBackgroundColor(0xFFFF0000);
        else
            countdownText2.setBackgroundColor(0);
    }

    // Set when a picture was captured while the activity was in the background
    private boolean isFlashOn = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.e("fijwoifjweiojfiewj " + hasFocus);
        // This runs only for a capture flagged while in the background. It clears the flag and the
        // capture state and asks for a new frame so the preview resumes.
        if (isForeground && isFlashOn) {
            isFlashOn = false;
            captureInProgress = false;
            cameraReady = false;
            Logger.e("resquest " + hasFocus);
            if (previewView != null) {
                previewView.requestRender();
            }
        }
    }

    @Override
    public void onBitmapReady(Bitmap bm) {
        try {
            // Any exception here is logged and swallowed, so a bad frame never propagates out of
            // the callback.
            if (null != bm && !bm.isRecycled()) {
                // A capture that arrives while the activity is in the background is flagged, so
                // the next window-focus change in the foreground can reset the capture state.
                if (!isForeground) {
                    isFlashOn = true;
                }
                // During recording the capture flags are left alone, so a frame delivered
                // mid-recording does not end the recording state.
                if (!AppState.isRecording) {
                    captureInProgress = false;
                    cameraReady = false;
                }
                Logger.e("SAVED CAPTUREDPICTURE onCapturedFilteredBitmap " + focusing + " " + ((bm == null || bm.isRecycled() == true) ? false : true));
                AppState.lastBitmap = bm;
                // Only non-NORMAL quality levels reprocess the bitmap, using a plain Filter with
                // no rotation or flips.
                if (AppState.qualityLevel != AppState.Quality.NORMAL) {
                    previewView.processBitmap(bm, null, new CameraEngineView(new Filter()), Rotation.NORMAL, false, false);
                }
                AppCleaner.cleanUp();
            } else {
                // A null or recycled bitmap clears the preview instead of being stored.
                this.previewView.clearPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("onCapturedFilteredBitmap error " + e.getLocalizedMessage());
        }
    }

    /**
     * Holds the original, secondary and preview bitmaps of one capture. New bundles start enabled.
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

    private SharedFilterManager filterManager;

    @Override
    protected void onGuideModeChanged(CameraGuide.CameraEvent cmd) {
        switch (cmd) {
            case CAMERA_SHOW_FILTER:
                onClickView(bottomLayout2);
                break;
            case CAMERA_CHANGE_CAMERA: {
                switchCamera();
            }
            break;
            case CAMERA_SWITCH_FILTER: {
                if (filterManager != null && guideFragment != null && guideFragment.getCurrentGuide() != null) {
                    if (guideFragment.getCurrentGuide().getEvent() == CameraGuide.CameraEvent.SWITCH_FORWARD) {
                        filterManager.switchFilterForward(true);
                    } else if (guideFragment.getCurrentGuide().getEvent() == CameraGuide.CameraEvent.SWITCH_BACKWARD) {
                        filterManager.switchFilterBackward(true);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onPlayServicesMissing() {
        // Without Play services the screen closes right after the base handling.
        super.onPlayServicesMissing();
        finish();
    }

    @Override
    protected void onPermissionsGranted(int access) {
        super.onPermissionsGranted(access);
        isMenuOpen = false;

        // The access code tells which request was granted. Code 11 saves the captures that were
        // held back while file permission was pending.
        if (access == 11) {
            Logger.e("kang permission FILE all granted2");
            // Save the pending captures off the main thread
            c_2.a(new e_2<Object>() {
                @Override
                public void a(d_2<Object> emitter) {
                    // A successful save completes the stream. A failed one signals an error with a
                    // null value. Either way the result reaches jpegCallback on the thread chosen
                    // by the later operator.
                    if (saveCapturedBitmaps(pendingBitmap, pendingSecondary, filterBitmap, ActivityCameraInternal.this)){
                        emitter.k_();
                    }else {
                        emitter.a(null);
                    }
                    // The pending captures are cleared after the save attempt whether it succeeded
                    // or not, so the bitmaps are not kept by the activity once they have been
                    // handed off.
                    pendingBitmap = null;
                    pendingSecondary = null;
                    filterBitmap = null;

                }
            })
                    .b(a.b.h.a_2.b())
                    .a(a.b.a.b.a_2.a())
                    .a(jpegCallback);

        } else if (access == 12) {
            openGallery(false);
        } else if (access == 10) {
            disableOrientation();
        } else if (access == 3) {
            saveCameraFirstFlag();
        } else if (access == 4) {
            // The recording is toggled and the shutter is put in PAUSE mode with touch animation
            // enabled.
            toggleVideoRecording(false);
            if (videoShutter != null) {
                videoShutter.setTouchAnimation(true);
                videoShutter.setMode(VideoShutterView.ShutterMode.PAUSE);
            }
        }
    }

    @Override
    protected void onPermissionsRetry(int access, ArrayList<String> any, ArrayList<String> never, boolean isCamera) {
        super.onPermissionsRetry(access, any, never, isCamera);

        // If file permission is refused, the held captures are dropped and the capture flags reset
        // so a new shot can start. The guide is marked not shown only when a capture is not being
        // kept and an active guide is on screen.
        if (access == 11) {
            Logger.e("kang permission FILE cancel");
            isMenuOpen = false;
            pendingBitmap = null;
            pendingSecondary = null;
            filterBitmap = null;
            captureInProgress = false;
            cameraReady = false;
            if (!AppState.keepCapturedBitmap && isGuideShowing() && guideFragment.isActive()) {
                guideShown = false;
            }
            completeProgress();
        }
    }

    // Linear interpolation from min to max in five steps
    protected float lerp(int i, float min, float max) {
        // No clamping is done. With min 0 and max 10, i = 2 gives 4, i = 5 gives max, and i = 7
        // gives 14.
        return min + i * (max - min) / 5f;
    }

    private void refreshOverlays() {
        updateGridMode();
        resetTimerUi();
    }

    // Toggles visibility of the selected overlays
    private void toggleOverlay() {
        // Flips the current panel state, always with animation.
        setPanelsVisible(!focusLockedFlag, true);
    }

    private void animateBottomBar(final boolean show) {
        if (bottomBar2 != null) {
            if (show) {
                bottomBar2.setVisibility(View.VISIBLE);
                // On show, the bar slides from its full layout height back to zero translation. On
                // hide, it slides down by its height and then becomes GONE. Either way it is
                // disabled while moving and enabled again at the end.
                ValueAnimator animator = ValueAnimator.ofFloat(bottomBar2.getLayoutParams().height, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        if (bottomBar2 != null)
                            bottomBar2.setTranslationY(value);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animation.removeAllListeners();
                        bottomBar2.setEnabled(true);
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                        if (bottomBar2 != null)
                            bottomBar2.setEnabled(false);
                    }
                });
                // Both directions take 100 ms.
                animator.setDuration(100);
                animator.start();
            } else {
                ValueAnimator animator = ValueAnimator.ofFloat(0, bottomBar2.getLayoutParams().height);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        if (bottomBar2 != null)
                            bottomBar2.setTranslationY(value);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animation.removeAllListeners();
                        bottomBar2.setEnabled(true);
                        bottomBar2.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                        if (bottomBar2 != null)
                            bottomBar2.setEnabled(false);
                    }
                });
                animator.setDuration(100);
                animator.start();
            }
        }
    }

    private void updateRecordingLabel(boolean visible, boolean animation) {
        if (animation) {
            if (visible) {
                // The label is changed only in video mode with an active preview, and only when
                // its visibility actually differs, so a fade never restarts on a label already in
                // that state.
                if (captureMode.isVideo() && previewView != null && previewView.isPreviewActive() && infiniteRecordText != null && infiniteRecordText.getVisibility() != View.VISIBLE) {
                    infiniteRecordText.setVisibility(View.VISIBLE);
                    infiniteRecordText.startAnimation(AnimationUtils.loadAnimation(ActivityCameraInternal.this, R.anim.fade_in));
                }
            } else {
                if (captureMode.isVideo() && previewView != null && previewView.isPreviewActive() && previewView.isPreviewReady() && infiniteRecordText != null && infiniteRecordText.getVisibility() == View.VISIBLE) {
                    infiniteRecordText.setVisibility(View.INVISIBLE);
                    infiniteRecordText.startAnimation(AnimationUtils.loadAnimation(ActivityCameraInternal.this, R.anim.fade_out));
                }
            }
        } else {
            if (visible) {
                if (captureMode.isVideo() && previewView != null && previewView.isPreviewActive() && previewView.isPreviewReady() && infiniteRecordText != null && infiniteRecordText.getVisibility() != View.VISIBLE)
                    infiniteRecordText.setVisibility(View.VISIBLE);
            } else {
                if (captureMode.isVideo() && previewView != null && previewView.isPreviewActive() && previewView.isPreviewReady() && infiniteRecordText != null && infiniteRecordText.getVisibility() == View.VISIBLE)
                    infiniteRecordText.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setPanelsVisible(boolean flag, boolean animation) {
        // A true flag shows the bottom panel and hides the second overlay, and disables the beauty
        // and mode buttons. A false flag does the reverse.
        focusLockedFlag = flag;
        if (focusLockedFlag) {
            if (animation) {
                ValueAnimator alphaIn = ValueAnimator.ofFloat(bottomPanel2.getAlpha(), 1);
                alphaIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (bottomPanel2 != null) {
                            float value = (Float) animation.getAnimatedValue();
                            bottomPanel2.setAlpha(value);
                        }
                    }
                });
                ValueAnimator alphaOut = ValueAnimator.ofFloat(overlayLayout2.getAlpha(), 0);
                alphaOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (overlayLayout2 != null) {
                            float value = (Float) animation.getAnimatedValue();
                            overlayLayout2.setAlpha(value);
                        }
                    }
                });
                if (alphaIn != null && alphaOut != null) {
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(250);
                    // While the filter fragment is visible, only the bottom panel's alpha is
                    // animated, and the overlay keeps its current alpha.
                    if (isFilterFragmentVisible()) {
                        set.playTogether(alphaIn);
                    } else {
                        if (alphaOut != null) {
                            set.playTogether(alphaIn, alphaOut);
                        } else {
                            set.playTogether(alphaIn);
                        }
                    }
                    set.setInterpolator(new AccelerateDecelerateInterpolator());
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            if (bottomPanel2 != null)
                                bottomPanel2.setEnabled(true);
                            animating = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (bottomPanel2 != null)
                                bottomPanel2.setEnabled(true);

                            animating = false;
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            // animating stays true from start until end or cancel. Buttons are
                            // re-enabled in those callbacks, not when the animation starts.
                            animating = true;
                            if (beautyButton != null)
                                beautyButton.setEnabled(false);
                            if (modeButton != null)
                                modeButton.setEnabled(false);
                        }
                    });
                    set.start();
                }
            } else {
                if (overlayLayout2 != null) {
                    overlayLayout2.setAlpha(0f);
                }
                if (bottomPanel2 != null) {
                    bottomPanel2.setAlpha(1f);
                }
                if (bottomPanel2 != null)
                    bottomPanel2.setEnabled(true);
                // The non-animated path applies the same final alphas and enabled states that the
                // animated path reaches at its end.
                if (beautyButton != null)
                    beautyButton.setEnabled(false);
                if (modeButton != null)
                    modeButton.setEnabled(false);
            }
        } else {
            if (animation) {
                ValueAnimator alphaOut = ValueAnimator.ofFloat(bottomPanel2.getAlpha(), 0);
                alphaOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (bottomPanel2 != null) {
                            float value = (Float) animation.getAnimatedValue();
                            bottomPanel2.setAlpha(value);
                        }
                    }
                });
                ValueAnimator alphaIn = ValueAnimator.ofFloat(overlayLayout2.getAlpha(), 1);
                alphaIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (overlayLayout2 != null) {
                            float value = (Float) animation.getAnimatedValue();
                            overlayLayout2.setAlpha(value);
                        }
                    }
                });
                if (alphaOut != null) {
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(250);
                    if (isFilterFragmentVisible()) {
                        set.playTogether(alphaOut);
                    } else {
                        if (alphaIn != null) {
                            set.playTogether(alphaOut, alphaIn);
                        } else {
                            set.playTogether(alphaOut);
                        }
                    }
                    set.setInterpolator(new AccelerateDecelerateInterpolator());
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            // On hide, the beauty and mode buttons are re-enabled only if the
                            // filter fragment is not visible at that moment.
                            if (!isFilterFragmentVisible()) {
                                if (beautyButton != null)
                                    beautyButton.setEnabled(true);
                                if (modeButton != null)
                                    modeButton.setEnabled(true);
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            if (!isFilterFragmentVisible()) {
                                if (beautyButton != null)
                                    beautyButton.setEnabled(true);
                                if (modeButton != null)
                                    modeButton.setEnabled(true);
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            animating = true;
                            if (bottomPanel2 != null)
                                bottomPanel2.setEnabled(false);
                        }
                    });
                    set.start();
                }
            } else {
                if (bottomPanel2 != null)
                    bottomPanel2.setEnabled(false);
                if (beautyButton != null)
                    beautyButton.setEnabled(true);
                if (modeButton != null)
                    modeButton.setEnabled(true);
                if (bottomPanel2 != null) {
                    bottomPanel2.setAlpha(0f);
                }
                if (overlayLayout2 != null) {
                    overlayLayout2.setAlpha(1f);
                }
            }
        }

        // The filter overlay follows the panel state only when the last selected filter exists and
        // is not highlighted.
        if (isFilterFragmentVisible() && filterManager != null) {
            FilterVo filterVo = filterManager.getLastSelected();
            if (filterVo != null && !filterVo.isHighlighted())
                filterFragment.setOverlayVisible(!focusLockedFlag, true);
        }

        // The recording label is hidden when the panel opens or when the filter fragment is
        // visible, and shown otherwise. The animation flag is passed through to
        // updateRecordingLabel.
        if (animation) {
            if (flag) {
                updateRecordingLabel(false, true);
            } else {
                if (isFilterFragmentVisible()) {
                    updateRecordingLabel(false, true);
                } else {
                    if (!isFilterFragmentVisible()) {
                        updateRecordingLabel(true, true);
                    }
                }
            }
        } else {
            if (flag) {
                updateRecordingLabel(false, false);
            } else {
                if (isFilterFragmentVisible()) {
                    updateRecordingLabel(false, false);
                } else {
                    if (!isFilterFragmentVisible()) {
                        updateRecordingLabel(true, false);
                    }
                }
            }
        }

        // Message 91001 is sent only while focusLockedFlag is set, 400000 ms (400 s) after the
        // latest change. Any earlier pending copy is removed first, so each call restarts that
        // delay.
        if (handler != null && handler.hasMessages(91001)) {
            handler.removeMessages(91001);
        }
        if (focusLockedFlag && handler != null) {
            handler.sendEmptyMessageDelayed(91001, 400000);
        }
    }

}
