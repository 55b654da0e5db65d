package com.cysavan.android.gpulumera.camera;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.core.SmartFilterManager;
import com.cysavan.android.gpulumera.ui.ArcProgress;
import com.cysavan.android.gpulumera.ui.CameraOverlayView;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.base.storage.StorageInfo;
import com.elvaren.android.engine.base.storage.StorageUtils;
import com.elvaren.android.engine.face.TickThread;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.android.filter.model.FilterEngines;
import com.elvaren.base.scale.ScaleHelper;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate {
    protected ScaleRelativeLayout bottomLayout2;
    protected ScaleRotateImageView beautyButton;
    protected ScaleRelativeLayout filterPanel;
    protected ScaleRotateImageView secondaryButton;
    protected ScaleLinearLayout brightButton;
    protected RotateImageView brightIcon;
    protected TextView brightLabel;
    private RelativeLayout bottomPanel2;
    protected ScaleLinearLayout bottomLayout;
    private ScaleRotateImageView videoCancelButton;
    private RelativeLayout bottomPanel;
    protected CaptureMode captureMode = CaptureMode.CAMERA;
    protected RelativeLayout bottomLayout3;
    protected RotateTextView countdownText;
    protected RelativeLayout overlayLayout;
    protected ScaleLinearLayout cameraMidPanel;
    protected RotateImageView cameraMidIcon;
    protected TextView cameraMidLabel;
    protected RelativeLayout cameraTopPanel;
    protected ScaleLinearLayout cameraTopTab;
    protected RotateImageView cameraTopIcon;
    protected TextView cameraTopLabel;
    protected ScaleLinearLayout bottomBar;
    protected RotateImageView cameraLowIcon;
    protected TextView gridLabel;
    protected ScaleRotateImageView filterImage;
    private ScaleRotateImageView modeButton;
    protected VerticalSeekBar brightnessSeekBar;
    protected RotateImageView beautyIcon;
    protected TextView beautyLabel;
    protected GuideOverlayView guideOverlay;
    protected NumberSeekbar beautySeekbar;
    private TextView beautyLabel2;
    protected LetterSpacingTextView filterLabel;
    private TextView infiniteRecordText;
    private ImageView recordIcon;
    private SmartFilterManager filterManager;
    private FilterEngines beautyFilter;
    private String usedMbText;
    private String leftMbText;
    protected VideoShutterView videoShutter;
    private RelativeLayout dummyLayout;
    private TextView fpsText;
    private TextView bottomLabel;
    private ImageView bottomIcon;
    private TextView galleryLabel;
    private long recordStartTime;
    private long pausedDuration;
    private ImageView albumButton;
    private ImageView flashFrameImage;
    private ImageView playPauseImage;
    private ImageView loadingIcon;
    private View bottomAnchorView;
    private Date elapsedDate;
    private SimpleDateFormat dateFormat;
    private boolean isIntentPick;
    private View backgroundLayout;
    private RelativeLayout popupLayout;
    private RelativeLayout popupTitleLayout;
    private TextView popupTitleLabel;
    private ScaleRelativeLayout popupCancelButton;
    private ScaleRelativeLayout popupOkButton;
    private RelativeLayout popupBottomLayout;
    private ScaleRelativeLayout bottomOverlay;
    private LetterSpacingTextView bottomBarText;
    private View bottomBarView;
    private RelativeLayout overlayLayout2;
    private boolean cameraModeFlag;
    private int frameCounter;
    private int zeroFpsCount;
    private int maxStorageMb;
    private RoundedImageView thumbnailView;
    private ArcProgress progressArc;
    private VideoShutterView.OnVideoShutterListener videoShutterListener = new VideoShutterView.OnVideoShutterListener() {
        @Override
        public boolean canShoot() {
            // Shooting video needs a preview view, video mode and a preview that reports it can
            // record. All three must hold.
            return previewView != null && captureMode.isVideo() && previewView.canRecord();
        }
    };


    private class BitmapBundle {
        public Bitmap original, secondary, preview;

        public boolean enabled = true;

        public BitmapBundle(Bitmap src, Bitmap original, Bitmap secondary) {
            this.preview = src;
            this.original = original;
            this.secondary = secondary;
        }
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

    private void initViews() {
        bottomAnchorView = findViewById(R.id.ly_top);
        // Sets the top area to screen width × 4/3, the height of a 3:4 preview. For example, a
        // 1080 px wide screen gives 1440 px.
        ScaleHelper.applyHeight((int) (AppState.screenSize.x * 1.33333333333333), bottomAnchorView);
        backgroundLayout = findViewById(R.id.ly_background);
        ScaleHelper.applyHeight(AppState.contentHeight, backgroundLayout);

        bottomPanel = (RelativeLayout) findViewById(R.id.shot_wrapper);
        bottomLayout3 = (RelativeLayout) findViewById(R.id.layout_bottom);
        dummyLayout = (RelativeLayout) bottomLayout3.findViewById(R.id.layout_dummy);
        overlayLayout = (RelativeLayout) findViewById(R.id.layout_bottom_top);

        // Bottom Panel
        secondaryButton = (ScaleRotateImageView) bottomLayout3.findViewById(R.id.btn_shot);
        secondaryButton.setOnClickListener(this);
        videoShutter = (VideoShutterView) bottomLayout3.findViewById(R.id.btn_video_shot);
        videoShutter.setOnClickListener(this);
        videoShutter.setOnVideoShutterListener(videoShutterListener);
        bottomLayout2 = (ScaleRelativeLayout) bottomLayout3.findViewById(R.id.btn_fx);
        bottomLayout2.setOnClickListener(this);

        bottomIcon = (ImageView) bottomLayout2.findViewById(R.id.ro_btn_fx);
        filterPanel = (ScaleRelativeLayout) bottomLayout3.findViewById(R.id.btn_gallery);
        filterPanel.setOnClickListener(this);
        albumButton = (ImageView) filterPanel.findViewById(R.id.ro_btn_gallery);

        bottomOverlay = (ScaleRelativeLayout) overlayLayout.findViewById(R.id.btn_video_save);
        bottomOverlay.setOnClickListener(this);
        loadingIcon = (ImageView) bottomOverlay.findViewById(R.id.ro_btn_video_save);

        bottomPanel2 = (RelativeLayout) findViewById(R.id.ly_seekbar_wrapper);
        overlayLayout2 = (RelativeLayout) findViewById(R.id.layout_submenu);
        beautyButton = (ScaleRotateImageView) overlayLayout2.findViewById(R.id.btn_beauty);
        beautyButton.setOnClickListener(this);
        recordIcon = (ImageView) overlayLayout2.findViewById(R.id.view_series_update);
        modeButton = (ScaleRotateImageView) overlayLayout2.findViewById(R.id.btn_series);
        modeButton.setOnClickListener(this);

        galleryLabel = (TextView) filterPanel.findViewById(R.id.tv_btn_gallery);
        galleryLabel.setTag(true);
        bottomLabel = (TextView) bottomLayout2.findViewById(R.id.tv_btn_fx);
        bottomLabel.setTag(true);

        ScaleHelper.attach(this).setTextSize(FontHolder.typeface, R.dimen.di_11, galleryLabel, bottomLabel);
        secondaryButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_btn_shutter));
        filterImage = (ScaleRotateImageView) findViewById(R.id.btn_mode_switcher);
        // Hides the mode switcher when the camera mode is forced or the activity was started for a
        // pick. The forced flag wins: the intent-pick path only runs when cameraModeFlag is false.
        if (cameraModeFlag || isIntentPick) {
            filterImage.setVisibility(View.GONE);
            Logger.e("movie setupgl-111 " + isIntentPick + " " + cameraModeFlag);
            if (cameraModeFlag) {
                saveCameraMode();
            } else if (isIntentPick) {
                checkVideoSupport();
            }
        } else {
            filterImage.setOnClickListener(this);
        }

        // TOP popup
        popupLayout = (RelativeLayout) findViewById(R.id.layout_popup_ox);
        // The popup covers the whole content height. Its title area takes everything above the
        // bottom bar, so the two heights always add up to AppState.contentHeight.
        popupLayout.getLayoutParams().height = AppState.contentHeight;
        popupTitleLayout = (RelativeLayout) popupLayout.findViewById(R.id.layout_popup_title);
        popupTitleLayout.getLayoutParams().height = AppState.contentHeight - AppState.bottomHeight;
        popupBottomLayout = (RelativeLayout) popupLayout.findViewById(R.id.layout_bottom_ox);
        popupBottomLayout.getLayoutParams().height = AppState.bottomHeight;

        popupTitleLabel = (TextView) popupTitleLayout.findViewById(R.id.tv_popup_title);
        popupTitleLabel.setTextColor(0xFF454545);
        popupTitleLabel.setText(getString(R.string.video_delete_recording));
        popupCancelButton = (ScaleRelativeLayout) popupBottomLayout.findViewById(R.id.btn_edit_cancel);
        // Cancel and OK each take half the screen width, so the two buttons fill the bottom row
        // side by side.
        popupCancelButton.getLayoutParams().width = AppState.screenSize.x / 2;
        popupCancelButton.setOnClickListener(this);
        popupOkButton = (ScaleRelativeLayout) popupBottomLayout.findViewById(R.id.btn_edit_ok);
        popupOkButton.getLayoutParams().width = AppState.screenSize.x / 2;
        popupOkButton.setOnClickListener(this);

        scale.setTextSize(FontHolder.typeface, R.dimen.di_12, popupTitleLabel);

        videoCancelButton = (ScaleRotateImageView) findViewById(R.id.btn_video_cancel);
        videoCancelButton.setOnClickListener(this);

        bottomBarText = (LetterSpacingTextView) bottomOverlay.findViewById(R.id.tv_video_save);
        scale.setTextSize(FontHolder.typeface, R.dimen.main_btn_text_size, bottomBarText);

        extraButton = (ScaleRotateImageView) findViewById(R.id.btn_menu);
        extraButton.setOnClickListener(this);

        cameraTopPanel = (RelativeLayout) findViewById(R.id.layout_more_menu);
        cameraTopTab = (ScaleLinearLayout) findViewById(R.id.btn_timer);
        cameraTopTab.setOnClickListener(this);
        cameraTopIcon = (RotateImageView) findViewById(R.id.iv_timer);
        cameraTopLabel = (TextView) findViewById(R.id.tv_menu_timer);
        cameraTopLabel.setTypeface(FontHolder.typeface);

        cameraMidPanel = (ScaleLinearLayout) findViewById(R.id.btn_flash);
        cameraMidPanel.setOnClickListener(this);
        cameraMidIcon = (RotateImageView) findViewById(R.id.iv_flash);
        cameraMidLabel = (TextView) findViewById(R.id.tv_flash);
        cameraMidLabel.setTypeface(FontHolder.typeface);

        bottomBar = (ScaleLinearLayout) findViewById(R.id.btn_grid);
        bottomBar.setOnClickListener(this);
        cameraLowIcon = (RotateImageView) findViewById(R.id.iv_grid);
        gridLabel = (TextView) findViewById(R.id.tv_grid);
        gridLabel.setTypeface(FontHolder.typeface);

        brightButton = (ScaleLinearLayout) findViewById(R.id.btn_bright);
        brightButton.setOnClickListener(this);
        brightIcon = (RotateImageView) findViewById(R.id.iv_bright);
        brightLabel = (TextView) findViewById(R.id.tv_bright);
        brightLabel.setTypeface(FontHolder.typeface);

        bottomLayout = (ScaleLinearLayout) findViewById(R.id.btn_tutorial);
        bottomLayout.setOnClickListener(this);
        beautyIcon = (RotateImageView) findViewById(R.id.iv_tutorial);
        beautyLabel = (TextView) findViewById(R.id.tv_tutorial);
        beautyLabel.setTypeface(FontHolder.typeface);
        guideOverlay = (GuideOverlayView) findViewById(R.id.layout_guide);
        updateGridMode();
        // Touch-shot keeps its current value when prefs is null. Note that later steps call
        // prefs.getInt without this check.
        if (prefs != null) {
            touchShotEnabled = prefs.getBoolean("isTouchShot", false);
        }
        countdownText = (RotateTextView) findViewById(R.id.tv_timer);
        scale.setTextSizeInUnit(FontHolder.typeface, 1, R.dimen.activity_camera_timer_font_size, countdownText);
        resetTimerUi();
        flashFrameImage = (ImageView) findViewById(R.id.layout_flash_frame);

        brightnessSeekBar = (VerticalSeekBar) findViewById(R.id.sb_exposure);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Exposure is only pushed to the filter manager on tablets, and only once it
                // exists. On other devices moving the bar changes nothing here.
                if (AppState.isTablet && filterManager != null) {
                    filterManager.setExposure(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The same offset is used for the thumb offset and the horizontal padding, so the thumb is
        // not clipped at either end of the track.
        int offset = (int) scale.dimenSize(R.dimen.filter_exposure_thumb_offset);

        brightnessSeekBar.setThumbOffset(offset);
        brightnessSeekBar.setPadding(offset, 0, offset, 0);

        Drawable brightnessThumb = getResources().getDrawable(R.drawable.camera_ic_bright);

        brightnessSeekBar.setThumb(brightnessThumb);
        // Starts the exposure bar at 50, the neutral middle value.
        brightnessSeekBar.setProgressAndThumb(50);

        updateBrightnessControl();

        filterLabel = (LetterSpacingTextView) findViewById(R.id.tv_filter_label);
        filterLabel.setCustomLetterSpacing(0.01f);
        setLabelBottomMargin(false);
        int beautyLevel;
        // Camera id 1 reads the front beauty level, which defaults to 3. Any other id reads the
        // back level, which defaults to 0. Each camera keeps its own setting.
        if (getCameraId() == 1) {
            beautyLevel = prefs.getInt("beautyLevel", 3);
        } else {
            beautyLevel = prefs.getInt("beautyLevelBack", 0);
        }

        // Level 0 turns the beauty filter off instead of applying zero intensity. This matches the
        // seekbar showing "OFF" at zero.
        if (beautyLevel == 0) {
            beautyFilter.setEnabled(false);
        } else {
            beautyFilter.setEnabled(true);
            beautyFilter.setIntensity(lerp(beautyLevel, 0.0f, 1.0f));
        }
        beautySeekbar = (NumberSeekbar) findViewById(R.id.sb_beauty);
        beautySeekbar.setTypeface(FontHolder.typeface);
        beautySeekbar.setFontSize(40.0f);
        beautySeekbar.setOnSeekBarChangeListener(beautySeekListener);
        beautySeekbar.setThumb(ContextCompat.getDrawable(this, R.drawable.draw_sb_thumb));
        beautySeekbar.setPeekDrawable(ContextCompat.getDrawable(this, R.drawable.draw_sb_peek));
        // The font size is set to 40 before the value is applied, then replaced by the scaled
        // size. Set the final size only after setValue.
        beautySeekbar.setValue(beautyLevel, true);
        beautySeekbar.setFontSize(scale.scaledSize(11f));
        beautySeekbar.setZero("OFF");
        beautySeekbar.setMagnetic(true);

        beautyLabel2 = (TextView) findViewById(R.id.tv_beauty);

        scale.setTextSize(FontHolder.typeface, R.dimen.di_11, beautyLabel2);

        setPanelsVisible(false, false);

        playPauseImage = (ImageView) findViewById(R.id.img_video_control_play_pause);
        playPauseImage.setVisibility(View.GONE);
        previewView = (GLTextureAll) findViewById(R.id.surfaceView);

        fpsText = (TextView) findViewById(R.id.tv_fps);
        fpsText.setTypeface(FontHolder.typeface);
        // Runs on every fps tick. It updates the fps label, and while in video mode it also tracks
        // zero-fps ticks, the elapsed-time text and storage limits.
        previewView.setFps(new TickThread(new TickThread.TickListener() {
            @Override
            public void onTick(int fps) {
                if (AppState.showFps) {
                    fpsText.setText("fps: " + fps);
                }
                if (captureMode.isVideo()) {
                    if (fps == 0) {
                        zeroFpsCount++;
                    }
                    if (infiniteRecordText != null && infiniteRecordText.getVisibility() == View.VISIBLE) {
                        if (previewView != null && previewView.isFrontCamera()) {
                            // The label is only recomputed here when the preview is not recording
                            // and a start time exists. Otherwise the label is left unchanged.
                            if (!previewView.isRecording() && recordStartTime > 0) {
                                if (elapsedDate == null) {
                                    elapsedDate = new Date();
                                }
                                if (dateFormat == null) {
                                    dateFormat = new SimpleDateFormat("hh:mm:ss");
                                }
                                long diff = System.currentTimeMillis() - recordStartTime;
                                // Elapsed time is wall time since the start plus time already
                                // accumulated before a pause. The sum is stored in a Date so it
                                // can be split into hours, minutes and seconds.
                                elapsedDate.setTime(diff + pausedDuration);
                                int elapsedHour = elapsedDate.getHours();
                                // getHours() reads the epoch-based Date in the device's local time
                                // zone, so a zero duration shows that zone's offset from UTC.
                                // Subtracting 9 cancels that offset only when the device is set to
                                // UTC+9, and negative results are clamped to 0. For example,
                                // 3,725,000 ms gives 10 h local, minus 9 is 1, shown as
                                // "01:02:05".
                                elapsedHour -= 9;
                                if (elapsedHour < 0) {
                                    elapsedHour = 0;
                                }
                                infiniteRecordText.setText(String.format("%02d:%02d:%02d", elapsedHour, elapsedDate.getMinutes(), elapsedDate.getSeconds()));
                            }
                        }
                    }
                    Logger.v("mLeftMBStr:" + leftMbText + ":mFPS0Count:" + zeroFpsCount);
                    // storage is checked on every fifth tick
                    if (frameCounter++ % 5 == 0) {

                        int remainedMB = (int) StorageUtils.getFreeMegabytes(new File(VideoConfig.saveDirectory));
                        leftMbText = "" + remainedMB;
                        if (VideoConfig.hasCurrentFile()) {
                            if (previewView.isFrontCamera()) {
                                long usedBytes = StorageInfo.getSize(VideoConfig.getCurrentFile());
                                // Converts bytes to whole megabytes by integer division, rounding
                                // down. For example, 5,767,168 bytes is 5 MB.
                                int usedMB = (int) (usedBytes / 1024L / 1024L);
                                usedMbText = "" + usedMB;
                                // Low free space is checked before the per-file size limit. When
                                // both apply, only message 6051 is sent.
                                if (remainedMB < VideoConfig.MIN_STORAGE_MB) {
                                    Logger.d("ERROR_STORAGE_INSUFFICIENT");
                                    handler.sendEmptyMessage(6051);
                                } else if (usedMB >= maxStorageMb) {
                                    Logger.d("ERROR_STORAGE_MAXSIZE_EXCEED");
                                    handler.sendEmptyMessage(6052);
                                }
                            }

                        }
                        if (AppState.showFps) {
                            if (handler != null) {
                                // Message 6030 is only sent while the fps display is on and a
                                // handler exists.
                                handler.sendEmptyMessage(6030);
                            }
                        }
                    }
                }
            }
        }));
        cameraOverlayView = new CameraOverlayView(this, previewView, getCameraId());
        cameraOverlayView.attach(this, handler);
        cameraOverlayView.setActive(false);

        if (getCameraId() == 1) {
            // The stored ordinal indexes PicRatio.values() directly. A stored value outside the
            // enum's range throws ArrayIndexOutOfBoundsException.
            picRatio = PicRatio.values()[prefs.getInt("frontPicMode", PicRatio.PIC_4X3.ordinal())];
        } else if ("sub9".equalsIgnoreCase("sub8")) {
            picRatio = PicRatio.values()[prefs.getInt("rearPicMode", PicRatio.PIC_1X1.ordinal())];
        } else {
            picRatio = PicRatio.values()[prefs.getInt("rearPicMode", PicRatio.PIC_FULL.ordinal())];
        }

        // Full-screen ratio is only kept on wide screens. Otherwise ratio support is marked off
        // and 1:1 is used.
        if (!isWideScreen() && picRatio == PicRatio.PIC_FULL) {
            ratioSupported = false;
            picRatio = PicRatio.PIC_1X1;
        }

        thumbnailView = (RoundedImageView) findViewById(R.id.iv_save_status);
        progressArc = (ArcProgress) findViewById(R.id.pb_circle);
        bottomBarView = findViewById(R.id.dummy_softkey);

        checkUpdate();

        // For internal test
        if ("sub9".equalsIgnoreCase("filtertest")
                || "sub9".equals("filtertest2")) {
            showFragment("frag_filter_test", false);
        }
    }


    /**
     * The icon follows the current captureMode field and the ratio: white icons on the full-screen
     * preview, black ones otherwise. The mode argument only decides whether to save camera mode or
     * check video support.
     */
    private void updateRatioIcon(CaptureMode mode) {
        if (picRatio == PicRatio.PIC_FULL) {
            filterImage.setImageResource(captureMode == CaptureMode.CAMERA ? R.drawable.camera_btn_camera_w : R.drawable.camera_btn_video_w);
        } else {
            filterImage.setImageResource(captureMode == CaptureMode.CAMERA ? R.drawable.camera_btn_camera_b : R.drawable.camera_btn_video_b);
        }

        if (mode == CaptureMode.CAMERA) {
            saveCameraMode();
        } else if (mode == CaptureMode.VIDEO_FROM_CAMERA) {
            checkVideoSupport();
        }
    }

    /**
     * Falls back to camera id 0 when prefs is null. Callers compare the result with 1 to pick
     * front-camera settings.
     */
    protected int getCameraId() {
        return prefs != null ? prefs.getInt("cameraId", 0) : 0;
    }

    enum SizeFitMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }
}
