package com.cysavan.android.gpulumera.camera;

import a.b.c_2;
import a.b.d_2;
import a.b.e_2;
import a.b.g_2;
import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.adx.custom.Util;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.config.SaveCallback;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.cysavan.android.gpulumera.ui.ArcProgress;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.gpulumera.ui2.FilterExperienceFragment;
import com.elvaren.android.engine.base.device.DeviceCapabilities;
import com.elvaren.android.engine.shader.FilterShader;
import com.elvaren.android.engine.video.record.MuxParams;
import com.elvaren.android.engine.video.record.RecordOption;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.BeautyFilter;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;

@TargetApi(17)
public class ActivityCameraInternal extends CameraBaseActivity implements SaveCallback, SurfaceCameraView.BitmapPredicate {

    enum SizeFitMode {
        FIT_IN_OUTSIZE, MULTIPLE_OF_OUTSIZE, MIN_SIZE;
    }

    /**
     * isVideo decides video behaviour throughout this class, such as the recording check and the
     * analytics mode.
     */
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

        abstract public boolean isVideo();
    }

    private static MuxParams videoHelper;
    protected TextView brightLabel;
    protected ScaleLinearLayout bottomLayout;
    protected RotateImageView brightIcon;
    protected TextView beautyLabel;
    protected ScaleRelativeLayout filterPanel;
    protected ScaleRelativeLayout bottomLayout2;
    protected RelativeLayout landscapeBottomLayout1;
    protected RelativeLayout landscapeBottomLayout2;
    protected ScaleRotateImageView filterImage;
    protected ScaleRotateImageView secondaryButton;
    protected RotateTextView countdownText;
    protected ScaleRotateImageView beautyButton;
    protected NumberSeekbar beautySeekbar;
    protected GuideOverlayView guideOverlay;
    protected VideoShutterView videoShutter;
    protected LetterSpacingTextView filterLabel;
    protected VerticalSeekBar brightnessSeekBar;
    protected RelativeLayout cameraTopPanel;
    protected ScaleLinearLayout cameraTopTab;
    protected RotateImageView cameraTopIcon;
    protected TextView cameraTopLabel;
    protected ScaleLinearLayout bottomBar;
    protected RotateImageView cameraLowIcon;
    protected TextView gridLabel;
    protected ScaleLinearLayout brightButton;
    protected RotateImageView cameraMidIcon;
    protected TextView cameraMidLabel;
    protected ScaleLinearLayout btnSticker;
    protected RotateImageView stickerIcon;
    private long pausedDuration;
    private Date elapsedDate;
    private SimpleDateFormat dateFormat;
    private int frameCounter;
    private int previewHeight2;
    private String leftMbText;
    private String savedFilterName;
    private int maxStorageMb;
    private Queue<RecordOption> collageCommandQueue;
    private ObjectAnimator blinkAnimator;
    private int frameCount;
    private boolean isRecordingFlag;
    private boolean isPausedFlag;
    private TextView bottomLabel;
    private ImageView bottomIcon;
    private boolean cameraModeFlag;
    private boolean isIntentPick;
    private FilterVo currentFilter;
    private RoundedImageView thumbnailView;
    private ArcProgress progressArc;
    private View bottomAnchorView;
    private ScaleRotateImageView sideButton;
    private ScaleRelativeLayout sideLayout;
    private View dimView;
    private ImageView statusIcon;
    private TextView statusText;
    private ImageView hintIcon;
    private TextView hintText;
    private int captureDelayMode;
    private RelativeLayout topContainer;
    private RelativeLayout bottomContainer;
    private ImageView previewCover;
    private int viewState;
    private boolean animating;
    private RelativeLayout bottomPanel;
    private RelativeLayout recordPanel;
    private ImageView fadeImageView;
    private ScaleRotateImageView recordButton;
    private FilterTestFragment cameraListener;
    private SeriesFragment cameraCallback;
    private TextView recordTimeText;
    private ProgressBar progressBar;
    private TextView infiniteRecordText;
    private long recordStartTime;
    private Bitmap filterBitmap;
    private Bitmap pendingSecondary;
    private Bitmap pendingBitmap;
    private Animation filterNameAnimation;
    private SharedFilterManager filterManager;
    private BeautyFilter beautyFilter;
    private ImageView filterIcon;
    private LetterSpacingTextView modeLabel;
    private RelativeLayout menuLayout;
    private RelativeLayout filterListLayout;
    private RelativeLayout beautyListLayout;
    private TextView toastText;
    private ScaleRelativeLayout photoTab;
    private ScaleRelativeLayout videoTab;
    private View tabIndicator;
    private boolean filterShown;
    private AnimatorSet fadeInSet;
    private AnimatorSet fadeOutSet;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private ObjectAnimator alphaInAnimator;
    private ObjectAnimator alphaOutAnimator;
    /**
     * Toast time in milliseconds, 2 * 1000 = 2000.
     */
    private int messageDuration = 2 * 1000;
    protected FilterCameraFragment filterFragment = null;
    private boolean isSavingFlag = false;
    private boolean isStopping = false;
    private FilterExperienceFragment orientationHelper = null;

    protected CaptureMode currentMode = CaptureMode.CAMERA;
    protected CaptureMode captureMode = CaptureMode.CAMERA;

    private boolean isCameraFirst2 = true;

    private int collageCount = 1;
    private int filterIndex = 0;
    private boolean isFilterEnabled = true;
    private float beautyLevel = 0.0f;
    private StartPointSeekBar.OnSeekBarChangeListener beautySeekListener = new StartPointSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(StartPointSeekBar sk, double progress) {
            switch (sk.getId()) {
                case R.id.sb_beauty:
                    if (beautyFilter != null) {
                        // Zero turns mirroring off and leaves the last intensity untouched. Any
                        // other value also sets the intensity, mapped into the range 0.0 to 1.0.
                        if (progress == 0) {
                            beautyFilter.setMirrored(false);
                        } else {
                            beautyFilter.setMirrored(true);
                            beautyFilter.setIntensity(progressToValue((int) progress, 0.0F, 1.0F));
                        }
                    }
                    break;
            }

        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar sk) {
            // Any pending 91001 message is dropped while the user drags. onStopTrackingTouch posts
            // it again, so it fires only 1 second after the last release.
            if (handler != null && handler.hasMessages(91001))
                handler.removeMessages(91001);
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar sk) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(91001, 1 * 1000);
            }
            // The delayed 91001 message above is posted even when there is no editor. Only the
            // saving is skipped.
            if (prefsEditor == null) return;
            switch (sk.getId()) {
                case R.id.sb_beauty:
                    if (beautySeekbar != null && prefsEditor != null) {
                        try {
                            // the front and back cameras keep separate beauty levels
                            if (cameraView.getCameraState().isFrontCamera()) {
                                prefsEditor.putInt("beautyLevel", beautySeekbar.getProgress());
                            } else {
                                prefsEditor.putInt("beautyLevelBack", beautySeekbar.getProgress());
                            }
                        } catch (Exception e) {
                            prefsEditor.putInt("beautyLevel", beautySeekbar.getProgress());
                        }
                    }
                    break;
            }
            prefsEditor.apply();
        }
    };
    private boolean isBeautyOn = false;

    private g_2<Object> captureCallback = new g_2<Object>() {
        @Override
        public void e_() {

        }

        @Override
        public void a(a.b.b.b_2 d) {
            Logger.e("roakk capture shutter callback ");
            if (shutterCallback != null) {
                shutterCallback.onShutter();
            }
        }

        @Override
        public void a_(Object o) {

        }

        @Override
        public void a(Throwable e) {

        }
    };

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
            startFadeInAnimation();
        }

    };

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            Logger.e("onPictureTaken");
            if (data != null && camera != null) {
                // Fixed to true in loadPreferences, so a non-null camera view always has its
                // preview reset as soon as the picture bytes arrive.
                if (AppState.stopPreviewOnCapture && cameraView != null) {
                    cameraView.resetPreview();
                }
                // decode the picture off the main thread and hand the result to the capture observer
                c_2.a(new e_2<byte[]>() {
                    @Override
                    public void a(d_2<byte[]> emitter) {
                        Logger.e("roakk \uc720\uc74c create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                        // An empty array is passed on as null, the same as a missing one, so both
                        // reach the decode step below in the same way.
                        if (data != null && data.length != 0) {
                            emitter.a(data);
                        } else {
                            emitter.a((byte[]) null);
                        }
                    }
                }).a(new a.b.d.e<byte[], BitmapBundle>() {
                    @Override
                    public BitmapBundle a(byte[] bytes) {
                        Logger.e("roakk \uc720\uc74c change bytes -> bitmap " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                        // Assumes 4 bytes per pixel. A 4000x3000 picture is checked as 4000 * 3000
                        // * 4 = 48,000,000 bytes.
                        checkMemory((long) bitmap.getWidth(), (long) bitmap.getHeight(), 4);
                        // When prepareCapture refuses the bitmap, this step ends with an exception
                        // and no bundle is produced.
                        if (!prepareCapture(null, bitmap)) {
                            throw new NullPointerException();
                        }
                        BitmapBundle bundle = new BitmapBundle(null, bitmap, null);
                        // enabled is cleared on the input and again on the result, because
                        // processBundle may return a different bundle than the one passed in.
                        bundle.enabled = false;
                        BitmapBundle result = processBundle(bundle);
                        result.enabled = false;
                        return result;
                    }
                }).b(a.b.h.a_2.a()).a(a.b.a.b.a_2.a()).a(createCaptureObserver());
            } else {
                // Reached when there is no data or no camera. Progress is finished and the preview
                // restarted, and captureInProgress is cleared so the shutter accepts the next
                // capture.
                completeProgress();
                if (cameraView != null) {
                    cameraView.resetPreview();
                }

                captureInProgress = false;
            }
        }
    };

    private g_2 jpegCallback = new g_2() {
        @Override
        public void a(a.b.b.b_2 d) {

        }

        @Override
        public void a_(Object o) {
            onBitmapReady((Bitmap) o);
        }

        @Override
        public void a(Throwable e) {
            showToast(getString(R.string.not_saved_filter_error), messageDuration, false);
            Logger.e("roakk onBitmapThreadJPEG onError " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " / " + e.getLocalizedMessage());
        }

        @Override
        public void e_() {
            Logger.e("roakk onBitmapThreadJPEG onComplete " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
            completeProgress();
            // In continuous capture captureInProgress stays set after a picture finishes. Only the
            // other branches clear it.
            if (!AppState.continuousCapture) {
                captureInProgress = false;
            }
            // Cleared after every finished capture, whatever the capture mode.
            cameraReady = false;
            AppCleaner.cleanUp();
        }

        public void onBitmapReady(Bitmap result) {

        }
    };

    private boolean isSavingFlag2 = false;

    private boolean isFlashOn = false;
    private VideoShutterView.OnVideoShutterListener videoShutterListener =
            new VideoShutterView.OnVideoShutterListener() {

                @Override
                public boolean isRecording() {
                    // Reports recording only in a video capture mode. A recording view in photo
                    // mode still answers false.
                    if (previewView == null) {
                        return false;
                    }
                    if (captureMode.isVideo()) {
                        if (previewView.isRecording()) {
                            return true;
                        }
                    }


                    return false;
                }

            };
    private boolean isFilterAnimating = false;
    private float touchStartX = -1;
    private float touchStartY = -1;

    private FilterManager.FilterChangeListener filterListener = new FilterManager.FilterChangeListener() {
        @Override
        public void onRequestRender() {
            if (previewView != null) {
                previewView.requestRender();
            }
        }

        @Override
        public void onFilterChanged(FilterShader shader, FilterVo filter, boolean attach) {

            if (previewView != null) {
                previewView.setShader(shader);
                if (filterManager != null) {
                    // The mode string sent with each impression is "Camera", "Video", or "Unknown"
                    // when captureMode is null.
                    String mode = "Unknown";
                    if (captureMode == null) {
                        mode = "Unknown";
                    } else if (captureMode.isVideo()) {
                        mode = "Video";
                    } else {
                        mode = "Camera";
                    }
                    sendImpressionAnalytics(mode);
                }
            }
            if (isBeautyFragmentVisible()) {
                setPanelsVisible(false, true);
            }
            // Only a change with attach false shows the name label and stores the filter. Changes
            // with attach true update the shader alone.
            if (filter != null && attach == false) {
                if (filterLabel != null) {
                    filterLabel.setText(filter.getDisplayName());
                    filterLabel.setAlpha(1f);
                    filterLabel.setVisibility(View.VISIBLE);
                    isFilterAnimating = true;
                    // The running animation is cancelled and cleared first, so every change
                    // restarts the fade from the beginning.
                    filterNameAnimation.cancel();
                    filterLabel.clearAnimation();
                    filterLabel.startAnimation(filterNameAnimation);
                }
                String lastCamera = null;
                // Only categories 0 to 2 have a key. Any other category leaves lastCamera null,
                // and nothing is written to the preferences.
                switch (filter.getCategoryIndex()) {
                    case 0:
                        lastCamera = "lastBeautyFilterNameClassic";
                        break;
                    case 1:
                        lastCamera = "lastBeautyFilterNameSelfie";
                        break;
                    case 2:
                        lastCamera = "lastBeautyFilterNameUnique";
                        break;

                }
                if (lastCamera != null && prefsEditor != null) {
                    // The category and the filter name are written together, so both keys always
                    // describe the same filter.
                    prefsEditor.putInt("BEAUTY_FILTER_CATE_MODE", filter.getCategoryIndex());
                    prefsEditor.putString(lastCamera, filter.getName());
                    prefsEditor.apply();
                }
            }
        }

    };
    /**
     * Each of these sets runs for 300 ms.
     */
    private AnimatorSet menuHideAnimator = new AnimatorSet().setDuration(300);
    private AnimatorSet fadeOutAnimator = new AnimatorSet().setDuration(300);
    private AnimatorSet fadeInAnimator = new AnimatorSet().setDuration(300);
    private AnimatorSet scaleXPulse = new AnimatorSet().setDuration(300);
    private Interpolator overshootInterpolator = new OvershootInterpolator(1.7F);
    private Interpolator decelerateInterpolator3 = new DecelerateInterpolator(3);
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Util.rateDialog(this);
        Util.initSDK();
        // Layout stable plus layout fullscreen lets the content draw behind the status bar without
        // jumping when bars appear.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Logger.e("roakkk oncratest ");
        String[] permissions = new String[]{Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WAKE_LOCK
        };
        BaseActivity.PermissionState permisionGranted = checkPermissions(permissions, 10);

        if (permisionGranted == BaseActivity.PermissionState.ALL_GRANTED) {
        }
        if (getIntent() != null) {
            cameraModeFlag = getIntent().getBooleanExtra("isImageCaptureIntent", false);
            isIntentPick = getIntent().getBooleanExtra("isVideoCaptureIntent", false);
        }
        ActivityManager am = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits. 0x30000 is version 3.0, so
        // any 3.x device passes.
        AppState.isGles3Supported = (info.reqGlEsVersion >= 0x30000);
        isCameraFirst2 = true;
        // Both modes start as CAMERA here. The intent flags below can then override them.
        if (prefs != null) {
            currentMode = captureMode = CaptureMode.CAMERA;
        }
        // A video capture intent forces video mode for both fields and takes precedence over an
        // image capture intent.
        if (isIntentPick) {
            isCameraFirst2 = false;
            currentMode = CaptureMode.VIDEO_FROM_CAMERA;
            captureMode = CaptureMode.VIDEO_FROM_CAMERA;
        } else if (cameraModeFlag) {
            captureMode = currentMode;
        } else if (captureMode != null && captureMode.isVideo()) {
            isCameraFirst2 = false;
        }
        // Must be set before initFilterCamera, loadPreferences and initViews. initVideoRecording
        // uses it for fonts.
        cameraSetting = ScreenLayout.getInstance(this);
        initFilterCamera();
        // loadPreferences runs before initViews, and initViews before initVideoRecording.
        // initVideoRecording uses videoShutter, so it must come after the views are found.
        loadPreferences();
        initViews();
        initVideoRecording();
        // Applied last, after the views and recording setup exist.
        applyPictureRatio(picRatio);

        Logger.e("roakkk oncratest  end");
    }

    private void loadPreferences() {
        isCameraFirst = prefs.getBoolean("isCameraFirst", true);
        AppState.galleryPath = prefs.getString("imageSavePath",
                AppState.photoDirectory);
        AppState.stopPreviewOnCapture = true;
        AppState.captureEnabled = true;
        AppState.saveOriginal = prefs.getBoolean("isSaveOrig", false);
        AppState.saveGeoTag = prefs.getBoolean("isGeoTag", false);
        if (AppState.flipLeftDefault) {
            AppState.flipLeft = prefs.getBoolean("isFlipLeft", true);
        } else {
            AppState.flipLeft = prefs.getBoolean("isFlipLeft", false);
        }
        int quality = prefs.getInt("isPicQuality",
                AppState.Quality.NORMAL.ordinal());
        // devices reported as limited fall back to normal quality
        if (quality == AppState.Quality.HIGH.ordinal()) {
            if (DeviceCapabilities.isLowEndDevice()) {
                AppState.qualityLevel = AppState.Quality.NORMAL;
                prefsEditor.putInt("isPicQuality", AppState.Quality.NORMAL.ordinal()).apply();
            } else {
                AppState.qualityLevel = AppState.Quality.HIGH;
            }
        } else if (quality == AppState.Quality.MEDIUM.ordinal()) {
            if (DeviceCapabilities.isLowEndDevice()) {
                AppState.qualityLevel = AppState.Quality.NORMAL;
                prefsEditor.putInt("isPicQuality", AppState.Quality.NORMAL.ordinal()).apply();
            } else {
                AppState.qualityLevel = AppState.Quality.MEDIUM;
            }
        } else {
            AppState.qualityLevel = AppState.Quality.NORMAL;
        }
        // These preference keys are read into fields with different names. Keep the key strings as
        // they are, or saved values stop loading.
        AppState.previewWidth = prefs.getInt("isPreviewBlur", -1);
        AppState.previewHeight = prefs.getInt("mGridType", -1);
        captureDelayMode = prefs.getInt("timer", 0);
        AppState.isTablet = prefs.getBoolean("bright", false);

        // Outside a video capture intent, a video captureMode still leaves currentMode at CAMERA.
        if (isIntentPick == false) {
            if (captureMode.isVideo() == false) {
                captureMode = CaptureMode.CAMERA;
                currentMode = CaptureMode.CAMERA;
            } else {
                captureMode = CaptureMode.VIDEO_FROM_CAMERA;
                currentMode = CaptureMode.CAMERA;
            }
        }
    }

    private void initVideoRecording() {
        if (VideoConfig.enableTestOutput) {
            VideoConfig.MOVIES_DIR = getFilesDir().getAbsolutePath();
            VideoConfig.CANDY_VIDEO_PATH = VideoConfig.MOVIES_DIR + "/pictail.mp4";
            VideoConfig.CANDY_PCM_PATH = VideoConfig.MOVIES_DIR + "/pictail.pcm";
            VideoConfig.PNG_DIR = VideoConfig.MOVIES_DIR + "/png";
            VideoConfig.TEMP_AUDIO_PATH = VideoConfig.MOVIES_DIR + "/temp_audio.mp4";
            VideoConfig.CHEER_VIDEO_PATH = VideoConfig.MOVIES_DIR + "/bgm";
        }
        infiniteRecordText = (TextView) findViewById(R.id.tv_recording_infinite);
        infiniteRecordText.setVisibility(View.INVISIBLE);
        cameraSetting.applyFont(FontHolder.typeface, R.dimen.activity_video_record_timer_font_size, new TextView[]{infiniteRecordText});
        // Every session starts at the maximum recording duration.
        VideoConfig.recordDuration = VideoConfig.MAX_DURATION;
        progressBar = (ProgressBar) findViewById(R.id.pb_recoding);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};
        // Without storage and audio permission the shutter's touch animation is turned off. The
        // shutter is hidden either way.
        if (hasPermissions(permissions) == false) {
            Logger.e("viddddk 0");
            videoShutter.setTouchAnimation(false);
        }
        videoShutter.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds up to three bitmaps for one capture. enabled is true when a bundle is created, and the
     * picture path sets it to false.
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

}
