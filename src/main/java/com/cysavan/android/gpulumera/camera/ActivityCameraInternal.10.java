package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.base.BaseCameraFragment.UiTheme;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.android.filter.model.FilterEngines;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;

@TargetApi(17)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate {
    //-----------------------------------------------
    // Inner classes
    enum SizeFitMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }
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
    //=============================================
    // Fields
    // UI elements
    protected ScaleRelativeLayout filterPanel;
    protected ScaleRelativeLayout bottomLayout2;
    protected RelativeLayout bottomLayout3;
    protected RelativeLayout overlayLayout;
    protected ScaleRotateImageView filterImage;
    protected ScaleRotateImageView secondaryButton;
    protected ScaleRotateImageView beautyButton;
    protected NumberSeekbar beautySeekbar;
    protected GuideOverlayView guideOverlay;
    protected VideoShutterView videoShutter;
    protected LetterSpacingTextView filterLabel;
    protected VerticalSeekBar brightnessSeekBar;
    protected ScaleLinearLayout cameraTopTab, cameraMidPanel, bottomBar;
    protected FilterCameraFragment filterFragment = null;
    protected CaptureMode captureMode = CaptureMode.CAMERA;
    // flags
    private boolean isFilterAnimating = false;
    private Animation filterNameAnimation;
    private boolean isIntentPick, cameraModeFlag;
    private ScaleRelativeLayout bottomOverlay;
    private ScaleRotateImageView modeButton;
    private ScaleRotateImageView videoCancelButton;
    private ImageView bottomIcon;
    private TextView bottomLabel;
    private TextView galleryLabel;
    private View backgroundLayout;
    private ImageView loadingIcon;
    private LetterSpacingTextView bottomBarText;
    private TextView beautyLabel2;
    private ImageView albumButton;
    private TextView infiniteRecordText;
    private RelativeLayout bottomPanel;
    // filter (beauty)
    private SharedFilterManager filterManager;
    private FilterEngines beautyFilter;

    //=============================================
    // UI helpers
    @Override
    public void onCameraFailed(final String logMessage) {
        // Without the CAMERA permission the failure is ignored here, so neither the base handling
        // nor the error toast runs.
        if (hasPermissions(new String[]{ Manifest.permission.CAMERA })) {
            super.onCameraFailed(logMessage);

            // In intent-pick or camera-mode launches the activity closes 2 seconds after the
            // toast, matching the toast's 2000ms duration. Otherwise the toast gets duration -1
            // and the activity stays open with its controls disabled.
            if (cameraModeFlag || isIntentPick) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(com.teacorp.foodcam.R.string.error_camera), 2000, false);
                        setControlsEnabled(false);
                        new MessageHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 2000);
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(com.teacorp.foodcam.R.string.error_camera), -1, false);
                        setControlsEnabled(false);
                    }
                });
            }
        }
    }

    /**
     * Every view is null-checked, so this can run before the layout is inflated. Only
     * bottomLayout2 is also dimmed, to 30% alpha, to show the disabled state.
     */
    public void setControlsEnabled(boolean enabled) {
        if(switchCamButton != null) switchCamButton.setEnabled(enabled);
        if(beautySeekbar != null) beautySeekbar.setEnabled(enabled);
        if(cameraTopTab != null) cameraTopTab.setEnabled(enabled);
        if(bottomBar != null) bottomBar.setEnabled(enabled);
        if(cameraMidPanel != null) cameraMidPanel.setEnabled(enabled);
        if(secondaryButton != null) secondaryButton.setEnabled(enabled);
        if(videoShutter != null) videoShutter.setEnabled(enabled);
        if(bottomLayout2 != null) {
            bottomLayout2.setEnabled(enabled);
            bottomLayout2.setAlpha(enabled?1f:0.3f);
        }
        if(brightnessSeekBar != null) brightnessSeekBar.setEnabled(enabled);
    }

    @Override
    public void applyCameraParameters() {
        // Controls are re-enabled on the UI thread once the parameters apply, which undoes
        // setControlsEnabled(false) from an earlier camera failure.
        super.applyCameraParameters();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true);
            }
        });
    }

    @Override
    protected void updateRatioIcon(PicRatio ratio) {
        super.updateRatioIcon(ratio);
        if(ratio == PicRatio.PIC_FULL) {
            if (albumButton != null) albumButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_album_w);
            if (switchCamButton != null) switchCamButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_switch_w);
            if (beautyButton != null) beautyButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_beauty_w);
            if (modeButton != null) modeButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_pictail_w);
            if (bottomIcon != null) bottomIcon.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_filter_w);
            if (extraButton != null) extraButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_more_w);
            if (backgroundLayout != null) backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
            if (infiniteRecordText != null) infiniteRecordText.setTextColor(Color.WHITE);
            if (bottomLabel != null) bottomLabel.setTextColor(Color.WHITE);
            if (galleryLabel != null) galleryLabel.setTextColor(Color.WHITE);
            if (filterImage != null)
                filterImage.setImageResource(captureMode == CaptureMode.CAMERA ? com.teacorp.foodcam.R.drawable.camera_btn_video_w : com.teacorp.foodcam.R.drawable.camera_btn_camera_w);
            if (loadingIcon != null) loadingIcon.setImageResource(com.teacorp.foodcam.R.drawable.video_btn_save_w);
            if (videoCancelButton != null) videoCancelButton.setImageResource(com.teacorp.foodcam.R.drawable.video_btn_cancel_w);
            if (bottomBarText != null) bottomBarText.setTextColor(Color.WHITE);
            if (beautyLabel2 != null) beautyLabel2.setTextColor(Color.WHITE);
            applyUiTheme(UiTheme.WHITE);
        } else if(ratio == PicRatio.PIC_4X3) {
            if (albumButton != null) albumButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_album_b);
            if (switchCamButton != null) switchCamButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_switch_w);
            if (beautyButton != null)
                if (AppState.needBottomResize)
                    beautyButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_beauty_b);
                else
                    beautyButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_beauty_w);
            if (modeButton != null)
                if (AppState.needBottomResize)
                    modeButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_pictail_b);
                else
                    modeButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_pictail_w);
            if (bottomIcon != null) bottomIcon.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_filter_b);
            if (extraButton != null) extraButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_more_w);
            if (backgroundLayout != null) backgroundLayout.setBackgroundColor(Color.WHITE);
            if (infiniteRecordText != null) infiniteRecordText.setTextColor(Color.WHITE);
            if (bottomLabel != null) bottomLabel.setTextColor(AppState.defaultColor);
            if (galleryLabel != null) galleryLabel.setTextColor(Color.BLACK);
            if (filterImage != null)
                filterImage.setImageResource(captureMode == CaptureMode.CAMERA ? com.teacorp.foodcam.R.drawable.camera_btn_video_b : com.teacorp.foodcam.R.drawable.camera_btn_camera_b);
            if (loadingIcon != null) loadingIcon.setImageResource(com.teacorp.foodcam.R.drawable.video_btn_save_b);
            if (videoCancelButton != null) videoCancelButton.setImageResource(com.teacorp.foodcam.R.drawable.video_btn_cancel_w);
            if (bottomBarText != null) bottomBarText.setTextColor(AppState.defaultColor);
            if (beautyLabel2 != null) beautyLabel2.setTextColor(AppState.needBottomResize?Color.BLACK:Color.WHITE);
            applyUiTheme(AppState.needBottomResize?UiTheme.GRAY:UiTheme.WHITE);
        } else if(ratio == PicRatio.PIC_1X1) {
            if (albumButton != null) albumButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_album_b);
            if (switchCamButton != null) switchCamButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_switch_b);
            if (beautyButton != null)
                if (AppState.isSmallScreen)
                    beautyButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_beauty_w);
                else
                    beautyButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_beauty_b);
            if (modeButton != null)
                if (AppState.isSmallScreen)
                    modeButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_pictail_w);
                else
                    modeButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_pictail_b);
            if (bottomIcon != null) bottomIcon.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_filter_b);
            if (extraButton != null) extraButton.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_more_b);
            if (backgroundLayout != null) backgroundLayout.setBackgroundColor(Color.WHITE);
            if (infiniteRecordText != null) infiniteRecordText.setTextColor(AppState.defaultColor);
            if (bottomLabel != null) bottomLabel.setTextColor(AppState.defaultColor);
            if (galleryLabel != null) galleryLabel.setTextColor(AppState.defaultColor);
            if (filterImage != null)
                filterImage.setImageResource(captureMode == CaptureMode.CAMERA ? com.teacorp.foodcam.R.drawable.camera_btn_video_b : com.teacorp.foodcam.R.drawable.camera_btn_camera_b);
            if (loadingIcon != null) loadingIcon.setImageResource(com.teacorp.foodcam.R.drawable.video_btn_save_b);
            if (videoCancelButton != null) videoCancelButton.setImageResource(com.teacorp.foodcam.R.drawable.video_btn_cancel_b);
            if (bottomBarText != null) bottomBarText.setTextColor(AppState.defaultColor);
            if (beautyLabel2 != null) beautyLabel2.setTextColor(AppState.isSmallScreen?Color.WHITE:AppState.defaultColor);
            applyUiTheme(AppState.isSmallScreen?UiTheme.WHITE:UiTheme.GRAY);
        }

        // fully transparent white for the full-screen ratio
        if (bottomLayout3 != null)
            bottomLayout3.setBackgroundColor(picRatio == PicRatio.PIC_FULL ? 0x00ffffff : Color.WHITE);
        if (guideOverlay != null)
            guideOverlay.setIs16x9(ratio == PicRatio.PIC_FULL);
        if(filterManager != null)
            filterManager.setSquareMode(ratio == PicRatio.PIC_1X1);
    }

    //=============================================
    // Beautification
    private void initFilterCamera() {
        // Guarded so the beauty filter, shared manager and label animation are created once; later
        // calls keep the first instances.
        if (this.filterManager == null) {
            this.beautyFilter = new FilterEngines();

            this.filterManager = SharedFilterManager.getInstance(this);
            this.filterManager.setFilterEngines(this.beautyFilter);

            this.filterManager.setActive(true);
            this.filterManager.setFilterChangeListener(this.filterListener);
            this.filterNameAnimation = AnimationUtils.loadAnimation(this, com.teacorp.foodcam.R.anim.fade_in_label);
            this.filterNameAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Cleared when the fade starts; the end callback hides the label only while
                    // this is still false.
                    isFilterAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (filterLabel != null && !isFilterAnimating) {
                        filterLabel.setVisibility(View.INVISIBLE);

                        // The rotation is applied once the label is hidden, so the layout change
                        // is not seen mid-fade.
                        updateLabelRotation();
                    }
                }
            });
        }
    }

    private void updateLabelRotation() {
        // Runs only when the rotation changed, so repeated calls with the same viewRotation leave
        // the layout params alone.
        if(filterLabel != null && filterLabel.getRotation() != viewRotation) {
            filterLabel.setRotation(viewRotation);
            // True for 90 and 270 degrees, including negative values such as -90. The label is
            // then centred vertically instead of pinned to the bottom.
            boolean rotateAngle = (Math.abs(viewRotation)%180) != 0;
            RelativeLayout.LayoutParams paramLabel = (RelativeLayout.LayoutParams) filterLabel.getLayoutParams();
            if(rotateAngle) {
                // A rule value of 0 removes that rule; the opposing rule must be cleared, or both
                // vertical rules would apply at once.
                paramLabel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                paramLabel.addRule(RelativeLayout.CENTER_VERTICAL);
                filterLabel.setLayoutParams(paramLabel);
            } else {
                paramLabel.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                paramLabel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                filterLabel.setLayoutParams(paramLabel);

                setLabelBottomMargin(false);
            }
        }
    }

    private void setLabelBottomMargin(boolean rotate) {
        if(filterLabel != null) {
            RelativeLayout.LayoutParams paramLabel = (RelativeLayout.LayoutParams)filterLabel.getLayoutParams();
            // Rotated: 30dp plus the lower half of the screen minus the label height. Upright: one
            // seventh of the space below the preview minus the label height. Example: screen 1920,
            // preview 1440, height 40 gives 480/7 - 40 = 28px.
            int margin = scaleUtil.dpToPx(30);
            if(rotate)
                paramLabel.bottomMargin = margin + (AppState.screenSize.y - AppState.screenSize.y/2 - paramLabel.height);
            else
                paramLabel.bottomMargin = (AppState.screenSize.y - AppState.previewHeight)/7 - paramLabel.height;
            filterLabel.setLayoutParams(paramLabel);
        }
    }

    /**
     * WHITE leaves the seekbar drawables with no tint. GRAY tints the thumb and peek drawables
     * dark gray with SRC_ATOP, which keeps their alpha shape. invalidate makes the new colors
     * draw.
     */
    private void applyUiTheme(UiTheme theme) {
        if(beautySeekbar != null) {
            Drawable thumb = beautySeekbar.getThumb();
            Drawable peek = beautySeekbar.getPeekDrawable();
            switch(theme) {
                case WHITE:
                    beautySeekbar.setBackgroundColor(0x77ffffff);
                    beautySeekbar.setRangeColor(0xffffffff);

                    if(thumb != null)
                        thumb.clearColorFilter();
                    if(peek != null)
                        peek.clearColorFilter();
                    break;
                case GRAY:
                    beautySeekbar.setBackgroundColor(0x4d454545);
                    beautySeekbar.setRangeColor(0xff454545);
                    if(thumb != null)
                        thumb.setColorFilter(0xff454545, PorterDuff.Mode.SRC_ATOP);
                    if(peek != null)
                        peek.setColorFilter(0xff454545, PorterDuff.Mode.SRC_ATOP);
                    break;
            }
            beautySeekbar.invalidate();
        }
        // The filter fragment is notified here as well, so it follows each theme change made in
        // updateRatioIcon.
        if(isFilterFragmentVisible())
            filterFragment.onPictureSizeChanged(picRatio);
    }

    //=============================================
    // View controllers
    private void animateControlsIn() {
        ValueAnimator heightScaleAnimator = null, alphaAnimator = null;
        ValueAnimator panelAnimator = null, bottomAnimator = null;

        int galleryRowHeight;

        heightScaleAnimator = ValueAnimator.ofFloat(1.0f, 0.8f);
        heightScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                setLayerScales(alpha, true);
            }
        });

        alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                setLayerAlphas(alpha, true);
            }
        });

        if (galleryLabel != null) {
            galleryRowHeight = galleryLabel.getHeight();
            // Slides the panel down by the gallery label's height; that height is 0 if the view
            // has not been laid out yet.
            panelAnimator = ValueAnimator.ofFloat(0,galleryRowHeight);
            panelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float alpha = (float) valueAnimator.getAnimatedValue();
                    setPanelTranslationY(alpha, true);
                }
            });
        }

        if (bottomPanel != null && filterImage != null) {
            // Vertical travel for the bottom panel: centre the filter button within the space left
            // over by the preview, less 2dp, plus half the nav bar when the bottom area is
            // resized. Example: previewHeight 1200, panel 300, button 100 gives adjust
            // (1200-300-100)/2 = 400 minus 2dp; the panel then moves by 600 - adjust.
            int adjust = AppState.needBottomResize?(AppState.previewHeight - bottomPanel.getHeight() - filterImage.getHeight())/2 - scaleUtil.dpToPx(2) + AppState.navBarHeight/2:(AppState.previewHeight - bottomPanel.getHeight() - filterImage.getHeight())/2 - scaleUtil.dpToPx(2);
            bottomAnimator = ValueAnimator.ofFloat(0,AppState.previewHeight/2 - adjust);
            bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float alpha = (float) valueAnimator.getAnimatedValue();
                    setBottomTranslationY(alpha, true);
                }
            });
        }

        // panelAnimator is not checked here and stays null when galleryLabel is null, yet it is
        // passed to playTogether along with the other three.
        if(heightScaleAnimator != null && alphaAnimator != null && bottomAnimator != null) {
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    if(bottomOverlay!=null) bottomOverlay.setEnabled(true);
                    if(filterPanel!=null) filterPanel.setEnabled(true);
                    if(bottomLayout2 != null) bottomLayout2.setEnabled(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if(bottomOverlay!=null) bottomOverlay.setEnabled(true);
                    if(filterPanel!=null) filterPanel.setEnabled(true);
                    if(bottomLayout2 != null) bottomLayout2.setEnabled(true);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if(bottomOverlay!=null) bottomOverlay.setEnabled(false);
                    if(filterPanel!=null) filterPanel.setEnabled(false);
                    if(bottomLayout2 != null) bottomLayout2.setEnabled(false);
                    if(bottomPanel != null) bottomPanel.setEnabled(false);
                    if(modeButton != null) modeButton.setEnabled(false);
                    if(beautyButton != null) beautyButton.setEnabled(false);
                    if(filterImage != null) filterImage.setEnabled(false);
                }
            });
            // All four animators share the set's 250ms duration. Controls disabled in
            // onAnimationStart are re-enabled only partly on end or cancel: bottomPanel,
            // modeButton, beautyButton and filterImage stay disabled.
            set.playTogether(bottomAnimator, heightScaleAnimator, alphaAnimator, panelAnimator);
            set.start();
        } else {
            // Without an animation the end state is applied at once: scale 0.8, alpha 0 and the
            // same translations the animators would reach.
            if(modeButton != null) modeButton.setEnabled(false);
            if(beautyButton != null) beautyButton.setEnabled(false);
            if(filterImage != null) filterImage.setEnabled(false);
            setLayerScales(0.8f, true);
            setLayerAlphas(0.0f, true);

            if (galleryLabel != null) {
                setPanelTranslationY(galleryLabel.getHeight(), true);
            }

            int adjust = AppState.needBottomResize?(AppState.previewHeight - bottomPanel.getHeight() - filterImage.getHeight())/2 - scaleUtil.dpToPx(2) + AppState.navBarHeight/2:(AppState.previewHeight - bottomPanel.getHeight() - filterImage.getHeight())/2 - scaleUtil.dpToPx(2);
            setBottomTranslationY(AppState.previewHeight/2 - adjust, true);
        }
    }

    /**
     * Hides the label but leaves space for it in the layout (INVISIBLE, not GONE), so the rules
     * and margins set above still hold.
     */
    protected void hideLabel(){
        if(filterLabel != null)
            filterLabel.setVisibility(View.INVISIBLE);
    }
}
