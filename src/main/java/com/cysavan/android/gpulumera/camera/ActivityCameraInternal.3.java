package com.cysavan.android.gpulumera.camera;
import a.b.d_2;
import a.b.e_2;
import android.Manifest;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.app.guide.GuideFragment;
import com.cysavan.android.gpulumera.config.ConfigManager;
import com.cysavan.android.gpulumera.config.FilterController;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.android.engine.video.record.RecordOption;
import com.elvaren.android.engine.video.record.RecordingInfo;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterEngines;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.analytics.Analytics;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.ViewUtil;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;
import java.io.File;
import java.util.List;
import java.util.Queue;

@TargetApi(17)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate {

    private static final int MESSAGE_TAP_FOCUS = 112;
    private static final int MESSAGE_SECONDARY_TAP_FOCUS = 113;
    private static final int MESSAGE_PREPARE_CAPTURE = 581;
    private static final int MESSAGE_LOCK_COLOR_RED = 5880;
    private static final int MESSAGE_UNLOCK_COLOR_RED = 5881;
    private static final int MESSAGE_PAUSE_ANIMATION = 5883;
    private static final int MESSAGE_VIDEO_COMPLETED = 5885;
    private static final int MESSAGE_LOCK_COLOR_YELLOW = 5890;
    private static final int MESSAGE_UNLOCK_COLOR_YELLOW = 5891;
    private static final int MESSAGE_UPDATE_STATS = 6030;
    private static final int MESSAGE_INDICATOR_YELLOW = 6040;
    private static final int MESSAGE_INDICATOR_RED = 6041;
    private static final int MESSAGE_VIDEO_ERROR = 6050;
    private static final int MESSAGE_VIDEO_ERROR_STORAGE = 6051;
    private static final int MESSAGE_VIDEO_ERROR_MAX_FILESIZE = 6052;
    private static final int MESSAGE_VIDEO_NOTI_MAX_FILESIZE = 6053;
    private static final int MESSAGE_HIDE_PANELS = 91001;
    private static RecordingInfo recordingInfo;

    enum SizeFitMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }

    private class BitmapTriple {
        public boolean valid = true;
        public Bitmap first;
        public Bitmap second;
        public Bitmap third;

        public BitmapTriple(Bitmap first, Bitmap second, Bitmap third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    public enum CaptureMode {
        CAMERA {
            @Override
            public boolean isVideo() {
                return false;
            }
        }, VIDEO_FROM_CAMERA {
            @Override
            public boolean isVideo() {
                return true;
            }
        };

        public abstract boolean isVideo();
    }

    private int messageDuration = 2000;
    protected TextView brightLabel;
    protected ScaleLinearLayout bottomLayout;
    protected ScaleRelativeLayout filterPanel;
    protected ScaleRelativeLayout bottomLayout2;
    protected RotateTextView countdownText;
    protected VideoShutterView videoShutter;
    protected ScaleLinearLayout cameraTopTab;
    protected RotateImageView cameraTopIcon;
    protected TextView cameraTopLabel;
    protected ScaleLinearLayout cameraMidPanel;
    protected RotateImageView cameraMidIcon;
    protected ScaleLinearLayout bottomBar;
    protected TextView gridLabel;
    protected FilterCameraFragment filterFragment = null;
    protected ScaleLinearLayout brightButton;
    protected RotateImageView brightIcon;
    private ImageView recordIcon;
    private SeriesFragment cameraCallback;
    private Queue<RecordOption> collageCommandQueue;
    private ProgressBar progressBar;
    private TextView countdownText2;
    private boolean cameraModeFlag;
    private boolean isIntentPick;
    private int captureDelayMode;
    protected ActivityCameraInternal.CaptureMode captureMode = ActivityCameraInternal.CaptureMode.CAMERA;
    private int cameraIndex;
    private FilterController filterManager;
    private FilterEngines beautyFilter;
    private boolean isPausedFlag;
    private boolean isRecordingFlag;
    private boolean isMenuOpen;
    private boolean isCameraFirst = true;
    private AnimatorSet introAnimator;
    private AnimatorSet menuHideAnimator;
    private boolean isBeautyOn = false;

    @Override
    protected void onFirstDraw() {
        super.onFirstDraw();

        Logger.init();
        try {
            Analytics.getInstance(this)
                    .logEvent("APP_OPEN", "App",
                            "Open", "normal");
        } catch (Exception e) {

        }

        if (hasPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})
                ) {

            // Store a default album date once when no image/video date was saved yet
            a.b.e.e.b.a_2.a(new e_2<Object>() {

                @Override
                public void a(d_2<Object> emitter) {

                    if (prefs != null) {
                        Logger.e("get album new data start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                        long lastImage = prefs.getLong("lastImageDate2", -1);
                        long lastVideo = prefs.getLong("lastVideoDate2", -1);
                        // The same "defDate2" key is checked in both branches, so only the first
                        // branch that finds it unset writes it; the second then sees it set and
                        // leaves it alone.
                        if (lastImage == -1 && prefs.getLong("defDate2", -1) == -1) {
                            // Preference dates are kept in seconds, so the millisecond clock is
                            // divided by 1000.
                            lastImage = System.currentTimeMillis() / 1000;
                            prefsEditor.putLong("defDate2", lastImage).apply();
                        }
                        if (lastVideo == -1 && prefs.getLong("defDate2", -1) == -1) {
                            lastVideo = System.currentTimeMillis() / 1000;
                            prefsEditor.putLong("defDate2", lastVideo).apply();
                        }
                    }

                    // Emits one item once the preference work is done, whether or not prefs was
                    // null.
                    emitter.a(new Object());
                }
            }).b(a.b.h.a_2.a())
                    .a(a.b.a.b.a_2.a())
                    .b();
        }

        prepareViews();

        // Each panel is slid by the vertical gap between extraButton and itself, so all of them
        // move to extraButton's height.
        animateSlide(cameraMidPanel, extraButton.getY() - cameraMidPanel.getY());
        animateSlide(bottomBar, extraButton.getY() - bottomBar.getY());
        animateSlide(cameraTopTab, extraButton.getY() - cameraTopTab.getY());
        animateSlide(brightButton, extraButton.getY() - brightButton.getY());
        animateSlide(bottomLayout, extraButton.getY() - bottomLayout.getY());
        animateSlide(settingButton, extraButton.getY() - settingButton.getY());

        // Controls are hidden right after the slides are set up and before the photo or video mode
        // is applied.
        hideControlsImmediately();

        setVideoMode(isCameraFirst, false);

        disableLockedLayout();
    }

    @Override
    protected void getOfflineSeconds() {
        super.getOfflineSeconds();
        Logger.print("Dev", "onFirebaseRemoteConfigLoadComplete!! " + sensorEnabled
                + " / " + cameraModeFlag + " / " + isIntentPick);

        if (filterManager != null) {
            filterManager.reloadConfig();
        }
    }

    protected boolean isFilterFragmentVisible() {
        return filterFragment != null && filterFragment.isVisible();
    }

    protected boolean isUpdateFragmentVisible() {
        return cameraCallback != null && cameraCallback.isVisible();
    }

    private void checkUpdate() {
        SeriesFragment.loadSeries(this, prefs, new SeriesFragment.SeriesLoadListener() {
            @Override
            public void onSuccess(boolean isUpdate) {

                Logger.e("sam is update : " + isUpdate);

                if (isUpdate) {
                    Logger.e("sam series is Update");
                    if (recordIcon != null) {
                        Drawable d = getResources().getDrawable(R.drawable.shape_update);
                        d.setColorFilter(-2958020, PorterDuff.Mode.SRC_ATOP);
                        recordIcon.setImageDrawable(d);
                        d.invalidateSelf();
                        recordIcon.setVisibility(View.VISIBLE);
                    }
                }

                if (cameraCallback != null && cameraCallback.isVisible()) {
                    cameraCallback.refreshSeries();
                }
            }

            @Override
            public void onFailure(String e) {
                Logger.e("sam series e : " + System.err);
            }
        });
    }

    @Override
    protected boolean handleTapFocus(MotionEvent e) {

        // While a capture runs the tap is consumed here and does nothing else.
        if (captureInProgress) {
            return true;
        }

        // During the guide, taps never reach focus or capture; guideShown is cleared once the
        // guide reports completion.
        if (isGuideShowing()) {
            if (guideFragment.isCompleted()) {
                guideShown = false;
            }
            return false;
        }

        if (focusLockedFlag) {
            toggleOverlay();
            return false;
        }

        if (settingEnabled) {
            dismissPanel();
            return false;
        }

        // An open filter panel takes the first tap: the panel's own back handling comes first, and
        // otherwise the tap only closes it.
        if (isFilterFragmentVisible()) {
            if (filterFragment.handleBackPress()) return true;

            filterFragment.close();

            if (captureMode.isVideo() && previewView != null && previewView.isRecording()) {
                if (previewView.isPaused()) {
                    animateOverlay(true);
                }
            }
            return false;
        }

        // Facing 1 takes a separate path where a tap captures instead of only focusing.
        if (cameraView.getCameraController().getFacing() == 1) {
            // With no focus point pending, the tap only toggles the overlay, and even that is
            // skipped while a locked filter is selected or a video is recording.
            if (!focusAtPointPending) {

                if (isFilterFragmentVisible() && filterFragment.handleBackPress()) {
                    return true;
                }

                if (filterManager != null) {
                    FilterVo fv = filterManager.getCurrentFilter();
                    if (fv != null && fv.isLocked()) {
                        return true;
                    }
                }

                if (!captureMode.isVideo() || previewView == null || !previewView.isRecording()) {
                    toggleOverlay();
                }
                return false;
            }

            // In video mode a tap starts recording only when nothing is recording yet, so a second
            // tap does not start a second recording.
            if (captureMode.isVideo()) {
                if (previewView != null && !previewView.isRecording()) {
                    if (videoShutter != null) {
                        videoShutter.setMode(VideoShutterView.ShutterMode.PAUSE);
                    }

                    onShutterTouch();
                }
            } else {
                prepareCapture();
            }
        }

        return super.handleTapFocus(e);
    }

    @Override
    protected boolean onFlingGesture(MotionEvent e1, MotionEvent e2) {

        if (captureInProgress) {
            return false;
        }

        boolean returnValue = false;

        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // The larger axis decides the gesture, so a diagonal swipe counts as only one of
            // horizontal or vertical.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Horizontal swipes are ignored while a recording is running and not paused
                if (previewView != null && previewView.isRecording() && !previewView.isPaused()) {
                    return false;
                }
                // A swipe shorter than swipeDistance on its main axis does nothing.
                if (Math.abs(diffX) > swipeDistance) {
                    if (diffX < 0) {
                        // During the guide, swipes only move the guide forward and never change
                        // the filter.
                        if (isGuideShowing()) {
                            if (guideFragment != null && guideFragment.getCurrentEvent() != null) {
                                if (guideFragment.getCurrentEvent() == GuideFragment.CameraEvent.CAMERA_SWITCH_FILTER)
                                    guideFragment.setEventHandled(true);
                                guideFragment.getCurrentEvent().trigger(GuideFragment.CameraEvent.SWIPE_LEFT);
                                if (guideFragment.isCompleted()) {
                                    guideShown = false;
                                }
                            }
                            return false;
                        }
                        if (filterManager != null) {
                            filterManager.setTrigger(FilterManager.FilterTrigger.SWIPE);
                            filterManager.nextFilter(true);
                        }
                    } else {
                        if (isGuideShowing()) {
                            if (guideFragment != null && guideFragment.getCurrentEvent() != null) {
                                if (guideFragment.getCurrentEvent() == GuideFragment.CameraEvent.CAMERA_SWITCH_FILTER)
                                    guideFragment.setEventHandled(true);
                                guideFragment.getCurrentEvent().trigger(GuideFragment.CameraEvent.SWIPE_RIGHT);
                                if (guideFragment.isCompleted()) {
                                    guideShown = false;
                                }
                            }
                            return false;
                        }
                        if (filterManager != null) {
                            filterManager.setTrigger(FilterManager.FilterTrigger.SWIPE);
                            filterManager.previousFilter(true);
                        }
                    }
                }
            } else {
                if (Math.abs(diffY) > swipeDistance) {
                    if (diffY < 0) {
                        if (previewView != null && previewView.isRecording() && !previewView.isPaused()) {
                            return false;
                        }
                        if (isGuideShowing()) {
                            if (guideFragment != null && guideFragment.getCurrentEvent() != null) {
                                if (guideFragment.getCurrentEvent() == GuideFragment.CameraEvent.CAMERA_SHOW_FILTER) {
                                    guideFragment.setEventHandled(true);
                                }
                                if (guideFragment.isCompleted()) {
                                    guideShown = false;
                                }
                            }
                            return false;
                        }
                        // The filter panel is not opened while a timer countdown is queued or the
                        // panel is already showing.
                        if ((handler != null && handler.hasMessages(MESSAGE_TAP_FOCUS)) || isFilterFragmentVisible()) {
                            return false;
                        }

                        showFragment("frag_filter", false);
                    } else {
                        // A swipe that starts within 50 px of the top edge is ignored.
                        if (diffY > 0 && e1.getY() < 50) {
                            return false;
                        }

                        if (isGuideShowing()) {
                            if (guideFragment != null && guideFragment.getCurrentEvent() != null) {
                                if (guideFragment.getCurrentEvent() == GuideFragment.CameraEvent.CAMERA_CHANGE_CAMERA) {
                                    guideFragment.setEventHandled(true);
                                }
                                if (guideFragment.isCompleted()) {
                                    guideShown = false;
                                }
                            }
                            return false;
                        }

                        returnValue = onSwipeUp();
                    }
                }
            }

        } catch (Exception e) {
        }

        return returnValue;
    }

    protected boolean onSwipeUp() {
        // Cameras are not switched during a timer countdown, a capture or while the activity is
        // finishing.
        if (handler != null && handler.hasMessages(MESSAGE_TAP_FOCUS)) return false;
        if (isCapturing()) return false;
        if (isFinishing()) return false;

        if (isGuideShowing()) {
            if (guideFragment.isCompleted()) {
                guideShown = false;
            }
            return false;
        }

        if (focusLockedFlag) {
            setPanelsVisible(false, true);
        } else if (isFilterFragmentVisible()) {
            if (filterFragment.handleBackPress()) {

                return true;
            } else {
                filterFragment.close();
            }
        } else {
            // Switching cameras is skipped while a video is being recorded
            if (captureMode.isVideo() && previewView != null
                    && previewView.isRecording()) {
            } else {
                // A switch already in progress blocks a new one; the black view covers the preview
                // while it switches.
                if (switchingCamera) return false;
                setBlackViewVisible(true);
                switchCamera();
            }
        }

        return false;
    }

    private void resetTimerUi() {

        if (introAnimator != null) {
            if (introAnimator.isRunning() || introAnimator.isStarted()) {
                introAnimator.cancel();
            }
            introAnimator.removeAllListeners();
            introAnimator = null;
        }

        if (menuHideAnimator != null) {
            if (menuHideAnimator.isRunning() || menuHideAnimator.isStarted()) {
                menuHideAnimator.cancel();
            }
            menuHideAnimator.removeAllListeners();
            menuHideAnimator = null;
        }

        if (countdownText != null) {
            countdownText.setAlpha(1f);
            countdownText.setScaleX(1f);
            countdownText.setScaleY(1f);

            // captureDelayMode holds the timer length in seconds: 0 means off, 3, 5 and 10 are the
            // only values that update the UI, and any other value leaves it as it was.
            switch (captureDelayMode) {
                case 0: {
                    cameraTopTab.setAlpha(.5f);
                    if (cameraTopLabel != null) cameraTopLabel.setText(getString(R.string.text_timer));
                    cameraTopIcon.setImageResource(R.drawable.camera_btn_timer);
                    countdownText.setVisibility(View.GONE);
                    break;
                }
                case 3: {
                    cameraTopTab.setAlpha(1f);
                    if (cameraTopLabel != null) cameraTopLabel.setText(getString(R.string.text_3_sec));
                    cameraTopIcon.setImageResource(R.drawable.camera_btn_timer_3s);
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(" 3 ");
                    break;
                }
                case 5: {
                    cameraTopTab.setAlpha(1f);
                    if (cameraTopLabel != null) cameraTopLabel.setText(getString(R.string.text_5_sec));
                    cameraTopIcon.setImageResource(R.drawable.camera_btn_timer_5s);
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(" 5 ");
                    break;
                }
                case 10: {
                    // The 10 second timer only exists in photo mode
                    if (captureMode == CaptureMode.CAMERA) {
                        cameraTopTab.setAlpha(1f);
                        if (cameraTopLabel != null) cameraTopLabel.setText(getString(R.string.text_10_sec));
                        cameraTopIcon.setImageResource(R.drawable.camera_btn_timer_10s);
                        countdownText.setVisibility(View.VISIBLE);
                        countdownText.setText(" 10 ");
                    } else {
                        captureDelayMode = 0;
                        cameraTopTab.setAlpha(.5f);
                        if (cameraTopLabel != null) cameraTopLabel.setText(getString(R.string.text_timer));
                        cameraTopIcon.setImageResource(R.drawable.camera_btn_timer);
                        countdownText.setVisibility(View.GONE);
                    }

                    break;
                }
            }
        }
    }

    private void refreshFlashButton() {
        // With no flash mode set the button is left as it is; modes other than "off", "auto" and
        // "torch" also leave the icon unchanged.
        if (flashMode == null || flashMode.isEmpty()) {
            return;
        }

        if (flashMode.equals("off")) {
            cameraMidPanel.setAlpha(.5f);
            cameraMidIcon.setImageResource(R.drawable.camera_btn_flash);
        } else if (flashMode.equals("auto")) {
            cameraMidPanel.setAlpha(1f);
            cameraMidIcon.setImageResource(R.drawable.camera_btn_flash_auto);
        } else if (flashMode.equals("torch")) {
            cameraMidPanel.setAlpha(1f);
            cameraMidIcon.setImageResource(R.drawable.camera_btn_flash_torch);
        }
    }

    private void applyFlashMode() {
        if (cameraView.getCameraController().getParameters() == null) {
            return;
        }

        if (cameraView.getCameraController().getParameters() == null) {
            return;
        }

        if (cameraView.getCameraController() == null) {
            return;
        }

        // The mode is applied only if the camera lists it as supported, so an unsupported value is
        // dropped without error.
        if (!cameraView.getCameraController().getSupportedFlashModes().contains(flashMode)) {
            return;
        }

        cameraView.getCameraController().setFlashMode(flashMode);
    }

    @Override
    protected void updateFlashUi(List<String> flashModes, String flashMode) {
        super.updateFlashUi(flashModes, flashMode);
        try {
            // Flash is disabled when there are no modes or only "off"
            if (flashModes == null
                    || (flashModes.size() == 1 && flashModes.get(0).equals("off"))) {
                cameraMidPanel.animate().setDuration(300).alpha(0.5f).start();
                cameraMidPanel.setEnabled(false);
                return;
            }

            Logger.e("FLASH_MODE  : " + this.flashMode + " - " + flashModes);
            // The button is turned back on only when the saved mode is among the camera's modes
            // and is not "off".
            if (flashModes.contains(this.flashMode)) {
                refreshFlashButton();
                if (!this.flashMode.equals("off")) {
                    cameraMidPanel.animate().setDuration(300).alpha(1f).start();
                    cameraMidPanel.setEnabled(true);
                }
            }
        } catch (Exception e) {

        }
    }

    private void restoreSavedMode() {
        // The saved photo count is reset to the current count along with the camera index.
        cameraIndex = lastCameraId;
        AppState.savedPhotoCount = AppState.photoCount;
    }

    @Override
    protected void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);

        switch (msg.what) {
            case MESSAGE_TAP_FOCUS: {
                // arg1 holds the remaining timer seconds
                if (msg.arg1 == 0) {
                    try {
                        if (captureMode.isVideo()) {
                            if (videoShutter != null) {
                                videoShutter.setTouchAnimation(true);
                            }
                            startRecording();
                        } else {
                            takePicture();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the capture or recording start, even if that threw, so the timer
                    // label, icon and countdown text always return to their idle look.
                    resetTimerUi();
                } else {
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(" " + msg.arg1 + " ");
                    countdownText.setAlpha(1f);

                    playCountdownAnimation();

                    Message msg2 = Message.obtain();
                    msg2.what = MESSAGE_TAP_FOCUS;
                    msg2.arg1 = msg.arg1 - 1;
                    handler.sendMessageDelayed(msg2, 1000);
                }

                break;
            }
            case MESSAGE_SECONDARY_TAP_FOCUS: {
                // captureInProgress stays true while the ImageSaver pool still holds images, so a
                // new capture cannot start before the earlier ones are saved.
                if (ImageSaver.getInstance() != null
                        && ImageSaver.getInstance().getPoolSize() > 0) {
                    Logger.e("saveTOCONSHOT CAPTUREDPICTURE : saving is not completed "
                            + ImageSaver.getInstance().getPoolSize());
                } else {
                    Logger.e("saveTOCONSHOT CAPTUREDPICTURE " + AppState.isRecording + " " + captureInProgress);
                    captureInProgress = false;
                }

                break;
            }
            case MESSAGE_PREPARE_CAPTURE: {
                prepareCapture();
                break;
            }
            case MESSAGE_LOCK_COLOR_RED: {
                setHighlightRed(true);
                break;
            }
            case MESSAGE_UNLOCK_COLOR_RED: {
                setHighlightRed(false);
                break;
            }
            case MESSAGE_PAUSE_ANIMATION: {
                if (videoShutter != null) {
                    videoShutter.setMode(VideoShutterView.ShutterMode.SHOW);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                animateOverlay(false);
                showControls(true);

                isPausedFlag = false;
                break;
            }
            case MESSAGE_VIDEO_COMPLETED: {
                // Queued commands are run one after another; the file is stored and reported only
                // when the queue is empty.
                if (collageCommandQueue.size() > 0) {
                    startNextCommand();
                } else {
                    Uri videoUri = null;

                    // Scale is output width over screen width, e.g. a 720 px wide output on a 1080
                    // px screen gives about 0.667.
                    VideoConfig.videoScale = recordingInfo.outputSize.getWidth() / (float) AppState.screenSize.x;
                    VideoConfig.VIDEO_PATH = recordingInfo.outputs.get(0).path;

                    File testfile = new File(VideoConfig.testOutputPath);


                    // The video is added to the content resolver only when the file at
                    // testOutputPath exists; otherwise videoUri stays null.
                    if (testfile != null && testfile.exists()) {
                        Logger.e("content resolve save!! : " + testfile.getName());
                        videoUri = insertVideoRecord(getContentResolver(),
                                testfile.getName(),
                                testfile.getName(),
                                System.currentTimeMillis(),
                                0,
                                testfile.getPath(),
                                testfile.length(),
                                AppState.locationEnabled ? AppState.lastLocation : null);
                    }

                    // When the activity was opened to pick a result, it finishes either way, but
                    // RESULT_OK with the uri is set only if the video was stored.
                    if (isIntentPick) {
                        if (videoUri != null) {
                            Intent intent = new Intent();
                            intent.setData(videoUri);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    } else {
                        if (AppState.showSavedMessage) {
                            if (videoShutter != null) {
                                videoShutter.setTouchAnimation(true);
                            }
                            isRecordingFlag = false;
                            showToast(getString(R.string.video_saved), messageDuration, true);
                        }
                    }
                }
                break;
            }
            case MESSAGE_LOCK_COLOR_YELLOW: {
                setHighlightYellow(true);
                break;
            }
            case MESSAGE_UNLOCK_COLOR_YELLOW: {
                setHighlightYellow(false);
                break;
            }
            case MESSAGE_UPDATE_STATS: {
                buildStatsText();
                break;
            }
            case MESSAGE_INDICATOR_YELLOW: {
                if (countdownText2 != null) countdownText2.setBackgroundColor(Color.YELLOW);
                break;
            }
            case MESSAGE_INDICATOR_RED: {
                if (countdownText2 != null) countdownText2.setBackgroundColor(Color.RED);
                break;
            }
            case MESSAGE_VIDEO_ERROR: {
                // obj must be a String here, or the cast throws.
                String errorMsg = (String) msg.obj;

                showToast(errorMsg, messageDuration, false);

                if (previewView != null && previewView.isRecording()) {
                    if (cameraView != null && cameraView.isPreviewing()) {
                        // A general error cancels the recording, while the storage and size cases
                        // below stop it with FINISH.
                        previewView.stop(StopMode.CANCEL);
                    }
                }
                break;
            }
            case MESSAGE_VIDEO_ERROR_STORAGE: {
                showToast(getString(R.string.video_error_storage_insufficient), messageDuration, false);

                if (previewView != null && previewView.isRecording()) {
                    if (cameraView != null && cameraView.isPreviewing()) {
                        previewView.stop(StopMode.FINISH);
                    }
                }
                break;
            }
            case MESSAGE_VIDEO_ERROR_MAX_FILESIZE: {
                showToast(getString(R.string.video_error_storage_maxsize_alert), messageDuration, false);

                if (previewView != null && previewView.isRecording()) {
                    if (cameraView != null && cameraView.isPreviewing()) {
                        previewView.stop(StopMode.FINISH);
                    }
                }
                break;
            }
            case MESSAGE_VIDEO_NOTI_MAX_FILESIZE: {
                showToast(getString(R.string.video_pref_stop_recording), messageDuration, false);

                if (previewView != null && previewView.isRecording()) {
                    if (cameraView != null && cameraView.isPreviewing()) {
                        previewView.stop(StopMode.FINISH);
                    }
                }
                break;
            }
            case MESSAGE_HIDE_PANELS: {
                if (focusLockedFlag) {
                    setPanelsVisible(false, true);
                }
                break;
            }
        }
    }

    @Override
    protected void showMoveToExternalDialog() {
        // The dialog is not shown while there is no preview view or while it is busy or recording.
        if (previewView == null || (previewView != null && previewView.isBusy()) || (previewView != null && previewView.isRecording())) {
            return;
        }
        super.showMoveToExternalDialog();
    }

    @Override
    protected void showClearStorageDialog() {
        super.showClearStorageDialog();

        if (filterManager != null) {
            filterManager.setReadyCallback(new FilterManager.ReadyCallback() {
                @Override
                public void onReady() {
                    // Any trigger other than START is reset to NONE before the filter is applied
                    // again.
                    if (ActivityCameraInternal.this.filterManager.getTrigger() != FilterManager.FilterTrigger.START) {
                        ActivityCameraInternal.this.filterManager.setTrigger(FilterManager.FilterTrigger.NONE);
                    }
                    ActivityCameraInternal.this.filterManager.applyFilter(true, true);
                }
            });
        }

        // The camera is reopened 200 ms later, and the flag is cleared right away so this happens
        // only once.
        if (isBeautyOn) {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cameraView.openCamera();
                        } catch (Exception e) {
                            Logger.e("isFromVideo and open camera error : " + e.getLocalizedMessage());
                        }
                    }
                }, 200);
            }
            isBeautyOn = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (filterManager != null && beautyFilter != null) {
            filterManager.restoreFilter(beautyFilter);
        }
    }

    private void saveCameraFirstFlag() {
        // The flag is written to preferences only once: after it is cleared, the condition no
        // longer holds.
        if (sensorEnabled && prefsEditor != null) {
            sensorEnabled = false;
            prefsEditor.putBoolean("isCameraFirst", sensorEnabled).apply();
        }
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();

        // The save-as-preview dialog is shown only once; the preference flag set here blocks it
        // from then on.
        if (!prefs.getBoolean("isFristAlertSetting3", false)) {
            prefsEditor.putBoolean("isFristAlertSetting3", true).apply();
            showSaveAsPreviewDialog();
        }
    }

    @Override
    protected void resetFocusState() {
        super.resetFocusState();
        restartPreview();
    }

    @Override
    protected void onPause() {

        // The preview stops on pause only when no menu is open, the preview view is not busy and
        // the camera is previewing; the black view hides the frozen frame.
        if (!isMenuOpen && previewView != null && !previewView.isBusy() && (cameraView != null && cameraView.isPreviewing())) {
            setBlackViewVisible(true);
            cameraView.stopPreview();
        }

        // A recording that is still running on pause has its UI reset.
        if (previewView != null && previewView.isRecording()) {
            resetRecordingUi(true);
        }

        Logger.e("activity cycle : onPause");
        super.onPause();
    }

    @Override
    protected boolean isInputLocked() {
        // Input stays locked for the whole recording, whatever the base class decides.
        if (previewView != null && previewView.isRecording()) {
            return true;
        }

        return super.isInputLocked();
    }

    @TargetApi(23)
    protected void restartPreview() {
        // Nothing is reset while the preview view is busy; focusing and captureInProgress are
        // cleared only when it is idle.
        if (previewView != null && !previewView.isBusy()) {
            Logger.e("comm startPreview " + surfaceAvailable);
            // The preview starts only once the surface exists, and errors from starting it are
            // swallowed.
            if (surfaceAvailable && cameraView != null && !cameraView.isPreviewing()) {
                try {
                    cameraView.startPreview();
                } catch (Exception e) {

                }
            }

            resetTimerUi();

            focusing = false;
            captureInProgress = false;
        }
    }

    @Override
    protected void onDestroy() {
        ConfigManager.getInstance(getApplicationContext())
                .releaseImageLoader();

        ViewUtil.releaseViews(getWindow().getDecorView());

        // When neither cameraModeFlag nor isIntentPick is set, the process exits here, so the
        // cleanup and super.onDestroy below do not run in that case.
        if (!cameraModeFlag && !isIntentPick) {
            System.runFinalizersOnExit(true);
            System.exit(0);
        }

        AppCleaner.clean(null);

        super.onDestroy();
    }
}
