package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.cysavan.android.gpulumera.common.base.BaseCameraFragment;
import com.elvaren.android.filter.manager.FilterManager;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.ui.ArcProgress;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.android.filter.base.FilterEffect;
import com.elvaren.android.filter.model.FilterInfo;
import com.elvaren.android.filter.model.FilterPack;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.log.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate {

    private static final int BEAUTY_REQUEST_CODE = 3848;

    protected ScaleLinearLayout settingLayout;
    protected RotateImageView settingIcon;
    protected ScaleRotateImageView filterImage;
    protected ScaleRotateImageView albumImage;
    protected RotateTextView countdownText;
    protected GuideOverlayView mGuideView;
    protected VideoShutterView videoShutter;
    protected VerticalSeekBar beautySeekBar;
    protected RelativeLayout cameraLayout;
    protected ScaleLinearLayout timerLayout;
    protected RotateImageView timerIcon;
    protected TextView timerText;
    protected ScaleLinearLayout bottomBar;
    protected RotateImageView FlashIcon;
    protected TextView mLabelText;
    protected ScaleLinearLayout brightButton;
    protected RotateImageView brightIcon;
    protected FilterCameraFragment filterFragment = null;

    private FilterInfo currentBeautyFilter;
    private ArcProgress progressArc;
    private ScaleRelativeLayout bottomOverlay;
    private TextView infiniteRecordText;
    private FilterManager filterManager;
    private FilterPack beautyFilter;
    private boolean isMenuOpen;
    private boolean isSaving = false;
    private float beautyLevel = 0.0F;
    private boolean isBeautyOn = false;

    private boolean isIntentPick;

    private int messageDuration = 2000;

    private ImageView recordIcon;
    private ImageView countdownImage;

    private FilterTestFragment cameraListener;
    private SeriesFragment cameraCallback;

    /**
     * Holds the bitmaps of one capture together; enabled starts true.
     */
    private class BitmapBundle {
        public boolean enabled = true;
        public Bitmap original;
        public Bitmap secondary;
        public Bitmap preview;

        public BitmapBundle(Bitmap original, Bitmap secondary, Bitmap preview) {
            this.original = original;
            this.secondary = secondary;
            this.preview = preview;
        }
    }

    /**
     * Each mode states whether it records video, so callers test isVideo() instead of comparing
     * constants.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BEAUTY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // If the result carries no "timer" extra, the current delay is kept.
                    captureDelayMode = data.getIntExtra("timer", captureDelayMode);
                }
                refreshOverlays();
                isBeautyOn = true;
                if (cameraHelper != null) {
                    cameraHelper.refresh();
                }
            } else {
                // Any result other than RESULT_OK from the beauty screen closes this activity as
                // well.
                finish();
            }
        } else if (requestCode == 56) {
            // Back from the album: restore the filter state and the camera preview
            filterIndex = 0;
            // Paths gathered before the album was opened are dropped, so the camera starts a fresh
            // set.
            if (AppState.pathList != null) {
                AppState.pathList.clear();
            }

            if (filterManager != null) {
                filterManager.setTrigger(FilterEffect.FilterTrigger.NONE);
                // openGallery removed this listener before leaving, so it is added back here;
                // otherwise filter events would go unheard after the album.
                filterManager.addFilterListener(filterListener);
                // currentBeautyFilter is captured in openGallery just before leaving, so the
                // filter in use before the album is put back.
                if (currentBeautyFilter != null) {
                    filterManager.setSelectedFilterId(currentBeautyFilter.getId());
                    filterManager.setFilter(currentBeautyFilter);
                }
                filterManager.setActive(true);
                // Square output only for the 1:1 picture ratio.
                filterManager.setSquare(picRatio == CameraBaseActivity.PicRatio.PIC_1X1);
                filterManager.setFilterPack(beautyFilter);
                filterManager.refresh(true, true);
                if (beautySeekBar != null) {
                    // The brightness is taken from the seek bar so the preview matches the
                    // control's position.
                    filterManager.setBrightness(beautySeekBar.getProgress());
                }
            }

            if (cameraView != null) {
                // Undoes the pause set in openGallery before the album was started.
                cameraView.setPaused(false);
                try {
                    // The camera may have been released while the album was in front; it is
                    // reopened and previewed only in that case.
                    if (!cameraView.isOpened()) {
                        Logger.e("need to reopen camera and start preview");
                        cameraView.openCamera();
                        cameraView.startPreview();
                    }
                } catch (Exception e) {
                    // Empty
                }
            }
            AppCleaner.clean();
        } else if (requestCode == 1989) {
            // Back from the filter retry screen started by openFilterRetry: the filter manager is
            // reactivated with the current ratio.
            if (filterManager != null) {
                filterManager.setActive(true);
                filterManager.setSquare(picRatio == CameraBaseActivity.PicRatio.PIC_1X1);
            }
        }
    }

    private AnimatorSet introAnimator;
    private AnimatorSet menuHideAnimator;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator scaleXPulse;
    private ObjectAnimator scaleYPulse;
    private ObjectAnimator fadeIn;
    private ObjectAnimator fadeOut;

    private long recordStartTime;
    private long elapsedTime;
    private ObjectAnimator blinkAnimator;
    private int frameCount;
    private boolean isPausedFlag;

    enum SizeFitMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }

    private boolean isRecordingFlag;

    private int captureDelayMode;
    private int filterIndex = 0;
    protected CaptureMode captureMode = CaptureMode.CAMERA;

    /**
     * The animators are built once and reused; only the AnimatorSet is new on each call. Pop-in:
     * alpha 0 to 1 with both scales going 0.8, 1.1, 1 over 350 ms.
     */
    private void playCountdownAnimation() {
        introAnimator = new AnimatorSet();
        if (fadeIn == null) {
            fadeIn = ObjectAnimator.ofFloat(countdownText, "alpha", new float[]{0f, 1f});
        }
        if (fadeOut == null) {
            fadeOut = ObjectAnimator.ofFloat(countdownText, "alpha", new float[]{1f, 0f});
        }
        if (fadeInAnimator == null) {
            fadeInAnimator = ObjectAnimator.ofFloat(countdownText, "scaleX", new float[]{0.8f, 1.1f, 1f});
        }
        if (fadeOutAnimator == null) {
            fadeOutAnimator = ObjectAnimator.ofFloat(countdownText, "scaleY", new float[]{0.8f, 1.1f, 1f});
        }
        if (scaleXPulse == null) {
            scaleXPulse = ObjectAnimator.ofFloat(countdownText, "scaleX", new float[]{1f, 1.1f});
        }
        if (scaleYPulse == null) {
            scaleYPulse = ObjectAnimator.ofFloat(countdownText, "scaleY", new float[]{1f, 1.1f});
        }

        introAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Fade the number out again while the countdown is still running
                if (handler.hasMessages(112)) {
                    menuHideAnimator = new AnimatorSet();
                    menuHideAnimator.setDuration(350).playTogether(
                            fadeOut,
                            scaleXPulse,
                            scaleYPulse
                    );
                    menuHideAnimator.setStartDelay(300L);
                    menuHideAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        introAnimator.setDuration(350).playTogether(
                fadeIn,
                fadeInAnimator,
                fadeOutAnimator
        );
        introAnimator.start();
    }

    /**
     * Steps the delay 0, 3, 5, 10, then back to 0. Any other stored value is left unchanged, yet
     * the UI is refreshed and the value saved again.
     */
    private void cycleTimer() {
        switch (captureDelayMode) {
            case 0:
                captureDelayMode = 3;
                break;
            case 3:
                captureDelayMode = 5;
                break;
            case 5:
                captureDelayMode = 10;
                break;
            case 10:
                captureDelayMode = 0;
                break;
            default:
                break;
        }

        resetTimerUi();
        if (editor != null) {
            editor.putInt("timer", captureDelayMode);
            editor.apply();
        }
    }

    private boolean cameraModeFlag;

    /**
     * AppState.previewHeight holds the grid type: -1 no grid (guide hidden, bar dimmed), 0 line
     * grid, 1 circular grid. Other values change nothing.
     */
    private void updateGridMode() {
        switch (AppState.previewHeight) {
            case -1:
                bottomBar.setAlpha(0.5f);
                FlashIcon.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_grid);
                if (mLabelText != null)
                    mLabelText.setText(getString(com.teacorp.foodcam.R.string.text_grid));
                mGuideView.setGuidelines(0);
                mGuideView.setVisibility(View.GONE);
                break;
            case 0:
                bottomBar.setAlpha(1f);
                FlashIcon.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_grid);
                mGuideView.setGuidelines(1);
                mGuideView.setVisibility(View.VISIBLE);
                break;
            case 1:
                bottomBar.setAlpha(1f);
                FlashIcon.setImageResource(com.teacorp.foodcam.R.drawable.camera_btn_grid_circle);
                if (mLabelText != null)
                    mLabelText.setText(getString(com.teacorp.foodcam.R.string.text_circular_grid));
                mGuideView.setGuidelines(2);
                mGuideView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * AppState.isTablet serves here as the brightness on/off state: on shows and enables the seek
     * bar, off fades it out and disables it.
     */
    private void updateBrightnessControl() {
        if (AppState.isTablet) {
            brightButton.setAlpha(1f);
            beautySeekBar.animate().setDuration(250L).alpha(1f).start();
            beautySeekBar.setEnabled(true);
        } else {
            brightButton.setAlpha(0.5f);
            beautySeekBar.animate().setDuration(250L).alpha(0f).start();
            beautySeekBar.setEnabled(false);
        }
    }

    @Override
    protected void showFragment(String name, boolean hideFilter) {
        super.showFragment(name, hideFilter);

        switch (name) {
            case "frag_filter":
                // A new filter fragment is built only when none is showing, so repeated requests
                // do not stack fragments.
                if (!isFilterFragmentVisible()) {
                    filterFragment = new FilterCameraFragment();
                    filterFragment.setFilterPack(beautyFilter);
                    filterFragment.setFilterManager(filterManager);
                    filterFragment.setScale(beautyLevel);
                    filterFragment.setCloseListener(new BaseCameraFragment.FilterCloseListener() {
                        @Override
                        public void onClose() {
                            if (filterManager != null) {
                                filterManager.setFilterPanelOpen(false);
                            }
                            filterShown = false;
                            setFilterMode(false);
                        }
                    });

                    filterFragment.setActionListener(new BaseCameraFragment.FilterActionListener() {
                        @Override
                        public void onCollapse() {
                            animateControlsIn();
                            if (picRatio != null && filterFragment != null) {
                                filterFragment.onPictureSizeChanged(picRatio);
                            }
                            setPanelsVisible(false, true);
                            if (settingEnabled)
                                closeSettings();
                        }

                        @Override
                        public void onCollapseEnd() {
                        }

                        @Override
                        public void onExpand() {
                            animateLayersIn();
                            updateRecordingLabel(true, true);
                        }

                        @Override
                        public void onExpandEnd() {

                        }

                        @Override
                        public void onSlideStart() {

                        }

                        @Override
                        public void onSlideEnd() {

                        }
                    });

                    filterFragment.setAppliedListener(new BaseCameraFragment.FilterAppliedListener() {
                        @Override
                        public void onApplied() {
                            if (filterFragment != null) {
                                if (cameraSetting == null) {
                                    cameraSetting = ScreenLayout.getInstance(ActivityCameraInternal.this);
                                }
                                if (filterManager == null) {
                                    filterManager = FilterManager.getInstance(ActivityCameraInternal.this);
                                }
                                if (filterManager != null && filterManager.getCurrentFilter() != null && filterFragment != null) {
                                    filterFragment.selectFilter(((FilterInfo) filterManager.getCurrentFilter()).getIndex(), true);
                                }
                            }
                        }
                    });

                    // The panel is marked open before the commit; onClose marks it closed again.
                    if (filterManager != null) {
                        filterManager.setFilterPanelOpen(true);
                    }
                    fragmentTransaction.replace(com.teacorp.foodcam.R.id.ly_filter_fragment, filterFragment, name);
                    fragmentTransaction.commitAllowingStateLoss();
                    filterShown = true;
                }
                break;
            case "frag_filter_test":
                cameraListener = new FilterTestFragment();
                cameraListener.setFilterTestManager(filterManager);
                cameraListener.setListener(new FilterTestFragment.FilterTestListener() {
                    @Override
                    public void onFilterTestAction(int action) {
                        switch (action) {
                            case 999:
                            case com.teacorp.foodcam.R.id.btn_filtertest2_delete_all:
                            case com.teacorp.foodcam.R.id.btn_filtertest2_delete:
                            case com.teacorp.foodcam.R.id.btn_filtertest_refresh:
                                releaseFilterManager();
                                break;
                            default:
                                break;
                        }
                    }
                });
                fragmentTransaction.replace(com.teacorp.foodcam.R.id.frame_filtertest, cameraListener, name);
                // Committed synchronously, so the test fragment exists as soon as this returns.
                fragmentTransaction.commitNowAllowingStateLoss();
                break;
            case "frag_series":
                cameraCallback = new SeriesFragment();
                fragmentTransaction.replace(com.teacorp.foodcam.R.id.frame_series, cameraCallback, name);
                fragmentTransaction.commitAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    @TargetApi(value = 23)
    @Override
    public void onClickView(View view) {
        super.onClickView(view);

        Logger.e("dana test0");

        // Clicks are ignored while a capture runs or the progress arc is shown.
        if (captureInProgress || (progressArc != null && progressArc.getVisibility() == View.VISIBLE)) {
            return;
        }

        // While the guide is up, any click only tries to close it and goes no further.
        if (isGuideShowing()) {
            if (guideFragment.close()) {
                guideShown = false;
            }
            return;
        }

        switch (view.getId()) {
            case com.teacorp.foodcam.R.id.btn_shot:
                // Still capture needs photo mode and a ready surface; a capture already under way
                // is not started twice.
                if (!captureMode.isVideo() && surfaceReady) {
                    if (isFilterFragmentVisible() && filterShown) {
                        filterFragment.hide();
                    }
                    if (settingEnabled)
                        closeSettings();
                    hideLabel();
                    unregisterMediaReceiver();
                    if (!previewView.isCapturing())
                        prepareCapture();
                }
                break;
            case com.teacorp.foodcam.R.id.btn_series:
                if (recordIcon != null && recordIcon.getVisibility() == View.VISIBLE) {
                    recordIcon.setVisibility(View.GONE);
                }
                if (editor != null) {
                    editor.putBoolean("seriesUpdate", false);
                    editor.apply();
                }
                // Cleared before the fragment is shown so the series screen starts over.
                SeriesFragment.initialized = false;
                showFragment("frag_series", false);
                break;
            case com.teacorp.foodcam.R.id.btn_flash:
                // The flash cannot be changed during recording.
                if (captureMode.isVideo() && previewView != null
                        && previewView.isRecording())
                    return;
                if (cameraView == null) return;
                try {
                    // The front camera cycles only off and torch; the back camera cycles off,
                    // auto, torch. An unknown mode is left as is.
                    if (cameraView.getCameraInfo().getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (flashMode.equals("off"))
                            flashMode = "torch";
                        else if (flashMode.equals("torch"))
                            flashMode = "off";
                    } else {
                        if (flashMode.equals("off"))
                            flashMode = "auto";
                        else if (flashMode.equals("auto"))
                            flashMode = "torch";
                        else if (flashMode.equals("torch"))
                            flashMode = "off";
                    }
                    updateFlashUi();
                    applyFlashMode();
                    if (editor != null) {
                        // Saved per camera facing, for example "flash_1" for the front camera, so
                        // each camera keeps its own mode.
                        editor.putString("flash_" + cameraView.getCameraInfo().getFacing(), flashMode);
                        editor.apply();
                    }
                } catch (Exception e) {
                    // Empty
                }
                break;
            case com.teacorp.foodcam.R.id.btn_gallery:
                if (isFilterFragmentVisible() && filterShown) {
                    filterFragment.hide();
                }
                openGallery(true);
                break;
            case com.teacorp.foodcam.R.id.btn_grid:
                if (captureMode.isVideo() && previewView != null
                        && previewView.isRecording()) return;
                // Cycles the grid -1, 0, 1, -1 and saves it under "mGridType".
                switch (AppState.previewHeight) {
                    case -1:
                        AppState.previewHeight = 0;
                        break;
                    case 0:
                        AppState.previewHeight = 1;
                        break;
                    case 1:
                        AppState.previewHeight = -1;
                        break;
                    default:
                        break;
                }

                updateGridMode();
                if (editor != null) {
                    editor.putInt("mGridType", AppState.previewHeight);
                    editor.apply();
                }
                break;
            case com.teacorp.foodcam.R.id.btn_bright:
                if (captureMode.isVideo() && previewView != null
                        && previewView.isRecording()) return;
                // Toggles the brightness control and saves it under "bright".
                AppState.isTablet = !AppState.isTablet;
                updateBrightnessControl();
                if (editor != null) {
                    editor.putBoolean("bright", AppState.isTablet);
                    editor.apply();
                }
                break;
            case com.teacorp.foodcam.R.id.btn_tutorial:
                openFilterRetry();
                break;
            case com.teacorp.foodcam.R.id.btn_beauty:
                toggleOverlay();
                break;
            case com.teacorp.foodcam.R.id.btn_timer:
                // The timer cannot change while recording or during a running countdown.
                if ((captureMode.isVideo() && previewView != null
                        && previewView.isRecording()) ||
                        (handler != null && handler.hasMessages(112))) return;
                cycleTimer();
                break;
            case com.teacorp.foodcam.R.id.btn_menu:
                if ((handler != null && handler.hasMessages(112)) ||
                        (captureMode.isVideo() && previewView != null
                        && previewView.isRecording())) return;
                toggleControls();
                break;
            case com.teacorp.foodcam.R.id.btn_mode_switcher:
                // The button is disabled for 600 ms so quick repeated taps cannot switch modes
                // again mid-transition.
                if (filterImage != null) {
                    filterImage.setEnabled(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            filterImage.setEnabled(true);
                        }
                    }, 600L);
                }

                if (captureMode == CaptureMode.CAMERA) {
                    updateRatioIcon(CaptureMode.VIDEO_FROM_CAMERA);
                } else if (captureMode == CaptureMode.VIDEO_FROM_CAMERA) {
                    updateRatioIcon(CaptureMode.CAMERA);
                }
                break;
            case com.teacorp.foodcam.R.id.btn_video_shot:
                if (isFilterFragmentVisible() && filterShown) {
                    filterFragment.hide();
                }
                if (settingEnabled)
                    closeSettings();
                toggleVideoRecording(true);
                break;
            case com.teacorp.foodcam.R.id.btn_video_cancel:
                if (captureMode.isVideo() && previewView != null &&
                        !previewView.isRecording()) return;
                cancelRecording();
                break;
            case com.teacorp.foodcam.R.id.btn_video_save:
                Logger.e("robin click : " + bottomOverlay.isEnabled());
                if (!surfaceReady) return;

                // Saving only acts on a running recording with a live preview.
                if (previewView.isRecording()) {
                    if (cameraView == null) return;
                    if (!cameraView.isPreviewing()) return;

                    // FINISH ends the recording and keeps it.
                    previewView.stopRecording(StopMode.FINISH);

                    if (infiniteRecordText != null && infiniteRecordText.getVisibility() == View.VISIBLE) {
                        infiniteRecordText.setVisibility(View.INVISIBLE);
                        infiniteRecordText.startAnimation(AnimationUtils.loadAnimation(this, com.teacorp.foodcam.R.anim.fade_out));
                    }
                    if (AppState.autoHideControls) {
                        animateOverlay(false);
                        showControls(true);
                    }
                    if (videoShutter != null) {
                        videoShutter.setTouchAnimation(false);
                    }
                    // Blocks toggleVideoRecording until this flag is cleared, so the shutter
                    // cannot restart recording while the clip is being finished.
                    isRecordingFlag = true;
                }
                break;
            case com.teacorp.foodcam.R.id.btn_edit_cancel:
                animateBottomBar(false);
                break;
            case com.teacorp.foodcam.R.id.btn_edit_ok:
                animateBottomBar(false);
                // A set timer has its UI reset before the recording is cancelled.
                if (captureDelayMode > 0){
                    resetTimerUi();
                }
                cancelRecording();
                break;
            default:
                break;
        }
    }

    /**
     * Hides the filter panel first, then opens ActivityCamera in filter retry mode; its result
     * arrives under request code 1989.
     */
    private void openFilterRetry() {
        if (isFilterFragmentVisible()) {
            filterFragment.hide();
        }

        Intent i = new Intent(this, ActivityCamera.class);
        i.putExtra("isFilterExRetry", true);
        startActivityForResult(i, 1989);
    }

    /**
     * While recording, the gallery button shows the edit bar instead of leaving. Leaving is also
     * refused in the camera mode flag, for a pick intent and during a countdown.
     */
    private void openGallery(boolean checkPermission) {
        if (captureMode.isVideo() && previewView != null
                && previewView.isRecording()) {
            animateBottomBar(true);
            return;
        }
        if (cameraModeFlag)
            return;
        if (isIntentPick) {
            return;
        }

        if (handler != null && handler.hasMessages(112))
            return;

        if (checkPermission) {
            // When permissions are missing the request (code 12) is raised and the gallery is not
            // opened; isMenuOpen records the pending request.
            if (checkPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 12) != BaseActivity.PermissionState.ALL_GRANTED) {
                isMenuOpen = true;
                return;
            }
        }

        if (captureMode.isVideo() && videoShutter != null)
            videoShutter.setTouchAnimation(false);

        // Focus and capture state are cleared so nothing stays blocked when the camera returns.
        focusing = false;
        captureInProgress = false;
        if (filterManager != null) {
            // The filter listener is removed while the album is in front; the current filter is
            // kept for restoring in onActivityResult.
            filterManager.removeFilterListener(filterListener);
            currentBeautyFilter = filterManager.getCurrentFilter();
        }

        setPanelsVisible(false, true);

        if (cameraView != null) {
            // The preview is paused while away; it is resumed in onActivityResult for request code
            // 56.
            cameraView.setPaused(true);
        }
        Intent intent = new Intent(this, ActivityAlbum.class);
        // Tells the album whether it was opened from photo or video mode.
        if (captureMode == CaptureMode.CAMERA)
            intent.putExtra("isFromCamera", true);
        else
            intent.putExtra("fromVideo", true);

        startActivityForResult(intent, 56);
        overridePendingTransition(com.teacorp.foodcam.R.anim.slide_up_album, 0);
    }

    private void checkVideoSupport() {
        if (isFilterFragmentVisible()) return;
        if (cameraModeFlag) return;

        String supportAbi = "";
        try {
            // Before Lollipop only CPU_ABI exists; later, the first entry of SUPPORTED_ABIS is the
            // preferred ABI.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                supportAbi = Build.CPU_ABI;
            } else {
                supportAbi = Build.SUPPORTED_ABIS[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Video recording is only available on ARM devices
        if (!supportAbi.contains("arm")) {
            showToast(getString(com.teacorp.foodcam.R.string.video_not_supported), messageDuration, false);
            return;
        } else if (handler != null && handler.hasMessages(112)) {
            return;
        }

        setVideoMode(false, true);
    }

    private void saveCameraMode() {
        if (captureMode.isVideo() && previewView != null &&
                previewView.isRecording()) return;
        if (isFilterFragmentVisible()) return;
        if (handler != null && handler.hasMessages(112)) return;
        if (isIntentPick) return;

        // Switching is refused during recording, with the filter panel open, during a countdown
        // and for a pick intent; the chosen mode is then saved by name, e.g. "CAMERA".
        setVideoMode(true, true);
        if (editor != null && captureMode != null) {
            editor.putString("isLastCameraMode", captureMode.toString()).apply();
        }
    }

    private boolean filterShown;
    private void toggleVideoRecording(boolean checkPermission) {
        if (!surfaceReady)
            return;

        if (videoShutter != null && videoShutter.isAnimating()) {
            return;
        }

        // Recording needs storage and audio permissions; a missing one raises the request (code 4)
        // and stops here.
        if (checkPermission) {
            if (checkPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}, 4) != BaseActivity.PermissionState.ALL_GRANTED) {
                isMenuOpen = true;
                return;
            }
        }

        // No toggle while a finished recording is being saved or while isPausedFlag is set.
        if (isRecordingFlag || isPausedFlag) {
            return;
        }

        if (previewView == null) return;

        // Starting, pausing and resuming all need the recorder ready; otherwise the tap is only
        // logged.
        if (previewView.isReady()) {
            if (previewView.isRecording()) {
                // While recording, the shutter toggles pause rather than stopping; stopping goes
                // through the save button.
                previewView.togglePause();
                Logger.e("shot paused2 " + previewView.isPaused());

                if (previewView.isPaused()) {

                    // Frame-based recording keeps the blink animator's play time on pause and
                    // resumes from it. Time-based recording adds the span since the last start:
                    // started at 1000 ms and paused at 4000 ms adds 3000 ms to elapsedTime.
                    if (!VideoConfig.isTimeBased()) {
                        if (blinkAnimator != null && blinkAnimator.isRunning()) {
                            frameCount = (int) blinkAnimator.getCurrentPlayTime();
                            blinkAnimator.cancel();
                        }
                    } else {
                        elapsedTime += System.currentTimeMillis() - recordStartTime;
                    }

                    resumeControls();
                    setImageFadingOut(com.teacorp.foodcam.R.drawable.album_btn_pause, countdownImage);
                } else {
                    // resume
                    if (!VideoConfig.isTimeBased()) {
                        if (blinkAnimator != null) {
                            blinkAnimator.setCurrentPlayTime(frameCount);
                            blinkAnimator.start();
                        }
                    } else {
                        // A new start point, so the time spent paused is not counted.
                        recordStartTime = System.currentTimeMillis();
                    }

                    fadeOutControls();
                    setImageFadingOut(com.teacorp.foodcam.R.drawable.album_btn_resume, countdownImage);
                }
            } else {
                // A new recording starts only when no save is in progress.
                if (!isSaving)
                    onShutterTouch();
            }
        } else {
            Logger.e("video isn't ready recording not yet");
        }
    }

}
