package com.cysavan.android.gpulumera.camera;

import a.b.c_2;
import a.b.d_2;
import a.b.e_2;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.view.GLRenderer;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.BeautyFilter;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.anim.builder.AnimationBuilder;
import com.elvaren.base.anim.builder.AnimationType;
import com.elvaren.base.anim.effect.FadeInAnimator;
import com.elvaren.base.layout.ScreenScaler;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.log.Logger;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.teacorp.foodcam.R;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate {
    protected ScaleRelativeLayout filterPanel;
    protected ScaleRelativeLayout bottomLayout2;
    protected RelativeLayout bottomLayout3;
    protected RelativeLayout overlayLayout;

    protected ScaleRotateImageView secondaryButton;

    protected NumberSeekbar beautySeekbar;

    protected VideoShutterView videoShutter;

    protected LetterSpacingTextView filterLabel;

    protected VerticalSeekBar brightnessSeekBar;

    protected FilterFragment filterFragment = null;
    protected RelativeLayout cameraTopPanel;

    protected RotateImageView cameraTopIcon;

    protected TextView cameraTopLabel;

    protected ScaleLinearLayout cameraMidPanel;

    protected RotateImageView cameraMidIcon;
    protected CaptureMode captureMode = CaptureMode.CAMERA;

    enum SizeFitMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }

    /**
     * This holds up to three bitmaps. active starts out true.
     */
    private class BitmapHolder {
        public boolean active = true;
        public Bitmap primary;
        public Bitmap secondary;
        public Bitmap tertiary;

        public BitmapHolder(Bitmap primary, Bitmap secondary, Bitmap tertiary) {
            this.primary = primary;
            this.secondary = secondary;
            this.tertiary = tertiary;
        }
    }

    public static enum CaptureMode {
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

    private ImageView fadeImageView;
    private int cameraIndex;
    private int captureDelayMode;
    private LetterSpacingTextView bottomBarText;
    private View bottomBarView;

    private RelativeLayout overlayLayout2;
    private View bottomAnchorView;

    private float beautyLevel = 0f;

    private RelativeLayout dummyLayout;

    private ScaleRotateImageView videoCancelButton;
    private ScaleRelativeLayout bottomOverlay;
    private TextView galleryLabel;
    private TextView bottomLabel;
    private RelativeLayout bottomPanel;
    private CameraListener cameraListener;
    private SharedFilterManager filterManager;
    private BeautyFilter beautyFilter;

    @Override
    protected Camera.Size findPreviewSize(List<Camera.Size> sizeList, int sWidth, int sHeight, PicRatio picRatio) {
        return super.findPreviewSize(sizeList, sWidth, sHeight, picRatio);
    }

    /**
     * A value of true restores still-photo mode: the secondary button is shown, the preview is
     * STILL_IMAGE, and a video-from-camera mode returns to CAMERA. A value of false switches to
     * the VIDEO preview.
     */
    private void setVideoMode(boolean value, boolean inAnim) {
        if (value) {
            secondaryButton.clearAnimation();
            secondaryButton.setVisibility(View.VISIBLE);

            // With animation, the secondary button fades in over 500 ms while the video shutter
            // stays visible in NORMAL mode. Without animation, the views are switched instantly.
            if (inAnim) {
                videoShutter.setAlpha(1f);
                videoShutter.setVisibility(View.VISIBLE);
                videoShutter.setMode(VideoShutterView.ShutterMode.NORMAL);
                secondaryButton.setAlpha(0f);
                secondaryButton.animate().setDuration(500).alpha(1f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The button is disabled while it fades, so taps during the 500 ms are
                        // ignored. onAnimationEnd enables it again.
                        if (secondaryButton != null) secondaryButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (secondaryButton != null) {
                            secondaryButton.setVisibility(View.VISIBLE);
                            secondaryButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            } else {
                animateViews(true, secondaryButton);
                animateViews(false, videoShutter);
            }

            if (previewView != null) {
                previewView.setDisablePreview(false);
                previewView.setPreviewMode(GLRenderer.PreviewMode.STILL_IMAGE);
            }

            if (captureMode == CaptureMode.CAMERA || captureMode == CaptureMode.VIDEO_FROM_CAMERA) {
                captureMode = CaptureMode.CAMERA;
            }
        } else {

            if (inAnim) {
                if (videoShutter != null) {
                    videoShutter.setVisibility(View.VISIBLE);
                    videoShutter.setAlpha(1f);
                    videoShutter.setMode(VideoShutterView.ShutterMode.SHOW);
                }
                secondaryButton.setAlpha(1f);
                secondaryButton.animate().setDuration(500).alpha(0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (secondaryButton != null) secondaryButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (secondaryButton != null) {
                            // The button only becomes GONE after the fade-out ends, so it stays
                            // laid out while fading.
                            secondaryButton.setVisibility(View.GONE);
                            secondaryButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            } else {
                animateViews(true, videoShutter);
                animateViews(false, secondaryButton);
            }

            if (previewView != null) {
                previewView.setDisablePreview(false);
                previewView.setPreviewMode(GLRenderer.PreviewMode.VIDEO);
            }

            // Only CAMERA moves to VIDEO_FROM_CAMERA. Any other mode is kept.
            if (captureMode == CaptureMode.CAMERA) captureMode = CaptureMode.VIDEO_FROM_CAMERA;
        }
    }

    /**
     * Visible means alpha 1 and VISIBLE. Hidden means alpha 0 and GONE. Any running animation is
     * cleared first, so it cannot override the new state.
     */
    private void animateViews(boolean visible, View... views) {
        if (visible) {
            applyViewState(1f, View.VISIBLE, views);
        } else {
            applyViewState(0f, View.GONE, views);
        }
    }

    private void applyViewState(float alpha, int visibility, View... views) {
        // A null or empty array, and any null entries in it, are skipped.
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    view.clearAnimation();
                    view.setAlpha(alpha);
                    view.setVisibility(visibility);
                }
            }
        }
    }

    @Override
    protected void checkSavePath() {
        // A guide waiting on the camera change event is dismissed when the save path is checked.
        if (guideFragment != null && guideFragment.getCurrentEvent() == GuideFragment.CameraEvent.CAMERA_CHANGE_CAMERA) {
            guideFragment.dismiss();
        }

        // Touch animation on the shutter is only enabled in a video mode.
        if (captureMode != null && captureMode.isVideo() && videoShutter != null)
            videoShutter.setTouchAnimation(true);
    }

    /**
     * Analytics are only sent for still captures. Any exception from the filter manager is printed
     * and swallowed, so the capture still continues.
     */
    private void prepareCapture() {
        if (!captureMode.isVideo()) {
            try {
                if (filterManager != null) {
                    filterManager.prepare();

                    FilterVo filter = filterManager.getCurrentFilter();
                    boolean favorite = false;

                    if (filter != null) {
                        // A non-original filter counts as favorite, and only then is the shot
                        // analytics event sent.
                        favorite = filter.isOriginal() ? false : true;

                        if (filterManager.isCustomFilter(filter.getId())) {
                        } else {
                            if (filterManager.getFilterList() != null) {
                                int idx = filterManager.getFilterList().indexOf(filter);

                                if (idx >= 0) {
                                    String indexText = "" + idx;
                                }
                            }
                        }
                    }

                    if (favorite) {
                        sendShotAnalytics(false);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (filterManager != null) {
            filterManager.onTrigger(FilterManager.FilterTrigger.SHOT);
            // A null capture mode is reported as "Unknown".
            String mode = captureMode == null ? "Unknown" : (captureMode.isVideo() ? "Video" : "Camera");

            sendImpressionAnalytics(mode);
        }

        // A delay mode of 0 captures immediately. Any other value is posted to the handler as
        // message 112, with the delay mode in arg1.
        if (captureDelayMode == 0) {
            if (focusCircleView != null) focusCircleView.setFocusState(300);
            takePicture();
        } else if (handler != null) {
            // If a 112 message is already queued, nothing is posted, so repeated taps cannot queue
            // several delayed captures.
            if (handler.hasMessages(112)) return;

            Message msg = Message.obtain();
            msg.what = 112;
            msg.arg1 = captureDelayMode;
            handler.sendMessage(msg);
        }
    }

    public boolean isCapturing() {
        return captureInProgress;
    }

    @TargetApi(23)
    protected void takePicture() {
        // Stop here if a capture is already running or there is no camera yet. captureInProgress
        // is set to true before the asynchronous capture starts, so a second shutter tap cannot
        // start an overlapping capture.
        if (captureInProgress || cameraView == null || cameraView.getController() == null
                || cameraView.getController().getCamera() == null) return;

        if (isFilterFragmentVisible()) {
            filterFragment.hide();
        }

        cameraReady = false;
        captureInProgress = true;

        // This keeps lastCameraId and AppState.photoCount equal to deviceRotation. They are only
        // written when photoCount differs from it.
        if (AppState.photoCount != deviceRotation) {
            lastCameraId = deviceRotation;
            AppState.photoCount = deviceRotation;
        }

        Logger.e(" !! pic go : ");


        AppCleaner.clean();

        // Pending 5861 and 5862 messages are removed before capturing, so they cannot run while
        // the picture is being taken.
        if (handler != null) {
            handler.removeMessages(5861);
            handler.removeMessages(5862);
        }

        // A custom capture is needed when AppState.isPaused is set or the camera width exceeds its
        // height. NORMAL quality and the back-camera device check below can also force it, but
        // nothing here clears it once it is set.
        boolean needCustom = (AppState.isPaused || AppState.cameraWidth > AppState.cameraHeight) ? true : false;

        if (AppState.qualityLevel == AppState.Quality.NORMAL) needCustom = true;

        // The back camera of Sol Prime devices always takes the option-based capture path
        try {
            if (cameraView.getController().isBackCamera() && com.cysavan.android.gpulumera.util.Util.isSolPrimeDevice()) {
                needCustom = true;
            }
        } catch (Exception e) {
        }

        // The saved mode is restored after the path has been chosen, so it has no effect on
        // needCustom.
        restoreSavedMode();

        // The custom path captures through takePictureWithOptions with the sound, capture option
        // and camera-facing flags. The other path captures through pictureCallback. Both report
        // through captureCallback.
        if (needCustom) {
            c_2.a(new e_2<Object>() {
                @Override
                public void a(d_2<Object> e) {
                    boolean noShutter = false;
                    try {
                        // The no-shutter flag is only taken from AppState.backCaptureFlag for the
                        // back camera. If that check throws, the flag stays false and the capture
                        // still goes ahead.
                        if (cameraView.getController().isBackCamera()) noShutter = AppState.backCaptureFlag;
                    } catch (Exception e1) {
                    }
                    Logger.e("casey capture start " + cameraView.getController().getCameraId() + " " + cameraIndex + " " + noShutter);
                    cameraView.takePictureWithOptions(ActivityCameraInternal.this, AppState.soundEnabled, AppState.captureOption, cameraView.getController().isBackCamera(), noShutter);
                }
            }).b(a.b.h.a_2.a()).a(a.b.a.b.a_2.a()).a(captureCallback);

        } else {
            c_2.a(new e_2<Object>() {
                @Override
                public void a(d_2<Object> e) {
                    cameraView.takePicture(ActivityCameraInternal.this, pictureCallback);
                }
            }).b(a.b.h.a_2.a()).a(a.b.a.b.a_2.a()).a(captureCallback);
        }
    }


    /**
     * The field is cleared before initFilterCamera runs. The listener then receives whatever
     * initFilterCamera has stored in the field, which may be null.
     */
    private void releaseFilterManager() {
        Logger.e("robin loading");
        filterManager.release(false, true);

        SharedFilterManager.warmUp(this);
        filterManager = null;
        initFilterCamera();

        if (cameraListener != null) cameraListener.setFilterTestManager(filterManager);
    }

    @Override
    protected void onRatioClicked() {
        super.onRatioClicked();

        if (isFilterFragmentVisible()) {
            filterFragment.hide();
        }

        // The ratio cycles 1x1 → 4x3 → full → 1x1. If full is not supported, 4x3 goes straight
        // back to 1x1. Any other ratio value is left unchanged.
        switch (picRatio) {
            case PIC_1X1:
                applyPicRatio(PicRatio.PIC_4X3);
                break;
            case PIC_4X3:
                if (ratioSupported) {
                    applyPicRatio(PicRatio.PIC_FULL);
                } else {
                    applyPicRatio(PicRatio.PIC_1X1);
                }
                break;
            case PIC_FULL:
                applyPicRatio(PicRatio.PIC_1X1);
                break;
        }
    }

    @Override
    protected void onCameraSwitched() {
        super.onCameraSwitched();

        if (cameraView != null && cameraView.getController() != null && cameraView.getController().isBackCamera()) {
            // The back camera defaults to level 0, which turns beauty off. If the key has never
            // been stored, the level is forced to 0.
            int beautyLevelValue = prefs.getInt("beautyLevelBack", 0);

            if (!prefs.contains("beautyLevelBack")) {
                beautyLevelValue = 0;
            }

            // Level 0 disables the beauty filter instead of applying a zero level. Other levels
            // are passed to scaleLevel with the bounds 0 and 1.
            if (beautyLevelValue == 0) {
                beautyFilter.setEnabled(false);
            } else {
                beautyFilter.setEnabled(true);
                beautyFilter.setLevel(scaleLevel(beautyLevelValue, 0f, 1f));
            }

            beautySeekbar.setValue(beautyLevelValue, true);
        } else if (cameraView != null && !cameraView.getController().isBackCamera()) {
            int beautyLevelValue = prefs.getInt("beautyLevel", 3);

            if (beautyLevelValue == 0) {
                beautyFilter.setEnabled(false);
            } else {
                beautyFilter.setEnabled(true);
                beautyFilter.setLevel(scaleLevel(beautyLevelValue, 0f, 1f));
            }

            beautySeekbar.setValue(beautyLevelValue, true);
        }

        // Panels are hidden after every camera switch.
        setPanelsVisible(false, true);

    }

    @Override
    protected void onLayoutAdjusted(int ScaledH, int bottomH, boolean needResize, int extraH, int totalBottomH) {
        super.onLayoutAdjusted(ScaledH, bottomH, needResize, extraH, totalBottomH);
        // The whole layout pass runs inside one try block. The first exception is logged and every
        // later step is skipped, so views can be left partly sized.
        try {
            bottomLayout3.setVisibility(View.VISIBLE);
            overlayLayout.setVisibility(View.VISIBLE);
            ScreenScaler.setHeight(AppState.navBarHeight, bottomBarView);

            // Without bottom resizing, the bottom layout sits above the dummy soft-key view. With
            // it, the layout aligns to the parent bottom, and the dummy view takes the navigation
            // bar height instead.
            if (!AppState.needBottomResize) {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) bottomLayout3.getLayoutParams();
                param.addRule(RelativeLayout.ABOVE, R.id.dummy_softkey);
                bottomLayout3.setLayoutParams(param);
            } else {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) bottomLayout3.getLayoutParams();
                param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                bottomLayout3.setLayoutParams(param);
                dummyLayout.getLayoutParams().height = AppState.navBarHeight;
            }

            bottomLayout3.getLayoutParams().height = AppState.bottomAreaHeight;

            if (filterPanel != null) {
                // isSmall is true when the panel is taller than half the bottom area. Only when it
                // is not does the overlay get a fixed half height. For example, a bottomAreaHeight
                // of 400 gives an overlay of 200.
                boolean isSmall = filterPanel.getHeight() > AppState.bottomAreaHeight / 2 ? true : false;

                Logger.e("robin isSmall ??? : " + isSmall);
                if (!isSmall) {
                    RelativeLayout.LayoutParams seekBarParam = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();
                    seekBarParam.height = AppState.bottomAreaHeight / 2;
                    overlayLayout.setLayoutParams(seekBarParam);
                }
            }

            View view = findViewById(R.id.ly_filter_fragment);
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // The filter fragment sits half a bottom area plus the navigation bar above the
            // bottom. For example, 400/2 + 96 gives a margin of 248.
            param.bottomMargin = AppState.needBottomResize ? (AppState.bottomAreaHeight / 2 + AppState.navBarHeight) : (AppState.bottomAreaHeight / 2 + AppState.navBarHeight);
            findViewById(R.id.ly_filter_fragment).setLayoutParams(param);

            param = (ViewGroup.MarginLayoutParams) overlayLayout2.getLayoutParams();
            // When the bottom layout is aligned to the parent bottom, the navigation bar height is
            // subtracted from the margin. For example, 400 - 96 = 304, against 400 otherwise.
            param.bottomMargin = AppState.needBottomResize ? (AppState.bottomAreaHeight - AppState.navBarHeight) : AppState.bottomAreaHeight;
            overlayLayout2.setLayoutParams(param);
            bottomPanel.getLayoutParams().height = AppState.bottomAreaHeight / 2;

            // The button is measured unconstrained (0, 0) so that its natural width is known
            // before layout.
            secondaryButton.measure(0, 0);
            int bottomMargin = secondaryButton.getMeasuredWidth();

            // The side width is a quarter of what is left after the button. For example, (1080 -
            // 200) / 4 = 220.
            int margin = (int) ((AppState.screenSize.x - bottomMargin) / 4f);

            ScreenLayout sLayout = cameraSetting;
            ScreenLayout.applyWidth(margin, filterPanel, bottomLayout2, bottomOverlay);
            sLayout.applyFont(FontHolder.defaultFont, R.dimen.di_23, filterLabel);

            // Margins and paddings are only overridden when the screen layout reports that a
            // resize is needed. Otherwise the XML values stay.
            if (sLayout.needResize()) {
                Logger.e("robin is need resize");
                param = (ViewGroup.MarginLayoutParams) secondaryButton.getLayoutParams();
                int marginSize = (int) sLayout.getDimension(R.dimen.di_5);
                param.setMargins(marginSize, marginSize, marginSize, marginSize);
                secondaryButton.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) videoShutter.getLayoutParams();
                marginSize = (int) sLayout.getDimension(R.dimen.di_5);
                param.setMargins(marginSize, marginSize, marginSize, marginSize);
                videoShutter.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) galleryLabel.getLayoutParams();
                marginSize = (int) sLayout.getDimension(R.dimen.di_6);
                param.topMargin = marginSize;
                galleryLabel.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) bottomLabel.getLayoutParams();
                param.topMargin = marginSize;
                bottomLabel.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) bottomBarText.getLayoutParams();
                param.topMargin = marginSize;
                bottomBarText.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) extraButton.getLayoutParams();
                param.topMargin = (int) sLayout.getDimension(R.dimen.di_2);
                param.leftMargin = (int) sLayout.getDimension(R.dimen.di_2);
                extraButton.setLayoutParams(param);

                int paddingSize = (int) sLayout.getDimension(R.dimen.di_10);
                extraButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

                param = (ViewGroup.MarginLayoutParams) videoCancelButton.getLayoutParams();
                param.topMargin = (int) sLayout.getDimension(R.dimen.di_2);
                param.leftMargin = (int) sLayout.getDimension(R.dimen.di_2);
                videoCancelButton.setLayoutParams(param);
                videoCancelButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

                param = (ViewGroup.MarginLayoutParams) cameraTopPanel.getLayoutParams();
                param.leftMargin = (int) sLayout.getDimension(R.dimen.di_6);
                cameraTopPanel.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) ratioButton.getLayoutParams();
                param.topMargin = (int) sLayout.getDimension(R.dimen.di_2);
                ratioButton.setLayoutParams(param);
                ratioButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

                param = (ViewGroup.MarginLayoutParams) switchCamButton.getLayoutParams();
                param.topMargin = (int) sLayout.getDimension(R.dimen.di_2);
                param.rightMargin = (int) sLayout.getDimension(R.dimen.di_2);
                switchCamButton.setLayoutParams(param);
                switchCamButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

                paddingSize = (int) sLayout.getDimension(R.dimen.bottom_btn_margin_lr);
                int paddingSize2 = (int) sLayout.getDimension(R.dimen.di_2);

                filterPanel.setPadding(paddingSize, paddingSize2, filterPanel.getPaddingRight(), filterPanel.getPaddingBottom());
                bottomLayout2.setPadding(bottomLayout2.getPaddingLeft(), paddingSize2, paddingSize, bottomLayout2.getPaddingBottom());

                galleryLabel.setPadding(galleryLabel.getPaddingLeft(), galleryLabel.getPaddingTop(), galleryLabel.getPaddingRight(), paddingSize2);
                bottomLabel.setPadding(bottomLabel.getPaddingLeft(), bottomLabel.getPaddingTop(), bottomLabel.getPaddingRight(), paddingSize2);

                bottomOverlay.setPadding(paddingSize, paddingSize2, bottomOverlay.getPaddingRight(), bottomOverlay.getPaddingBottom());
                bottomBarText.setPadding(bottomBarText.getPaddingLeft(), bottomBarText.getPaddingTop(), bottomBarText.getPaddingRight(), paddingSize2);
            }

            // The button width is the larger of the panel's inner width and the bottom area minus
            // the offset. For example, max(220 - 20 - 20, 400 - 40) = 360.
            float btnWidth = Math.max(margin - filterPanel.getPaddingLeft() - filterPanel.getPaddingRight(), AppState.bottomAreaHeight - AppState.bottomOffset);
            // The beautyLevel field holds the anchor height in pixels here. For example, 1920 -
            // 360 - 40 = 1520, which is then truncated to int.
            beautyLevel = AppState.screenSize.y - btnWidth - AppState.bottomOffset;
            ScreenScaler.setHeight((int) beautyLevel, bottomAnchorView);
            ScreenScaler.setHeight((int) sLayout.getDimension(R.dimen.fragment_filter_seekbar_exposure_height), brightnessSeekBar);
        } catch (Exception e) {
            Logger.e("adjust layout e : " + e.toString());
        }
    }

    /**
     * The overlay fades in over 80 ms and then fades out through fadeOutOverlay. The view is made
     * visible when the animation starts.
     */
    private void startFadeInAnimation() {
        FadeInAnimator anim = (FadeInAnimator) AnimationType.FadeIn.getAnimator();
        anim.setTargetAlpha(1f);
        AnimationBuilder.with(anim).duration(80).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (fadeImageView != null)
                    fadeImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fadeOutOverlay();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        }).playOn(fadeImageView);
    }

}
