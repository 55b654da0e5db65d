/*
 * Runs the camera screen, where taps, flings, keys, handler messages and permission results drive
 * photo capture and video recording. A photo goes through prepareCapture, optional
 * MESSAGE_COUNTDOWN ticks and then takePicture. The JPEG bytes from pictureCallback, or the
 * bitmaps passed to compare, are resized and cropped off the main thread and reach
 * createSaveObserver, which hands them to saveCapturedBitmaps and ImageSaver. A video goes through
 * onShutterTouch, startRecording and prepareRecording, then startNextCommand for each queued clip,
 * and MESSAGE_VIDEO_COMPLETED registers the file with MediaStore. Fields such as captureInProgress
 * and captureMode, the static AppState and the shared preferences carry the state.
 */
package com.cysavan.android.gpulumera.camera;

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
import com.cysavan.android.gpulumera.ui2.EditFragment;
import com.elvaren.android.engine.base.device.DeviceCapabilities;
import com.elvaren.android.engine.video.record.MuxParams;
import com.elvaren.android.engine.video.record.RecordOption;
import com.elvaren.android.engine.video.record.VideoConfig;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.cysavan.android.gpulumera.ui.StartPointSeekBar;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.SeekBar;
import android.widget.Toast;
import com.cysavan.android.gpulumera.filter.fragment.BaseCameraFragment;
import com.cysavan.android.gpulumera.config.ConfigManager;
import com.cysavan.android.gpulumera.config.ImageSaver.SaveCallback;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.filter.fragment.BaseCameraFragment.UiTheme;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.ui.CameraOverlayView;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.storage.StorageInfo;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.face.TickThread;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.video.CandyPreviewRecorder;
import com.elvaren.android.engine.video.model.RecordingInfo;
import com.elvaren.android.engine.video.record.PreviewFramePool;
import com.elvaren.android.engine.video.common.CaptureRotation;
import com.elvaren.android.engine.video.record.StopMode;
import com.elvaren.android.engine.view.GLRenderer;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.engine.view.SurfaceCameraView.BitmapPredicate;
import com.elvaren.android.filter.model.FilterEngines;
import com.elvaren.base.analytics.Analytics;
import com.elvaren.base.anim.builder.AnimationBuilder;
import com.elvaren.base.anim.builder.AnimationType;
import com.elvaren.base.anim.effect.FadeInAnimator;
import com.elvaren.base.animation.interpolator.ScaleInterpolator;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ViewUnbinder;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Many fields used here are not declared in this file, such as prefs, prefsEditor, handler,
 * previewView, cameraView, picRatio, settingEnabled and captureInProgress; they come from
 * CameraBaseActivity or a class above it. The class is also ImageSaver's SaveCallback and the
 * SurfaceCameraView bitmap predicate, so compare and the onUri and onBitmapReady overrides are
 * where captured bitmaps and saved URIs come back to it.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate {

    //-----------------------------------------------
    // Inner classes
    enum SizeFitMode {
        /**
         * Chooses how buildRecordingInfo sizes a recording. MULTIPLE_OF_OUTSIZE multiplies the
         * preview-based size by the collage columns and rows. MIN_SIZE builds the size from fixed
         * 360 by 480 or 640 cells. FIT_IN_OUTSIZE keeps the preview-based size unchanged, and
         * VideoConfig.collageForceMinSizeMode forces it.
         */
        FIT_IN_OUTSIZE, MULTIPLE_OF_OUTSIZE, MIN_SIZE;
    }

    /**
     * isVideo decides video behaviour throughout this class, such as the recording check and the
     * analytics mode.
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

    private static MuxParams videoHelper;
    protected TextView brightLabel;
    protected ScaleLinearLayout tutorialButton;
    protected RotateImageView brightIcon;
    protected TextView tutorialLabel;
    //=============================================
    // Fields
    // UI elements
    protected ScaleRelativeLayout galleryButton;
    protected ScaleRelativeLayout fxButton;
    protected RelativeLayout landscapeBottomLayout1;
    protected RelativeLayout landscapeBottomLayout2;
    protected ScaleRotateImageView modeSwitcher;
    protected ScaleRotateImageView shutterButton;
    protected RotateTextView countdownText;
    protected ScaleRotateImageView beautyButton;
    protected NumberSeekbar beautySeekbar;
    protected GuideOverlayView guideOverlay;
    protected VideoShutterView videoShutter;
    protected LetterSpacingTextView filterLabel;
    protected VerticalSeekBar brightnessSeekBar;
    protected RelativeLayout moreMenuLayout;
    protected ScaleLinearLayout timerButton;
    protected RotateImageView timerMenuIcon;
    protected TextView timerMenuLabel;
    protected ScaleLinearLayout gridButton;
    protected RotateImageView gridIcon;
    protected TextView gridLabel;
    protected ScaleLinearLayout brightButton;
    protected RotateImageView flashMenuIcon;
    protected TextView flashMenuLabel;
    protected ScaleLinearLayout btnSticker;
    protected RotateImageView stickerIcon;
    /**
     * Milliseconds already recorded before the latest pause when VideoConfig.isMaxDuration() is
     * true. Each pause adds the span since recordStartTime, the fps tick adds this total to the
     * running span for the elapsed-time label, and startRecording resets it to 0.
     */
    private long pausedDuration;
    private Date elapsedDate;
    private SimpleDateFormat dateFormat;
    /**
     * Counts fps ticks in video mode. The storage check runs when the value before the increment
     * is a multiple of 5, so on ticks 0, 5, 10 and so on.
     */
    private int frameCounter;
    private int previewHeight2;
    /**
     * Free space in MB as text, refreshed on each storage check and only written to the verbose
     * log together with zeroFpsCount.
     */
    private String leftMbText;
    private String savedFilterName;
    /**
     * Size limit in MB for the file being recorded, set by startNextCommand. Each storage check
     * compares the file size with it, and reaching it sends MESSAGE_VIDEO_ERROR_MAX_FILESIZE.
     */
    private int maxStorageMb;
    /**
     * Clips of the current recording that have not started yet. prepareRecording fills a new deque
     * from recordingInfo.clips, startNextCommand polls the head, and MESSAGE_VIDEO_COMPLETED
     * starts the next clip while any remain.
     */
    private Queue<RecordOption> collageCommandQueue;
    /**
     * Moves progressBar from 0 to 1000 over VideoConfig.recordDuration when isMaxDuration() is
     * false. startRecording creates it once and then reuses it for later recordings.
     */
    private ObjectAnimator recordProgressAnimator;
    /**
     * Play time in ms saved from recordProgressAnimator on pause. On resume setCurrentPlayTime
     * restores it, so the bar continues from where it stopped.
     */
    private int recordProgressTime;
    /**
     * Set when the save button stops a recording. The saved-message branch of
     * MESSAGE_VIDEO_COMPLETED, resetRecordingUi and back during a countdown clear it. While it is
     * set, toggleVideoRecording returns without acting.
     */
    private boolean finishingRecording;
    /**
     * Set by resetRecordingUi so that a second reset returns at once. MESSAGE_PAUSE_ANIMATION and
     * back during a countdown clear it. While it is set, toggleVideoRecording refuses to start or
     * pause.
     */
    private boolean recordingUiReset;
    private TextView fxLabel;
    private ImageView fxIcon;
    /**
     * isImageCapture and isVideoCapture come from the isImageCaptureIntent and
     * isVideoCaptureIntent extras. Either one hides the mode switcher and disables the gallery
     * button. Back and a finished save then end the activity with a result, the recording overlay
     * leaves the switcher out, and onDestroy skips its process exit.
     */
    private boolean isImageCapture;
    private boolean isVideoCapture;
    private FilterVo currentFilter;
    private RoundedImageView thumbnailView;
    private ArcProgress progressArc;
    private View topLayout;
    private ScaleRotateImageView sideButton;
    private ScaleRelativeLayout sideLayout;
    private View dimView;
    private ImageView statusIcon;
    private TextView statusText;
    private ImageView hintIcon;
    private TextView hintText;
    /**
     * Self-timer in seconds (0, 3, 5 or 10), stored under the timer key. cycleTimer steps it and
     * resetTimerUi shows it; 10 is allowed only in photo mode, and in video mode resetTimerUi sets
     * it back to 0.
     */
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
    private FilterTestFragment filterTestFragment;
    private SeriesFragment seriesFragment;
    private TextView recordTimeText;
    private ProgressBar progressBar;
    private TextView infiniteRecordText;
    /**
     * System time in ms when recording started, or when it last resumed in time-based mode. The
     * elapsed-time label is only recomputed while this is above 0 and the recording is not paused.
     */
    private long recordStartTime;
    /**
     * filterBitmap, pendingSecondary and pendingBitmap hold a capture while the storage permission
     * request with code 11 is open. onPermissionsGranted saves them and then clears the fields;
     * onPermissionsRetry drops them.
     */
    private Bitmap filterBitmap;
    private Bitmap pendingSecondary;
    private Bitmap pendingBitmap;
    /**
     * Fade animation for the filter name label, loaded in initFilterCamera. Its listener hides the
     * label at the end unless a newer filter change has restarted the animation.
     */
    private Animation filterNameAnimation;
    // filter (beauty)
    private SharedFilterManager filterManager;
    /**
     * FilterEngines whose skin smoothing switch and intensity the beauty seekbar controls.
     * initFilterCamera creates it together with the filter manager, so initViews must run after
     * that. Every new filter panel and the album return path hand it to the manager again.
     */
    private FilterEngines beautyFilter;
    private ImageView filterIcon;
    private LetterSpacingTextView modeLabel;
    private RelativeLayout menuLayout;
    private RelativeLayout filterListLayout;
    private RelativeLayout beautyListLayout;
    private TextView toastText;
    private ScaleRelativeLayout photoTab;
    private ScaleRelativeLayout videoTab;
    private View tabIndicator;
    /**
     * Set when showFragment commits a new filter panel and cleared by that panel's close listener.
     * The shutter, gallery and video buttons hide the panel only while both this flag and
     * isFilterFragmentVisible hold.
     */
    private boolean filterShown;
	/**
	 * Each set is reused by several show and hide calls. The durations here are defaults, and the
	 * hide path overrides them with 0 for an immediate hide.
	 * Each of these sets runs for 300 ms.
	 */
	private AnimatorSet fadeInSet = new AnimatorSet().setDuration(300L);
	private AnimatorSet fadeOutSet = new AnimatorSet().setDuration(300L);
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private ObjectAnimator alphaInAnimator;
    private ObjectAnimator alphaOutAnimator;
    /**
     * Duration in ms passed to showToast for the status and error messages in this class.
     */
    private int messageDuration = 2 * 1000;
    /**
     * The filter panel. showFragment builds a new instance whenever the panel is not visible, and
     * most input handlers let it handle back or close before doing anything else.
     */
    protected FilterCameraFragment filterFragment = null;
    private boolean isSavingFlag = false;
    private boolean isStopping = false;
    private EditFragment editFragment = null;

    /**
     * captureMode decides behaviour: which shutter is shown, whether taps record or shoot, and
     * which analytics mode is sent. currentMode is only set during start-up and is read once, when
     * an image capture intent copies it into captureMode.
     */
    protected CaptureMode currentMode = CaptureMode.CAMERA;
    protected CaptureMode captureMode = CaptureMode.CAMERA;

    /**
     * Read once in onFirstDraw, which passes it to setPhotoMode without animation. It is false
     * only for a video capture intent or when captureMode is already video at start.
     */
    private boolean startInPhotoMode = true;

    /**
     * Number of collage cells. prepareRecording maps 1, 2, 3, 4 and 16 to grid sizes, and
     * buildStatsText prints 3 as 2V. No code in this class assigns a value other than 1.
     */
    private int collageCount = 1;
    /**
     * Incremented for each normal save in saveToGallery and reset to 0 when the album returns with
     * request code 56.
     */
    private int filterIndex = 0;
    private boolean isFilterEnabled = true;
    /**
     * Height in px of the area above the bottom buttons, computed in onLayoutAdjusted and passed
     * to each new filter panel through setScale.
     */
    private float topLayoutHeight = 0.0f;
    /**
     * Listener for the beauty seekbar. Moving it applies the level to beautyFilter at once;
     * releasing it saves the level for the current camera and schedules the panel auto-hide.
     */
    private StartPointSeekBar.OnSeekBarChangeListener beautySeekListener = new StartPointSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(StartPointSeekBar sk, double progress) {
            switch (sk.getId()) {
                case R.id.sb_beauty:
                    if (beautyFilter != null) {
                        // Zero turns the skin filter off and leaves the last intensity untouched. Any
                        // other value also sets the intensity, mapped into the range 0.0 to 1.0.
                        if (progress == 0) {
                            beautyFilter.setSkinEnabled(false);
                        } else {
                            beautyFilter.setSkinEnabled(true);
                            // lerp(3, 0, 1) gives 3 / 5 = 0.6, and level 5 reaches the full 1.0.
                            beautyFilter.setIntensity(lerp((int) progress, 0.0F, 1.0F));
                        }
                    }
                    break;
            }

        }

        @Override
        public void onStartTrackingTouch(StartPointSeekBar sk) {
            // Any pending MESSAGE_HIDE_PANELS is dropped while the user drags. onStopTrackingTouch posts
            // it again, so it fires only 1 second after the last release.
            if (handler != null && handler.hasMessages(MESSAGE_HIDE_PANELS))
                handler.removeMessages(MESSAGE_HIDE_PANELS);
        }

        @Override
        public void onStopTrackingTouch(StartPointSeekBar sk) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(MESSAGE_HIDE_PANELS, 1 * 1000);
            }
            // The delayed MESSAGE_HIDE_PANELS above is posted even when there is no editor. Only the
            // saving is skipped.
            if (prefsEditor == null) return;
            switch (sk.getId()) {
                case R.id.sb_beauty:
                    if (beautySeekbar != null && prefsEditor != null) {
                        try {
                            // the front and back cameras keep separate beauty levels
                            if (cameraView.getCameraHelper().isFront()) {
                                prefsEditor.putInt("beautyLevel", beautySeekbar.getProgress());
                            } else {
                                prefsEditor.putInt("beautyLevelBack", beautySeekbar.getProgress());
                            }
                        } catch (Exception e) {
                            // If reading the camera facing throws, the level is saved under the
                            // front camera's key.
                            prefsEditor.putInt("beautyLevel", beautySeekbar.getProgress());
                        }
                    }
                    break;
            }
            // One apply writes whichever key was put above. For a seekbar with another id nothing
            // was put, so the apply writes nothing.
            prefsEditor.apply();
        }
    };
    /**
     * Set when the beauty screen returns RESULT_OK. startPreviewSetup then reopens the camera 200
     * ms later if it is closed, and clears this flag.
     */
    private boolean returnedFromBeauty = false;

    /**
     * Observer for the camera call in takePicture. RxJava calls onSubscribe synchronously on the
     * subscribing thread, so the shutter flash starts as soon as takePicture subscribes, before
     * the camera call runs on the computation thread. The other events are ignored, because the
     * results arrive through the callbacks given to the camera view.
     */
    private Observer<Object> captureCallback = new Observer<Object>() {
        @Override
        public void onComplete() {

        }

        @Override
        public void onSubscribe(Disposable d) {
            Logger.e("roakk capture shutter callback ");
            if (shutterCallback != null) {
                shutterCallback.onShutter();
            }
        }

        @Override
        public void onNext(Object o) {

        }

        @Override
        public void onError(Throwable e) {

        }
    };

    /**
     * Starts the 80 ms white flash on fadeImageView; the end of that animation fades the flash out
     * again through fadeOutOverlay.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
            startFadeInAnimation();
        }

    };

    /**
     * Receives the JPEG from cameraView.takePicture. With data and a camera, the bytes are
     * decoded, cropped and saved through createSaveObserver. Otherwise the capture ends, the
     * preview restarts and captureInProgress is cleared.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            Logger.e("onPictureTaken");
            if (data != null && camera != null) {
                // loadPreferences forces AppState.stopPreviewOnCapture to true, so the preview
                // restarts here before the decoding starts.
                if (AppState.stopPreviewOnCapture && cameraView != null) {
                    cameraView.restartPreview(null, false);
                }
                // decode the picture off the main thread and hand the result to the capture observer
                Observable.create(new ObservableOnSubscribe<byte[]>() {
                    @Override
                    public void subscribe(ObservableEmitter<byte[]> emitter) {
                        Logger.e("roakk \uc720\uc74c create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                        // RxJava 2 does not accept null items, so an empty byte array ends in the
                        // save observer's onError, which resets the capture flags and shows the
                        // not-saved toast.
                        if (data != null && data.length != 0) {
                            emitter.onNext(data);
                        } else {
                            emitter.onNext((byte[]) null);
                        }
                    }
                }).map(new Function<byte[], BitmapBundle>() {
                    @Override
                    public BitmapBundle apply(byte[] bytes) {
                        Logger.e("roakk \uc720\uc74c change bytes -> bitmap " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
                        // The stream wraps the JPEG bytes so that BitmapFactory can decode them
                        // with the options below.
                        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inMutable makes BitmapFactory return a bitmap whose pixels can be
                        // changed later.
                        options.inMutable = true;
                        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                        checkMemory(bitmap.getWidth(), bitmap.getHeight(), 4);
                        // With a null first argument, checkSecondBitmap returns false only when
                        // the decoded bitmap is null. The throw turns that case into onError of
                        // the save observer.
                        if (!checkSecondBitmap(null, bitmap)) {
                            throw new NullPointerException();
                        }
                        // The decoded picture goes into the secondary slot. On this path there is
                        // no original or preview bitmap.
                        BitmapBundle bundle = new BitmapBundle(null, bitmap, null);
                        // enabled is cleared on the input and again on the result, because
                        // cropToSquare may return a different bundle than the one passed in.
                        bundle.enabled = false;
                        BitmapBundle result = cropToSquare(bundle);
                        result.enabled = false;
                        return result;
                    }
                }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(createSaveObserver());
            } else {
                // Missing data or camera: the save arc completes, the preview restarts and
                // captureInProgress is cleared, so the next shot is accepted.
                completeProgress();
                if (cameraView != null) {
                    cameraView.restartPreview(null, false);
                }

                captureInProgress = false;
            }
        }
    };

    /**
     * Observer for the gallery saves started in saveCapturedBitmaps and in the storage permission
     * grant. The emitters there only complete or fail.
     */
    private Observer jpegCallback = new Observer() {
        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Object o) {
            onBitmapReady((Bitmap) o);
        }

        @Override
        public void onError(Throwable e) {
            showToast(getString(R.string.not_saved_filter_error), messageDuration, false);
            Logger.e("roakk onBitmapThreadJPEG onError " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " / " + e.getLocalizedMessage());
        }

        @Override
        public void onComplete() {
            Logger.e("roakk onBitmapThreadJPEG onComplete " + (Looper.getMainLooper().getThread() == Thread.currentThread()));
            // A successful save completes the progress arc, clears cameraReady and frees memory
            // through AppCleaner.
            completeProgress();
            // With continuous shooting on, captureInProgress stays set here.
            // MESSAGE_SECONDARY_TAP_FOCUS clears it once ImageSaver's pool is empty.
            if (!AppState.isConShot) {
                captureInProgress = false;
            }
            cameraReady = false;
            AppCleaner.clean();
        }

        public void onBitmapReady(Bitmap result) {

        }
    };

    private boolean isSavingFlag2 = false;
    // Set when a picture was captured while the activity was in the background
    private boolean capturedInBackground = false;
    /**
     * The video shutter may react only in video mode, and only once the preview reports ready.
     */
    private VideoShutterView.OnVideoShutterListener videoShutterListener = new VideoShutterView.OnVideoShutterListener() {
        @Override
        public boolean canTrigger() {
            return previewView != null && captureMode.isVideo() && previewView.isPreviewReady();
        }
    };
    // flags
    private boolean isFilterAnimating = false;
    private float touchStartX = -1;
    private float touchStartY = -1;

    /**
     * Handles filter manager events. onUpdated only asks the preview to render again.
     * onFilterChanged installs the new shader, shows the filter name and stores the choice for its
     * category.
     */
    private FilterManager.FilterChangeListener filterListener = new FilterManager.FilterChangeListener() {
        @Override
        public void onUpdated() {
            if (previewView != null) {
                previewView.requestRender();
            }
        }

        @Override
        public void onFilterChanged(CameraEngineView shader, FilterVo filter, boolean attach) {

            if (previewView != null) {
                // The new shader is set on the preview before the impression event is sent with
                // the current mode name.
                previewView.setShader(shader);
                if (filterManager != null) {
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
            // A filter change while the seekbar panel is shown (focusLockedFlag) hides that panel
            // with animation.
            if (focusLockedFlag) {
                setPanelsVisible(false, true);
            }
            // Only calls with attach false show the filter name and persist the choice.
            if (filter != null && attach == false) {
                if (filterLabel != null) {
                    filterLabel.setText(filter.getName());
                    filterLabel.setAlpha(1f);
                    filterLabel.setVisibility(View.VISIBLE);
                    // The flag is set before cancel because cancelling a running label animation
                    // calls its end listener, and that listener hides the label only while the
                    // flag is false. The start listener of the new run clears the flag again, so
                    // only the newest run hides the label.
                    isFilterAnimating = true;
                    filterNameAnimation.cancel();
                    filterLabel.clearAnimation();
                    filterLabel.startAnimation(filterNameAnimation);
                }
                String filterKey = null;
                // Only categories 0 to 2 have a key. Any other category leaves filterKey null,
                // and nothing is written to the preferences.
                switch (filter.getCategory()) {
                    case 0:
                        filterKey = "lastBeautyFilterNameClassic";
                        break;
                    case 1:
                        filterKey = "lastBeautyFilterNameSelfie";
                        break;
                    case 2:
                        filterKey = "lastBeautyFilterNameUnique";
                        break;

                }
                if (filterKey != null && prefsEditor != null) {
                    // The category and the filter id are written together, so both keys always
                    // describe the same filter.
                    prefsEditor.putInt("BEAUTY_FILTER_CATE_MODE", filter.getCategory());
                    prefsEditor.putString(filterKey, filter.getId());
                    prefsEditor.apply();
                }
            }
        }

    };
    private AnimatorSet countdownOutSet;
    private ObjectAnimator countdownScaleYIn;
    private ObjectAnimator countdownScaleXIn;
    private ObjectAnimator scaleXPulse;
    private Interpolator overshootInterpolator = new OvershootInterpolator(1.7F);
    private Interpolator strongDecelerateInterpolator = new DecelerateInterpolator(3);
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private boolean progressPopIn = false;

    /**
     * Sets up the screen in a fixed order: window flags and permissions, the launch mode from the
     * intent, then filter engines, preferences, views, video controls and finally the picture
     * ratio.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Util.rateDialog(this);
        Util.initSDK();
        // The content is laid out in full screen behind the translucent status and navigation
        // bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Logger.e("roakkk oncratest ");
        // Network and wake-lock permissions are checked with request code 10. If all are already
        // granted, the remote config is fetched now; otherwise onPermissionsGranted(10) fetches it
        // after the grant.
        String[] permissions = new String[]{Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WAKE_LOCK
        };
        BaseActivity.PermissionState permisionGranted = checkPermissions(permissions, 10);

        if (permisionGranted == BaseActivity.PermissionState.ALL_GRANTED) {
            fetchRemoteConfig();
        }
        // Both extras default to false, so a normal launch sets neither capture intent flag.
        if (getIntent() != null) {
            isImageCapture = getIntent().getBooleanExtra("isImageCaptureIntent", false);
            isVideoCapture = getIntent().getBooleanExtra("isVideoCaptureIntent", false);
        }
        ActivityManager am = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 or more means
        // OpenGL ES 3.0 or newer.
        AppState.isGles3Supported = (info.reqGlEsVersion >= 0x30000);
        startInPhotoMode = true;
        // Both modes start as CAMERA; only a video capture intent switches to video below.
        if (prefs != null) {
            currentMode = captureMode = CaptureMode.CAMERA;
        }
        if (isVideoCapture) {
            startInPhotoMode = false;
            currentMode = CaptureMode.VIDEO_FROM_CAMERA;
            captureMode = CaptureMode.VIDEO_FROM_CAMERA;
        } else if (isImageCapture) {
            captureMode = currentMode;
        } else if (captureMode != null && captureMode.isVideo()) {
            startInPhotoMode = false;
        }
        // The order matters. initFilterCamera creates beautyFilter, which initViews uses.
        // loadPreferences sets captureDelayMode and the grid value that resetTimerUi and
        // updateGridMode read inside initViews. initVideoRecording uses videoShutter from
        // initViews, and applyPicRatio uses the picRatio that initViews chooses.
        screenLayout = ScreenLayout.getInstance(this);
        initFilterCamera();
        loadPreferences();
        initViews();
        initVideoRecording();
        applyPicRatio(picRatio);

        Logger.e("roakkk oncratest  end");
    }

    /**
     * Copies saved settings into AppState and into this class's fields. Several keys have names
     * that differ from the AppState field they fill, so keep each line's key string when renaming
     * either side.
     */
    private void loadPreferences() {
        // A missing key counts as a first use.
        isCameraFirst = prefs.getBoolean("isCameraFirst", true);
        AppState.galleryPath = prefs.getString("imageSavePath",
                AppState.photoDirectory);
        // These two flags are always turned on, whatever was saved.
        AppState.stopPreviewOnCapture = true;
        AppState.captureEnabled = true;
        // Missing keys leave these switches off.
        AppState.soundEnabled = prefs.getBoolean("isSaveOrig", false);
        AppState.locationEnabled = prefs.getBoolean("isGeoTag", false);
        AppState.isConShot = prefs.getBoolean("isConShot", false);
        AppState.isRecording = prefs.getBoolean("isAutoSave", false);
        // When the isFlipLeft key is missing, its default follows AppState.defaultFlipLeft.
        if (AppState.defaultFlipLeft) {
            AppState.isFlipLeft = prefs.getBoolean("isFlipLeft", true);
        } else {
            AppState.isFlipLeft = prefs.getBoolean("isFlipLeft", false);
        }
        // Quality is stored as the ordinal of AppState.Quality. Any value other than HIGH or
        // MEDIUM gives NORMAL.
        int quality = prefs.getInt("isPicQuality",
                AppState.Quality.NORMAL.ordinal());
        // devices reported as limited fall back to normal quality
        if (quality == AppState.Quality.HIGH.ordinal()) {
            if (DeviceCapabilities.isLowEndDevice()) {
                AppState.qualityLevel = AppState.Quality.NORMAL;
                // The downgrade is written back, so later launches read NORMAL directly.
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
        // A missing key gives -1. The grid button later cycles the second value through -1, 0 and
        // 1 and saves it under the same key.
        AppState.previewWidth = prefs.getInt("isPreviewBlur", -1);
        AppState.previewHeight = prefs.getInt("mGridType", -1);
        // Timer seconds, 0 when never set.
        captureDelayMode = prefs.getInt("timer", 0);
        // AppState.isTablet holds the brightness switch here: updateBrightnessControl and the
        // brightness seekbar listener act on it.
        AppState.isTablet = prefs.getBoolean("bright", false);

        // Outside a video intent currentMode always ends as CAMERA, and captureMode keeps video
        // only if it was already video.
        if (isVideoCapture == false) {
            if (captureMode.isVideo() == false) {
                captureMode = CaptureMode.CAMERA;
                currentMode = CaptureMode.CAMERA;
            } else {
                captureMode = CaptureMode.VIDEO_FROM_CAMERA;
                currentMode = CaptureMode.CAMERA;
            }
        }
    }

    /**
     * Prepares the elapsed-time label, the progress bar and the video shutter state. It must run
     * after initViews because it uses videoShutter.
     */
    private void initVideoRecording() {
        // Test output builds keep all video, audio and frame files in the app's private files
        // directory.
        if (VideoConfig.enableTestOutput) {
            VideoConfig.MOVIES_DIR = getFilesDir().getAbsolutePath();
            VideoConfig.CANDY_VIDEO_PATH = VideoConfig.MOVIES_DIR + "/pictail.mp4";
            VideoConfig.CANDY_PCM_PATH = VideoConfig.MOVIES_DIR + "/pictail.pcm";
            VideoConfig.PNG_DIR = VideoConfig.MOVIES_DIR + "/png";
            VideoConfig.TEMP_AUDIO_PATH = VideoConfig.MOVIES_DIR + "/temp_audio.mp4";
            VideoConfig.CHEER_VIDEO_PATH = VideoConfig.MOVIES_DIR + "/bgm";
        }
        // The elapsed-time label stays hidden until startRecording shows it with 00:00:00.
        infiniteRecordText = (TextView) findViewById(R.id.tv_recording_infinite);
        infiniteRecordText.setVisibility(View.INVISIBLE);
        screenLayout.applyFont(FontHolder.typeface, R.dimen.activity_video_record_timer_font_size, new TextView[]{infiniteRecordText});
        // Each recording starts with VideoConfig.MAX_DURATION as its length, and the progress
        // animator in startRecording reads this value.
        VideoConfig.recordDuration = VideoConfig.MAX_DURATION;
        progressBar = (ProgressBar) findViewById(R.id.pb_recoding);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
        // Without storage and audio permissions the shutter's touch animation is off. The grant
        // with request code 4 turns it back on.
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};
        if (hasPermissions(permissions) == false) {
            Logger.e("viddddk 0");
            videoShutter.setTouchAnimation(false);
        }
        // The video shutter starts invisible; setPhotoMode in onFirstDraw decides whether it is
        // shown.
        videoShutter.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds up to three bitmaps for one capture. enabled is true when a bundle is created, and the
     * picture path sets it to false.
     * Carries one capture through cropping and saving. The fields are replaced whenever a bitmap
     * is recycled and re-created.
     */
    private class BitmapBundle {
        /**
         * Passed on as rawEnabledVideo. False, as on the JPEG path, lets saveCapturedBitmaps draw
         * the capture onto the preview; true, as from compare, skips that drawing.
         */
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
    private RelativeLayout seekbarWrapper;
    private ScaleRotateImageView videoCancelButton;
    protected RelativeLayout bottomLayout;
    protected RelativeLayout overlayLayout;
    protected ScaleLinearLayout flashButton;
    private ScaleRotateImageView seriesButton;
    protected ScaleRotateImageView menuButton;
    protected RotateImageView tutorialIcon;
    private TextView beautyLabel;
    private ImageView seriesUpdateIcon;
    private String usedMbText;
    private RelativeLayout dummyLayout;
    private TextView fpsText;
    private TextView galleryLabel;
    private ImageView galleryIcon;
    private ImageView flashFrameImage;
    private ImageView playPauseImage;
    private ImageView videoSaveIcon;
    private View backgroundLayout;
    private RelativeLayout popupLayout;
    private RelativeLayout popupTitleLayout;
    private TextView popupTitleLabel;
    private ScaleRelativeLayout popupCancelButton;
    private ScaleRelativeLayout popupOkButton;
    private RelativeLayout popupBottomLayout;
    private ScaleRelativeLayout videoSaveButton;
    private LetterSpacingTextView videoSaveLabel;
    private View softkeyView;
    private RelativeLayout submenuLayout;
    private int zeroFpsCount;

    /**
     * Finds and sizes every control, reads the per-camera beauty level and picture ratio, creates
     * the CameraOverlayView and starts the fps ticker. It needs beautyFilter, the loaded
     * preferences and screenLayout to exist already.
     */
    private void initViews() {
        topLayout = findViewById(R.id.ly_top);
        // The top area is 4:3 of the screen width, so a screen 1080 px wide gives 1440 px.
        ScreenScaler.setHeight((int) (AppState.screenSize.x * 1.33333333333333), topLayout);
        backgroundLayout = findViewById(R.id.ly_background);
        // The rest of the screen below that 4:3 area, navigation bar included. For a 1080 by 1920
        // screen with a 120 px bar, 1920 + 120 - 1440 = 600 px.
        AppState.contentHeight = AppState.screenSize.y + AppState.navBarHeight - (int) (AppState.screenSize.x * 1.33333333333333);
        ScreenScaler.setHeight(AppState.contentHeight, backgroundLayout);

        bottomPanel = (RelativeLayout) findViewById(R.id.shot_wrapper);
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        // Spacer that onLayoutAdjusted sizes to the navigation bar height when the bottom area is
        // resized.
        dummyLayout = (RelativeLayout) bottomLayout.findViewById(R.id.layout_dummy);
        overlayLayout = (RelativeLayout) findViewById(R.id.layout_bottom_top);

        // Bottom Panel
        shutterButton = (ScaleRotateImageView) bottomLayout.findViewById(R.id.btn_shot);
        shutterButton.setOnClickListener(this);
        videoShutter = (VideoShutterView) bottomLayout.findViewById(R.id.btn_video_shot);
        videoShutter.setOnClickListener(this);
        videoShutter.setOnVideoShutterListener(videoShutterListener);
        fxButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_fx);
        fxButton.setOnClickListener(this);

        fxIcon = (ImageView) fxButton.findViewById(R.id.ro_btn_fx);
        galleryButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_gallery);
        galleryButton.setOnClickListener(this);
        galleryIcon = (ImageView) galleryButton.findViewById(R.id.ro_btn_gallery);

        videoSaveButton = (ScaleRelativeLayout) overlayLayout.findViewById(R.id.btn_video_save);
        videoSaveButton.setOnClickListener(this);
        videoSaveIcon = (ImageView) videoSaveButton.findViewById(R.id.ro_btn_video_save);

        seekbarWrapper = (RelativeLayout) findViewById(R.id.ly_seekbar_wrapper);
        submenuLayout = (RelativeLayout) findViewById(R.id.layout_submenu);
        beautyButton = (ScaleRotateImageView) submenuLayout.findViewById(R.id.btn_beauty);
        beautyButton.setOnClickListener(this);
        seriesUpdateIcon = (ImageView) submenuLayout.findViewById(R.id.view_series_update);
        seriesButton = (ScaleRotateImageView) submenuLayout.findViewById(R.id.btn_series);
        seriesButton.setOnClickListener(this);

        galleryLabel = (TextView) galleryButton.findViewById(R.id.tv_btn_gallery);
        // The true tag marks the label as upright. onRotationChanged updates it, and setFilterMode
        // and setLayerAlphas only show labels whose tag is true.
        galleryLabel.setTag(true);
        fxLabel = (TextView) fxButton.findViewById(R.id.tv_btn_fx);
        fxLabel.setTag(true);

        ScreenScaler.getInstance(this).applyFont(FontHolder.typeface, R.dimen.di_11, galleryLabel, fxLabel);
        shutterButton.setImageDrawable(getResources().getDrawable(R.drawable.camera_btn_shutter));
        modeSwitcher = (ScaleRotateImageView) findViewById(R.id.btn_mode_switcher);
        // Hides the mode switcher when the camera mode is forced or the activity was started for a
        // pick. The forced flag wins: the intent-pick path only runs when isImageCapture is false.
        if (isImageCapture || isVideoCapture) {
            modeSwitcher.setVisibility(View.GONE);
            Logger.e("movie setupgl-111 " + isVideoCapture + " " + isImageCapture);
            if (isImageCapture) {
                saveCameraMode();
            } else if (isVideoCapture) {
                checkVideoSupport();
            }
        } else {
            modeSwitcher.setOnClickListener(this);
        }

        // TOP popup
        deletePopup = (RelativeLayout) findViewById(R.id.layout_popup_ox);
        // The delete popup covers the whole content area: its title part takes everything above
        // the bottom bar, and its button row takes bottomHeight.
        deletePopup.getLayoutParams().height = AppState.contentHeight;
        popupTitleLayout = (RelativeLayout) deletePopup.findViewById(R.id.layout_popup_title);
        popupTitleLayout.getLayoutParams().height = AppState.contentHeight - AppState.bottomHeight;
        popupBottomLayout = (RelativeLayout) deletePopup.findViewById(R.id.layout_bottom_ox);
        popupBottomLayout.getLayoutParams().height = AppState.bottomHeight;

        popupTitleLabel = (TextView) popupTitleLayout.findViewById(R.id.tv_popup_title);
        popupTitleLabel.setTextColor(0xFF454545);
        popupTitleLabel.setText(getString(R.string.video_delete_recording));
        popupCancelButton = (ScaleRelativeLayout) popupBottomLayout.findViewById(R.id.btn_edit_cancel);
        // Cancel and OK each take half the screen width.
        popupCancelButton.getLayoutParams().width = AppState.screenSize.x / 2;
        popupCancelButton.setOnClickListener(this);
        popupOkButton = (ScaleRelativeLayout) popupBottomLayout.findViewById(R.id.btn_edit_ok);
        popupOkButton.getLayoutParams().width = AppState.screenSize.x / 2;
        popupOkButton.setOnClickListener(this);

        screenLayout.applyFont(FontHolder.typeface, R.dimen.di_12, popupTitleLabel);

        videoCancelButton = (ScaleRotateImageView) findViewById(R.id.btn_video_cancel);
        videoCancelButton.setOnClickListener(this);

        videoSaveLabel = (LetterSpacingTextView) videoSaveButton.findViewById(R.id.tv_video_save);
        screenLayout.applyFont(FontHolder.typeface, R.dimen.main_btn_text_size, videoSaveLabel);

        menuButton = (ScaleRotateImageView) findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(this);

        moreMenuLayout = (RelativeLayout) findViewById(R.id.layout_more_menu);
        timerButton = (ScaleLinearLayout) findViewById(R.id.btn_timer);
        timerButton.setOnClickListener(this);
        timerMenuIcon = (RotateImageView) findViewById(R.id.iv_timer);
        timerMenuLabel = (TextView) findViewById(R.id.tv_menu_timer);
        timerMenuLabel.setTypeface(FontHolder.typeface);

        flashButton = (ScaleLinearLayout) findViewById(R.id.btn_flash);
        flashButton.setOnClickListener(this);
        flashMenuIcon = (RotateImageView) findViewById(R.id.iv_flash);
        flashMenuLabel = (TextView) findViewById(R.id.tv_flash);
        flashMenuLabel.setTypeface(FontHolder.typeface);

        gridButton = (ScaleLinearLayout) findViewById(R.id.btn_grid);
        gridButton.setOnClickListener(this);
        gridIcon = (RotateImageView) findViewById(R.id.iv_grid);
        gridLabel = (TextView) findViewById(R.id.tv_grid);
        gridLabel.setTypeface(FontHolder.typeface);

        brightButton = (ScaleLinearLayout) findViewById(R.id.btn_bright);
        brightButton.setOnClickListener(this);
        brightIcon = (RotateImageView) findViewById(R.id.iv_bright);
        brightLabel = (TextView) findViewById(R.id.tv_bright);
        brightLabel.setTypeface(FontHolder.typeface);

        tutorialButton = (ScaleLinearLayout) findViewById(R.id.btn_tutorial);
        tutorialButton.setOnClickListener(this);
        tutorialIcon = (RotateImageView) findViewById(R.id.iv_tutorial);
        tutorialLabel = (TextView) findViewById(R.id.tv_tutorial);
        tutorialLabel.setTypeface(FontHolder.typeface);
        guideOverlay = (GuideOverlayView) findViewById(R.id.layout_guide);
        // Applies the loaded grid setting. It needs the grid button, icon, label and guide overlay
        // found above.
        updateGridMode();
        if (prefs != null) {
            AppState.isTouchShot = prefs.getBoolean("isTouchShot", false);
        }
        countdownText = (RotateTextView) findViewById(R.id.tv_timer);
        screenLayout.setTextSizeInUnit(FontHolder.typeface, 1, R.dimen.activity_camera_timer_font_size, countdownText);
        // Shows the loaded timer on the timer button and on the countdown label.
        resetTimerUi();
        // White flash overlay, shown for 80 ms in and 80 ms out around each shutter.
        fadeImageView = (ImageView) findViewById(R.id.layout_flash_frame);

        brightnessSeekBar = (VerticalSeekBar) findViewById(R.id.sb_exposure);
        // The brightness seekbar changes the filter intensity only while the brightness switch
        // AppState.isTablet is on.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (AppState.isTablet && filterManager != null) {
                    filterManager.setIntensity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The thumb offset is also used as left and right padding, so the thumb stays inside the
        // bar at both ends.
        int offset = (int) screenLayout.getDimension(R.dimen.filter_exposure_thumb_offset);

        brightnessSeekBar.setThumbOffset(offset);
        brightnessSeekBar.setPadding(offset, 0, offset, 0);

        Drawable brightnessThumb = getResources().getDrawable(R.drawable.camera_ic_bright);

        brightnessSeekBar.setThumb(brightnessThumb);
        // Starts at the middle value, 50.
        brightnessSeekBar.setProgressAndThumb(50);

        // Shows or hides the brightness seekbar according to the loaded switch.
        updateBrightnessControl();

        filterLabel = (LetterSpacingTextView) findViewById(R.id.tv_filter_label);
        filterLabel.setCustomLetterSpacing(0.01f);
        setLabelBottomMargin(false);
        int beautyLevel;
        // Camera id 1 reads the front key with default 3; any other id reads the back key with
        // default 0. A saved 0 turns skin smoothing off, and level 3 sets an intensity of 0.6.
        if (getCameraId() == 1) {
            beautyLevel = prefs.getInt("beautyLevel", 3);
        } else {
            beautyLevel = prefs.getInt("beautyLevelBack", 0);
        }

        if (beautyLevel == 0) {
            beautyFilter.setSkinEnabled(false);
        } else {
            beautyFilter.setSkinEnabled(true);
            beautyFilter.setIntensity(lerp(beautyLevel, 0.0f, 1.0f));
        }
        beautySeekbar = (NumberSeekbar) findViewById(R.id.sb_beauty);
        beautySeekbar.setTypeface(FontHolder.typeface);
        beautySeekbar.setFontSize(40.0f);
        beautySeekbar.setOnSeekBarChangeListener(beautySeekListener);
        beautySeekbar.setThumb(ContextCompat.getDrawable(this, R.drawable.draw_sb_thumb));
        beautySeekbar.setPeekDrawable(ContextCompat.getDrawable(this, R.drawable.draw_sb_peek));
        // The seekbar shows the level that was just applied to beautyFilter.
        beautySeekbar.setValue(beautyLevel, true);
        beautySeekbar.setFontSize(screenLayout.scale(11f));
        // Level 0 is labelled OFF, matching the listener that turns skin smoothing off at 0.
        beautySeekbar.setZero("OFF");
        beautySeekbar.setMagnetic(true);

        beautyLabel = (TextView) findViewById(R.id.tv_beauty);

        screenLayout.applyFont(FontHolder.typeface, R.dimen.di_11, beautyLabel);

        // The seekbar panel starts hidden without animation. This also shows the submenu and
        // enables the beauty and series buttons.
        setPanelsVisible(false, false);

        playPauseImage = (ImageView) findViewById(R.id.img_video_control_play_pause);
        playPauseImage.setVisibility(View.GONE);
        previewView = (GLTextureAll) findViewById(R.id.surfaceView);

        fpsText = (TextView) findViewById(R.id.tv_fps);
        fpsText.setTypeface(FontHolder.typeface);
        // The fps ticker also serves as the clock for video mode. Each tick updates the fps text
        // and the elapsed-time label, and every fifth tick checks the storage limits.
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
                        if (previewView != null && previewView.isRecording()) {
                            // The label is only recomputed here when the recording is not paused
                            // and a start time exists. Otherwise the label is left unchanged.
                            if (!previewView.isPaused() && recordStartTime > 0) {
                                if (elapsedDate == null) {
                                    elapsedDate = new Date();
                                }
                                if (dateFormat == null) {
                                    dateFormat = new SimpleDateFormat("hh:mm:ss");
                                }
                                // Elapsed time is now minus recordStartTime plus pausedDuration:
                                // 65000 ms running after 10000 ms already recorded gives 75000 ms.
                                long diff = System.currentTimeMillis() - recordStartTime;
                                elapsedDate.setTime(diff + pausedDuration);
                                int elapsedHour = elapsedDate.getHours();
                                elapsedHour -= 9;
                                if (elapsedHour < 0) {
                                    elapsedHour = 0;
                                }
                                infiniteRecordText.setText(String.format("%02d:%02d:%02d", elapsedHour, elapsedDate.getMinutes(), elapsedDate.getSeconds()));
                            }
                        }
                    }
                    Logger.verbose("mLeftMBStr:" + leftMbText + ":mFPS0Count:" + zeroFpsCount);
                    // storage is checked on every fifth tick
                    if (frameCounter++ % 5 == 0) {

                        // Free space is measured on VideoConfig.saveDirectory at each check.
                        int remainedMB = (int) DeviceCapabilities.getFreeSpaceMb(new File(VideoConfig.saveDirectory));
                        leftMbText = "" + remainedMB;
                        if (VideoConfig.hasCurrentFile()) {
                            if (previewView.isRecording()) {
                                long usedBytes = StorageInfo.getSize(VideoConfig.getCurrentFile());
                                // Integer division truncates, so 5500000 bytes count as 5 MB.
                                int usedMB = (int) (usedBytes / 1024L / 1024L);
                                usedMbText = "" + usedMB;
                                // Low free space is checked before the per-file size limit. When
                                // both apply, only MESSAGE_VIDEO_ERROR_STORAGE is sent.
                                if (remainedMB < VideoConfig.minFreeSpaceMb) {
                                    Logger.debug("ERROR_STORAGE_INSUFFICIENT");
                                    handler.sendEmptyMessage(MESSAGE_VIDEO_ERROR_STORAGE);
                                } else if (usedMB >= maxStorageMb) {
                                    Logger.debug("ERROR_STORAGE_MAXSIZE_EXCEED");
                                    handler.sendEmptyMessage(MESSAGE_VIDEO_ERROR_MAX_FILESIZE);
                                }
                            }

                        }
                        if (AppState.showFps) {
                            if (handler != null) {
                                // MESSAGE_UPDATE_STATS is only sent while the fps display is on and a
                                // handler exists.
                                handler.sendEmptyMessage(MESSAGE_UPDATE_STATS);
                            }
                        }
                    }
                }
            }
        }));
        // The camera view is created after previewView is found, with the camera id saved in
        // preferences, and receives the activity and its handler.
        cameraView = new CameraOverlayView(this, previewView, getCameraId());
        cameraView.attachActivity(this, handler);
        cameraView.setPreviewDisabled(false);

        // The picture ratio is stored per camera; the front camera defaults to 4:3.
        if (getCameraId() == 1) {
            picRatio = PicRatio.values()[prefs.getInt("frontPicMode", PicRatio.PIC_4X3.ordinal())];
        } else if ("sub9".equalsIgnoreCase("sub8")) {
            picRatio = PicRatio.values()[prefs.getInt("rearPicMode", PicRatio.PIC_1X1.ordinal())];
        } else {
            picRatio = PicRatio.values()[prefs.getInt("rearPicMode", PicRatio.PIC_FULL.ordinal())];
        }

        // A full-screen ratio on a screen that is not wide falls back to 1:1. ratioSupported false
        // then keeps onRatioClicked from offering full screen again.
        if (!isWideScreen() && picRatio == PicRatio.PIC_FULL) {
            ratioSupported = false;
            picRatio = PicRatio.PIC_1X1;
        }

        // The rounded thumbnail and the arc around it show the save progress; updateThumbnail and
        // animateSaveProgress drive them.
        thumbnailView = (RoundedImageView) findViewById(R.id.iv_save_status);
        progressArc = (ArcProgress) findViewById(R.id.pb_circle);
        softkeyView = findViewById(R.id.dummy_softkey);

        // Checks for new series content; an update shows the badge on the series button.
        checkUpdate();

        // For internal test
        if ("sub9".equalsIgnoreCase("filtertest")
                || "sub9".equals("filtertest2")) {
            showFragment("frag_filter_test", false);
        }
    }


    /**
     * Updates the switcher icon and then switches. The icon is picked from captureMode before the
     * switch, white over the full-screen preview and black otherwise.
     */
    private void switchCaptureMode(CaptureMode mode) {
        if (picRatio == PicRatio.PIC_FULL) {
            modeSwitcher.setImageResource(captureMode == CaptureMode.CAMERA ? R.drawable.camera_btn_camera_w : R.drawable.camera_btn_video_w);
        } else {
            modeSwitcher.setImageResource(captureMode == CaptureMode.CAMERA ? R.drawable.camera_btn_camera_b : R.drawable.camera_btn_video_b);
        }

        // Photo goes through saveCameraMode and video through checkVideoSupport. Both refuse while
        // the filter panel is open or a countdown is queued.
        if (mode == CaptureMode.CAMERA) {
            saveCameraMode();
        } else if (mode == CaptureMode.VIDEO_FROM_CAMERA) {
            checkVideoSupport();
        }
    }

    /**
     * Returns 0 when preferences are not available yet.
     */
    protected int getCameraId() {
        return prefs != null ? prefs.getInt("cameraId", 0) : 0;
    }

    /**
     * Handler message codes. hasMessages(MESSAGE_COUNTDOWN) is also read as "a countdown is
     * running", so anything that removes that message cancels the timer.
     */
    private static final int MESSAGE_COUNTDOWN = 112;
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
    /**
     * Posted with a delay while the seekbar panel is shown. When it fires with the panel still
     * shown, the panel closes.
     */
    private static final int MESSAGE_HIDE_PANELS = 91001;
    /**
     * Static description of the current recording, shared by prepareRecording, startNextCommand,
     * MESSAGE_VIDEO_COMPLETED, buildStatsText and insertVideoRecord.
     */
    private static RecordingInfo recordingInfo;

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
    private TextView countdownText2;
    private int captureRotation;
    // Rotation values from onRotationChanged: the device rotation in degrees, the rotation that
    // keeps views upright, and the device rotation once it has turned at all.
    private int deviceRotation;
    /**
     * Angle the views are turned to; updateLabelRotation applies it to the filter label.
     */
    private float viewRotation;
    /**
     * Last device rotation as an Integer. It stays null until the first rotation event, and
     * updateThumbnail uses that to choose the front camera's thumbnail angle.
     */
    private Integer rotationHint;
    /**
     * Rotation of the last capture. takePicture copies deviceRotation into it, and
     * restoreCaptureRotation copies it into captureRotation.
     */
    private int lastCaptureRotation;
    /**
     * Set when a capture, gallery, video or volume-key action raises a permission request.
     * onPermissionsGranted and the storage denial clear it. While it is set, onPause leaves the
     * preview running.
     */
    private boolean permissionRequestPending;
    /**
     * True until the camera permission is first granted; saveCameraFirstFlag then stores false
     * under isCameraFirst.
     */
    private boolean isCameraFirst = true;
    private AnimatorSet countdownInSet;

    /**
     * Measures the menu slide distances with getY, so the menu views must have been laid out by
     * the time this runs.
     */
    @Override
    protected void onFirstDraw() {
        super.onFirstDraw();

        Logger.init();
        // Analytics failures are swallowed so start-up continues.
        try {
            Analytics.getInstance(this)
                    .sendEvent("APP_OPEN", "App",
                            "Open", "normal");
        } catch (Exception e) {

        }

        // The default date is only written when the storage permissions are already held.
        if (hasPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})
                ) {

            // Store a default album date once when no image/video date was saved yet
            Observable.create(new ObservableOnSubscribe<Object>() {

                @Override
                public void subscribe(ObservableEmitter<Object> emitter) {

                    if (prefs != null) {
                        Logger.e("get album new data start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                        // -1 means never saved; the stored times are seconds.
                        long lastImage = prefs.getLong("lastImageDate2", -1);
                        long lastVideo = prefs.getLong("lastVideoDate2", -1);
                        // apply updates the in-memory preferences at once. When both dates are
                        // missing, the second check already sees defDate2, so only one write
                        // happens.
                        if (lastImage == -1 && prefs.getLong("defDate2", -1) == -1) {
                            lastImage = System.currentTimeMillis() / 1000;
                            prefsEditor.putLong("defDate2", lastImage).apply();
                        }
                        if (lastVideo == -1 && prefs.getLong("defDate2", -1) == -1) {
                            lastVideo = System.currentTimeMillis() / 1000;
                            prefsEditor.putLong("defDate2", lastVideo).apply();
                        }
                    }

                    emitter.onNext(new Object());
                }
            }).subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }

        // Builds the fade sets for the more menu. The animateSlide calls below add one slide pair
        // per menu item to showAnimSet and hideAnimSet.
        prepareControlFades();

        // Each panel is slid by the vertical gap between menuButton and itself, so all of them
        // move to menuButton's height.
        animateSlide(flashButton, menuButton.getY() - flashButton.getY());
        animateSlide(gridButton, menuButton.getY() - gridButton.getY());
        animateSlide(timerButton, menuButton.getY() - timerButton.getY());
        animateSlide(brightButton, menuButton.getY() - brightButton.getY());
        animateSlide(tutorialButton, menuButton.getY() - tutorialButton.getY());
        animateSlide(settingButton, menuButton.getY() - settingButton.getY());

        // Collapses the more menu with zero durations if settingEnabled is set, so its items sit
        // at menuButton's height.
        hideControlsImmediately();

        // Applies the start mode without animation.
        setPhotoMode(startInPhotoMode, false);

        // Dims and blocks the gallery button when the activity was started by a capture intent.
        disableLockedLayout();
    }

    /**
     * Remote settings can change the filter data, so the filter manager reloads them.
     */
    @Override
    protected void onRemoteConfigLoaded() {
        super.onRemoteConfigLoaded();
        Logger.logTagged("Dev", "onFirebaseRemoteConfigLoadComplete!! " + isCameraFirst
                + " / " + isImageCapture + " / " + isVideoCapture);

        if (filterManager != null) {
            filterManager.reloadSettings();
        }
    }

    protected boolean isFilterFragmentVisible() {
        return filterFragment != null && filterFragment.isVisible();
    }

    protected boolean isUpdateFragmentVisible() {
        return seriesFragment != null && seriesFragment.isVisible();
    }

    /**
     * Loads the series list. An update tints and shows the badge on the series button, and a
     * visible series panel refreshes in either case.
     */
    private void checkUpdate() {
        SeriesFragment.loadSeries(this, prefs, new SeriesFragment.SeriesLoadListener() {
            @Override
            public void onSuccess(boolean isUpdate) {

                Logger.e("sam is update : " + isUpdate);

                if (isUpdate) {
                    Logger.e("sam series is Update");
                    if (seriesUpdateIcon != null) {
                        Drawable d = getResources().getDrawable(R.drawable.shape_update);
                        d.setColorFilter(-2958020, PorterDuff.Mode.SRC_ATOP);
                        seriesUpdateIcon.setImageDrawable(d);
                        d.invalidateSelf();
                        seriesUpdateIcon.setVisibility(View.VISIBLE);
                    }
                }

                if (seriesFragment != null && seriesFragment.isVisible()) {
                    seriesFragment.refreshSeries();
                }
            }

            @Override
            public void onFailure(String error) {
                Logger.e("sam series e : " + error);
            }
        });
    }

    /**
     * Handles a tap in a fixed order. A running capture swallows it. Then the guide, the seekbar
     * panel, the more menu and the filter panel each consume it, and returning false ends handling
     * without a focus. Only front-camera taps are handled further here; everything else goes to
     * the base class.
     */
    @Override
    protected boolean handleTapFocus(MotionEvent e) {

        // A tap during a capture is consumed.
        if (captureInProgress) {
            return true;
        }

        // While the guide shows, a tap only clears guideShown once the guide is completed.
        if (isGuideShowing()) {
            if (guideFragment.isCompleted()) {
                guideShown = false;
            }
            return false;
        }

        // A shown seekbar panel closes on tap.
        if (focusLockedFlag) {
            toggleOverlay();
            return false;
        }

        // An open more menu closes on tap.
        if (settingEnabled) {
            hideControls();
            return false;
        }

        // The filter panel's own back handling comes first. Otherwise the panel closes, and a
        // paused recording gets its overlay back.
        if (isFilterFragmentVisible()) {
            if (filterFragment.handleBackPress()) return true;

            filterFragment.hide();

            if (captureMode.isVideo() && previewView != null && previewView.isRecording()) {
                if (previewView.isPaused()) {
                    animateOverlay(true);
                }
            }
            return false;
        }

        // Front camera: without a pending focus-and-shoot, a tap toggles the seekbar panel. With
        // one pending, it starts recording or a capture and then falls through to the base class.
        if (cameraView.getCameraHelper().getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (!focusAtPointPending) {

                if (isFilterFragmentVisible() && filterFragment.handleBackPress()) {
                    return true;
                }

                // A locked filter swallows the tap.
                if (filterManager != null) {
                    FilterVo fv = filterManager.getCurrentItem();
                    if (fv != null && fv.isLocked()) {
                        return true;
                    }
                }

                // Panels are not toggled while a video is recording.
                if (!captureMode.isVideo() || previewView == null || !previewView.isRecording()) {
                    toggleOverlay();
                }
                return false;
            }

            // With focus-and-shoot pending, video mode starts recording if it is not already
            // recording, and photo mode captures.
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

    /**
     * A horizontal fling switches filters, an upward fling opens the filter panel and a downward
     * fling calls onSwipeUp. Any exception in the gesture code is swallowed, and the fling is then
     * reported as not handled.
     */
    @Override
    protected boolean onFlingGesture(MotionEvent e1, MotionEvent e2) {

        if (captureInProgress) {
            return false;
        }

        boolean returnValue = false;

        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // The larger axis decides: diffX -300 with diffY 40 is horizontal.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Horizontal swipes are ignored while a recording is running and not paused
                if (previewView != null && previewView.isRecording() && !previewView.isPaused()) {
                    return false;
                }
                // Movement up to swipeDistance is ignored.
                if (Math.abs(diffX) > swipeDistance) {
                    // A leftward fling (negative diffX) selects the next filter, a rightward one
                    // the previous filter.
                    if (diffX < 0) {
                        if (isGuideShowing()) {
                            // While the guide shows, the swipe marks the filter-switch step
                            // handled and is passed to the current guide event instead of
                            // switching filters.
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
                        // SWIPE tells the filter manager how this change was triggered.
                        if (filterManager != null) {
                            filterManager.setMode(FilterManager.FilterTrigger.SWIPE);
                            filterManager.switchToNextFilter(true);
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
                            filterManager.setMode(FilterManager.FilterTrigger.SWIPE);
                            filterManager.switchToPreviousFilter(true);
                        }
                    }
                }
            } else {
                if (Math.abs(diffY) > swipeDistance) {
                    if (diffY < 0) {
                        // Upward flings are ignored too while a recording runs unpaused.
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
                        // The filter panel does not open during a countdown or when it is already
                        // open.
                        if ((handler != null && handler.hasMessages(MESSAGE_COUNTDOWN)) || isFilterFragmentVisible()) {
                            return false;
                        }

                        showFragment("frag_filter", false);
                    } else {
                        // diffY is positive here, so a downward fling that starts within 50 px of
                        // the top is ignored.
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

                        // A downward fling reaches onSwipeUp, which closes a panel or switches
                        // camera.
                        returnValue = onSwipeUp();
                    }
                }
            }

        } catch (Exception e) {
        }

        return returnValue;
    }

    /**
     * Handles a downward fling. It closes the seekbar panel or the filter panel if one is open and
     * otherwise switches camera. It returns true only when the filter panel consumed the fling as
     * back.
     */
    protected boolean onSwipeUp() {
        if (handler != null && handler.hasMessages(MESSAGE_COUNTDOWN)) return false;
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
                filterFragment.hide();
            }
        } else {
            // Switching cameras is skipped while a video is being recorded
            if (captureMode.isVideo() && previewView != null
                    && previewView.isRecording()) {
            } else {
                // switchingCamera blocks a second switch while one is running, and the black cover
                // hides the preview during the switch.
                if (switchingCamera) return false;
                setBlackViewVisible(true);
                switchCamera();
            }
        }

        return false;
    }

    /**
     * Cancels any countdown animation and restores the timer button, icon and countdown label for
     * captureDelayMode. Removing the listeners keeps the in-set's end listener from starting a
     * fade-out after the reset.
     */
    private void resetTimerUi() {

        if (countdownInSet != null) {
            if (countdownInSet.isRunning() || countdownInSet.isStarted()) {
                countdownInSet.cancel();
            }
            countdownInSet.removeAllListeners();
            countdownInSet = null;
        }

        if (countdownOutSet != null) {
            if (countdownOutSet.isRunning() || countdownOutSet.isStarted()) {
                countdownOutSet.cancel();
            }
            countdownOutSet.removeAllListeners();
            countdownOutSet = null;
        }

        if (countdownText != null) {
            countdownText.setAlpha(1f);
            countdownText.setScaleX(1f);
            countdownText.setScaleY(1f);

            // Values other than 0, 3, 5 and 10 leave the button and label as they were; only alpha
            // and scale were reset above.
            switch (captureDelayMode) {
                case 0: {
                    timerButton.setAlpha(.5f);
                    if (timerMenuLabel != null) timerMenuLabel.setText(getString(R.string.text_timer));
                    timerMenuIcon.setImageResource(R.drawable.camera_btn_timer);
                    countdownText.setVisibility(View.GONE);
                    break;
                }
                case 3: {
                    timerButton.setAlpha(1f);
                    if (timerMenuLabel != null) timerMenuLabel.setText(getString(R.string.text_3_sec));
                    timerMenuIcon.setImageResource(R.drawable.camera_btn_timer_3s);
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(" 3 ");
                    break;
                }
                case 5: {
                    timerButton.setAlpha(1f);
                    if (timerMenuLabel != null) timerMenuLabel.setText(getString(R.string.text_5_sec));
                    timerMenuIcon.setImageResource(R.drawable.camera_btn_timer_5s);
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(" 5 ");
                    break;
                }
                case 10: {
                    // The 10 second timer only exists in photo mode
                    if (captureMode == CaptureMode.CAMERA) {
                        timerButton.setAlpha(1f);
                        if (timerMenuLabel != null) timerMenuLabel.setText(getString(R.string.text_10_sec));
                        timerMenuIcon.setImageResource(R.drawable.camera_btn_timer_10s);
                        countdownText.setVisibility(View.VISIBLE);
                        countdownText.setText(" 10 ");
                    } else {
                        captureDelayMode = 0;
                        timerButton.setAlpha(.5f);
                        if (timerMenuLabel != null) timerMenuLabel.setText(getString(R.string.text_timer));
                        timerMenuIcon.setImageResource(R.drawable.camera_btn_timer);
                        countdownText.setVisibility(View.GONE);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Shows the current flash mode on the menu button, with off dimmed to half alpha. Modes other
     * than off, auto and torch leave the button unchanged, and an empty mode returns at once.
     */
    private void refreshFlashButton() {
        if (flashMode == null || flashMode.isEmpty()) {
            return;
        }

        if (flashMode.equals("off")) {
            flashButton.setAlpha(.5f);
            flashMenuIcon.setImageResource(R.drawable.camera_btn_flash);
        } else if (flashMode.equals("auto")) {
            flashButton.setAlpha(1f);
            flashMenuIcon.setImageResource(R.drawable.camera_btn_flash_auto);
        } else if (flashMode.equals("torch")) {
            flashButton.setAlpha(1f);
            flashMenuIcon.setImageResource(R.drawable.camera_btn_flash_torch);
        }
    }

    /**
     * Sends flashMode to the camera only when the camera lists it among its supported modes;
     * otherwise the camera keeps its mode.
     */
    private void applyFlashMode() {
        if (cameraView.getCameraHelper() == null) {
            return;
        }

        if (cameraView.getCameraHelper().getParameters() == null) {
            return;
        }

        if (cameraView.getCameraHelper().getFlashModes() == null) {
            return;
        }

        if (!cameraView.getCameraHelper().getFlashModes().contains(flashMode)) {
            return;
        }

        cameraView.getCameraHelper().setFlashMode(flashMode);
    }

    /**
     * Receives the camera's flash modes. No modes, or only off, dims and disables the button.
     * Otherwise the button reflects the current mode when the camera supports it, and any
     * exception is ignored.
     */
    @Override
    protected void updateFlashUi(List<String> flashModes, String flashMode) {
        super.updateFlashUi(flashModes, flashMode);
        try {
            // Flash is disabled when there are no modes or only "off"
            if (flashModes == null
                    || (flashModes.size() == 1 && flashModes.get(0).equals("off"))) {
                flashButton.animate().setDuration(300).alpha(0.5f).start();
                flashButton.setEnabled(false);
                return;
            }

            Logger.e("FLASH_MODE  : " + this.flashMode + " - " + flashModes);
            if (flashModes.contains(this.flashMode)) {
                refreshFlashButton();
                // Off keeps the half alpha set by refreshFlashButton and leaves the enabled state
                // as it was.
                if (!this.flashMode.equals("off")) {
                    flashButton.animate().setDuration(300).alpha(1f).start();
                    flashButton.setEnabled(true);
                }
            }
        } catch (Exception e) {

        }
    }

    private void restoreCaptureRotation() {
        // The saved capture rotation is reset to the current one along with the screen's own.
        captureRotation = lastCaptureRotation;
        AppState.savedCaptureRotation = AppState.captureRotation;
    }

    /**
     * Handles the messages this activity posts to its handler, after the base class has handled
     * them.
     */
    @Override
    protected void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);

        switch (msg.what) {
            // Example with a 3 s timer: the first message shows 3 and posts 2 a second later, then
            // 1, then 0, which captures. The shot fires 3 seconds after the tap.
            case MESSAGE_COUNTDOWN: {
                // arg1 holds the remaining timer seconds
                if (msg.arg1 == 0) {
                    try {
                        // At 0 the mode decides: video turns the shutter animation back on and
                        // starts recording, photo takes the picture.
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

                    // The timer UI resets even when the capture throws.
                    resetTimerUi();
                } else {
                    countdownText.setVisibility(View.VISIBLE);
                    countdownText.setText(" " + msg.arg1 + " ");
                    countdownText.setAlpha(1f);

                    // Each number fades and scales in; playCountdownAnimation also schedules its
                    // fade-out.
                    playCountdownAnimation();

                    Message nextTick = Message.obtain();
                    nextTick.what = MESSAGE_COUNTDOWN;
                    nextTick.arg1 = msg.arg1 - 1;
                    handler.sendMessageDelayed(nextTick, 1000);
                }

                break;
            }
            // Releases captureInProgress only when ImageSaver's pool is empty; otherwise the flag
            // stays set and the pool size is logged.
            case MESSAGE_SECONDARY_TAP_FOCUS: {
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
            // A posted capture goes through the same path as the shutter, including the timer.
            case MESSAGE_PREPARE_CAPTURE: {
                prepareCapture();
                break;
            }
            // The colour messages set the fps text background.
            case MESSAGE_LOCK_COLOR_RED: {
                setHighlightRed(true);
                break;
            }
            case MESSAGE_UNLOCK_COLOR_RED: {
                setHighlightRed(false);
                break;
            }
            // Restores the normal shutter, progress bar, overlay and controls after a recording,
            // and clears recordingUiReset so the next recording can start.
            case MESSAGE_PAUSE_ANIMATION: {
                if (videoShutter != null) {
                    videoShutter.setMode(VideoShutterView.ShutterMode.SHOW);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                animateOverlay(false);
                showControls(true);

                recordingUiReset = false;
                break;
            }
            // A recording made of several clips starts the next clip. After the last one, the file
            // is registered.
            case MESSAGE_VIDEO_COMPLETED: {
                if (collageCommandQueue.size() > 0) {
                    startNextCommand();
                } else {
                    Uri videoUri = null;

                    // videoScale is the recorded width over the screen width: 720 over 1080 gives
                    // about 0.667.
                    VideoConfig.videoScale = recordingInfo.recordSize.getWidth() / (float) AppState.screenSize.x;
                    VideoConfig.VIDEO_PATH = recordingInfo.clips.get(0).path;

                    // testOutputPath is the single file chosen by buildRecordingInfo in time-based
                    // mode. The MediaStore row is only written when that file exists.
                    File testfile = new File(VideoConfig.testOutputPath);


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

                    // A video capture intent gets the new URI as its result, and the activity
                    // finishes. Without a URI it finishes with no result set here.
                    if (isVideoCapture) {
                        if (videoUri != null) {
                            Intent intent = new Intent();
                            intent.setData(videoUri);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    } else {
                        // Only with showSavedMessage is the shutter re-armed, finishingRecording
                        // cleared and the saved toast shown.
                        if (AppState.showSavedMessage) {
                            if (videoShutter != null) {
                                videoShutter.setTouchAnimation(true);
                            }
                            finishingRecording = false;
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
                if (fpsText != null) fpsText.setBackgroundColor(Color.YELLOW);
                break;
            }
            case MESSAGE_INDICATOR_RED: {
                if (fpsText != null) fpsText.setBackgroundColor(Color.RED);
                break;
            }
            // A generic error carries its text in msg.obj and discards the recording with CANCEL.
            // The storage cases below stop with FINISH instead.
            case MESSAGE_VIDEO_ERROR: {
                String errorMsg = (String) msg.obj;

                showToast(errorMsg, messageDuration, false);

                // Stopping is only tried while the camera preview is still running.
                if (previewView != null && previewView.isRecording()) {
                    if (cameraView != null && cameraView.getCameraHelper().isPreviewRunning()) {
                        previewView.stopRecording(StopMode.CANCEL);
                    }
                }
                break;
            }
            // Too little free space, reported by the fps tick or startNextCommand, stops the
            // recording with FINISH after the toast.
            case MESSAGE_VIDEO_ERROR_STORAGE: {
                showToast(getString(R.string.video_error_storage_insufficient), messageDuration, false);

                if (previewView != null && previewView.isRecording()) {
                    if (cameraView != null && cameraView.getCameraHelper().isPreviewRunning()) {
                        previewView.stopRecording(StopMode.FINISH);
                    }
                }
                break;
            }
            case MESSAGE_VIDEO_ERROR_MAX_FILESIZE: {
                showToast(getString(R.string.video_error_storage_maxsize_alert), messageDuration, false);

                if (previewView != null && previewView.isRecording()) {
                    if (cameraView != null && cameraView.getCameraHelper().isPreviewRunning()) {
                        previewView.stopRecording(StopMode.FINISH);
                    }
                }
                break;
            }
            // The notice variant stops the same way with its own message.
            case MESSAGE_VIDEO_NOTI_MAX_FILESIZE: {
                showToast(getString(R.string.video_pref_stop_recording), messageDuration, false);

                if (previewView != null && previewView.isRecording()) {
                    if (cameraView != null && cameraView.getCameraHelper().isPreviewRunning()) {
                        previewView.stopRecording(StopMode.FINISH);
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
    protected void setupOnSurfaceChanged() {
        // The surface setup is skipped while there is no preview view or while it is busy or recording.
        if (previewView == null || (previewView != null && previewView.isCapturing()) || (previewView != null && previewView.isRecording())) {
            return;
        }
        super.setupOnSurfaceChanged();
    }

    /**
     * Once the filter engine is ready, the current filter is applied again. A START trigger mode
     * is kept; anything else becomes NONE.
     */
    @Override
    protected void startPreviewSetup() {
        super.startPreviewSetup();

        if (filterManager != null) {
            filterManager.setReadyCallback(new FilterManager.ReadyCallback() {
                @Override
                public void onReady() {
                    if (ActivityCameraInternal.this.filterManager.getMode() != FilterManager.FilterTrigger.START) {
                        ActivityCameraInternal.this.filterManager.setMode(FilterManager.FilterTrigger.NONE);
                    }
                    ActivityCameraInternal.this.filterManager.switchFilter(true, true);
                }
            });
        }

        // After returning from the beauty screen, the camera reopens 200 ms later if it is closed;
        // errors are only logged.
        if (returnedFromBeauty) {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cameraView.openCameraIfClosed();
                        } catch (Exception e) {
                            Logger.e("isFromVideo and open camera error : " + e.getLocalizedMessage());
                        }
                    }
                }, 200);
            }
            returnedFromBeauty = false;
        }
    }

    /**
     * Reattaches beautyFilter to the shared filter manager on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (filterManager != null && beautyFilter != null) {
            filterManager.updateFilterEngines(beautyFilter);
        }
    }

    /**
     * Stores that the first camera use is over. After the first call isCameraFirst is false, so
     * later calls write nothing.
     */
    private void saveCameraFirstFlag() {
        if (isCameraFirst && prefsEditor != null) {
            isCameraFirst = false;
            prefsEditor.putBoolean("isCameraFirst", isCameraFirst).apply();
        }
    }

    /**
     * The first time the camera permission is granted, a one-time dialog opens, and its preference
     * key keeps it from showing again.
     */
    @Override
    protected void onCameraGranted() {
        super.onCameraGranted();

        if (!prefs.getBoolean("isFristAlertSetting3", false)) {
            prefsEditor.putBoolean("isFristAlertSetting3", true).apply();
            showSaveAsPreviewDialog();
        }
    }

    /**
     * Every focus reset also restarts the preview and clears the capture flags through
     * restartPreview.
     */
    @Override
    protected void resetFocusState() {
        super.resetFocusState();
        restartPreview();
    }

    @Override
    protected void onPause() {

        // The preview stops on pause only when no permission request is pending, the preview view is not busy and
        // the camera is previewing; the black view hides the frozen frame.
        if (!permissionRequestPending && previewView != null && !previewView.isCapturing() && (cameraView != null && cameraView.getCameraHelper().isPreviewRunning())) {
            setBlackViewVisible(true);
            cameraView.stopPreview();
        }

        // A recording in progress is cancelled on pause: resetRecordingUi(true) stops it with
        // StopMode.CANCEL.
        if (previewView != null && previewView.isRecording()) {
            resetRecordingUi(true);
        }

        Logger.e("activity cycle : onPause");
        super.onPause();
    }

    /**
     * While recording, input is always reported as locked.
     */
    @Override
    protected boolean isInputLocked() {
        if (previewView != null && previewView.isRecording()) {
            return true;
        }

        return super.isInputLocked();
    }

    /**
     * Starts the preview again if the surface exists and the preview is not running, then resets
     * the timer UI and the focusing and capture flags. Nothing happens while the preview view is
     * capturing.
     */
    @TargetApi(23)
    protected void restartPreview() {
        if (previewView != null && !previewView.isCapturing()) {
            Logger.e("comm startPreview " + surfaceAvailable);
            if (surfaceAvailable && cameraView != null && !cameraView.getCameraHelper().isPreviewRunning()) {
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

        ViewUnbinder.unbind(getWindow().getDecorView());

        // When neither isImageCapture nor isVideoCapture is set, the process exits here, so the
        // cleanup and super.onDestroy below do not run in that case.
        if (!isImageCapture && !isVideoCapture) {
            System.runFinalization();
            System.exit(0);
        }

        AppCleaner.clean();

        super.onDestroy();
    }

    /**
     * Request code of the beauty screen; the album uses 56 and the filter retry screen 1989.
     */
    private static final int BEAUTY_REQUEST_CODE = 3848;

    protected ScaleLinearLayout settingLayout;
    protected RotateImageView settingIcon;
    protected ScaleRotateImageView albumImage;
    protected GuideOverlayView mGuideView;
    protected VerticalSeekBar beautySeekBar;
    protected RelativeLayout cameraLayout;
    protected ScaleLinearLayout timerLayout;
    protected RotateImageView timerIcon;
    protected TextView timerText;
    protected RotateImageView flashIcon;
    protected TextView mLabelText;

    private FilterVo currentBeautyFilter;
    private boolean recordOverlayShown = false;
    private ImageView countdownImage;

    /**
     * Restores state after the beauty screen, the album and the filter retry screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK from the beauty screen finishes this activity.
        if (requestCode == BEAUTY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The beauty screen may return a new timer value, and refreshOverlays then
                    // shows it along with the grid.
                    captureDelayMode = data.getIntExtra("timer", captureDelayMode);
                }
                refreshOverlays();
                returnedFromBeauty = true;
                if (cameraView != null) {
                    cameraView.refreshPreview();
                }
            } else {
                finish();
            }
        } else if (requestCode == 56) {
            // Back from the album: restore the filter state and the camera preview
            filterIndex = 0;
            if (AppState.pathList != null) {
                AppState.pathList.clear();
            }

            if (filterManager != null) {
                filterManager.setMode(FilterManager.FilterTrigger.NONE);
                // The listener removed in openGallery is added back and the filter saved there is
                // selected again, first by looking up its id in the current list and then by the
                // saved object.
                filterManager.addChangeListener(filterListener);
                if (currentBeautyFilter != null) {
                    filterManager.select(filterManager.findInCurrent(currentBeautyFilter.getId()));
                    filterManager.select(currentBeautyFilter);
                }
                // The manager is enabled again, set square for 1:1, given beautyFilter and asked
                // to apply the filter again.
                filterManager.setEnabled(true);
                filterManager.setSquare(picRatio == CameraBaseActivity.PicRatio.PIC_1X1);
                filterManager.setFilterEngines(beautyFilter);
                filterManager.switchFilter(true, true);
                if (brightnessSeekBar != null) {
                    // The brightness intensity is applied again from the seekbar's position.
                    filterManager.setIntensity(brightnessSeekBar.getProgress());
                }
            }

            // openGallery disabled the preview. It is enabled again here, and the camera reopens
            // and previews if it was closed.
            if (cameraView != null) {
                cameraView.setPreviewDisabled(false);
                try {
                    if (!cameraView.isCameraOpened()) {
                        Logger.e("need to reopen camera and start preview");
                        cameraView.openCameraIfClosed();
                        cameraView.startPreview();
                    }
                } catch (Exception e) {
                    // Empty
                }
            }
            AppCleaner.clean();
        } else if (requestCode == 1989) {
            // After the filter retry screen the manager is enabled again and its square mode set
            // for the current ratio.
            if (filterManager != null) {
                filterManager.setEnabled(true);
                filterManager.setSquare(picRatio == CameraBaseActivity.PicRatio.PIC_1X1);
            }
        }
    }
    private ObjectAnimator scaleYPulse;
    private ObjectAnimator fadeIn;
    private ObjectAnimator fadeOut;
    private long elapsedTime;

    /**
     * Animates one countdown number. The six property animators are created once and reused on
     * every tick; only the sets are new. The in-set lasts 350 ms, and the out-set starts 300 ms
     * after it ends and lasts 350 ms, so one number takes 1000 ms, the tick interval.
     */
    private void playCountdownAnimation() {
        countdownInSet = new AnimatorSet();
        if (fadeIn == null) {
            fadeIn = ObjectAnimator.ofFloat(countdownText, "alpha", new float[]{0f, 1f});
        }
        if (fadeOut == null) {
            fadeOut = ObjectAnimator.ofFloat(countdownText, "alpha", new float[]{1f, 0f});
        }
        if (countdownScaleXIn == null) {
            countdownScaleXIn = ObjectAnimator.ofFloat(countdownText, "scaleX", new float[]{0.8f, 1.1f, 1f});
        }
        if (countdownScaleYIn == null) {
            countdownScaleYIn = ObjectAnimator.ofFloat(countdownText, "scaleY", new float[]{0.8f, 1.1f, 1f});
        }
        if (scaleXPulse == null) {
            scaleXPulse = ObjectAnimator.ofFloat(countdownText, "scaleX", new float[]{1f, 1.1f});
        }
        if (scaleYPulse == null) {
            scaleYPulse = ObjectAnimator.ofFloat(countdownText, "scaleY", new float[]{1f, 1.1f});
        }

        countdownInSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Fade the number out again while the countdown is still running
                if (handler.hasMessages(MESSAGE_COUNTDOWN)) {
                    countdownOutSet = new AnimatorSet();
                    countdownOutSet.setDuration(350).playTogether(
                            fadeOut,
                            scaleXPulse,
                            scaleYPulse
                    );
                    countdownOutSet.setStartDelay(300L);
                    countdownOutSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        countdownInSet.setDuration(350).playTogether(
                fadeIn,
                countdownScaleXIn,
                countdownScaleYIn
        );
        countdownInSet.start();
    }

    /**
     * Cycles the timer 0, 3, 5, 10, 0. In video mode resetTimerUi turns 10 into 0, so the cycle
     * there is 0, 3, 5, 0. Other values stay unchanged.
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
        // The value left after resetTimerUi is the one saved.
        if (prefsEditor != null) {
            prefsEditor.putInt("timer", captureDelayMode);
            prefsEditor.apply();
        }
    }

    /**
     * AppState.previewHeight holds the grid type here: -1 is no grid, 0 sets guideline type 1 and
     * 1 sets the circular type 2. Other values leave the grid unchanged.
     */
    private void updateGridMode() {
        switch (AppState.previewHeight) {
            case -1:
                gridButton.setAlpha(0.5f);
                gridIcon.setImageResource(R.drawable.camera_btn_grid);
                if (gridLabel != null)
                    gridLabel.setText(getString(R.string.text_grid));
                guideOverlay.setGuidelines(0);
                guideOverlay.setVisibility(View.GONE);
                break;
            case 0:
                gridButton.setAlpha(1f);
                gridIcon.setImageResource(R.drawable.camera_btn_grid);
                guideOverlay.setGuidelines(1);
                guideOverlay.setVisibility(View.VISIBLE);
                break;
            case 1:
                gridButton.setAlpha(1f);
                gridIcon.setImageResource(R.drawable.camera_btn_grid_circle);
                if (gridLabel != null)
                    gridLabel.setText(getString(R.string.text_circular_grid));
                guideOverlay.setGuidelines(2);
                guideOverlay.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * With the switch on, the brightness seekbar fades in over 250 ms and is enabled; with it off,
     * the seekbar fades out and is disabled.
     */
    private void updateBrightnessControl() {
        if (AppState.isTablet) {
            brightButton.setAlpha(1f);
            brightnessSeekBar.animate().setDuration(250L).alpha(1f).start();
            brightnessSeekBar.setEnabled(true);
        } else {
            brightButton.setAlpha(0.5f);
            brightnessSeekBar.animate().setDuration(250L).alpha(0f).start();
            brightnessSeekBar.setEnabled(false);
        }
    }

    /**
     * Creates and commits the named fragment after the base class has handled the name.
     */
    @Override
    protected void showFragment(String name, boolean hideFilter) {
        super.showFragment(name, hideFilter);

        switch (name) {
            case "frag_filter":
                if (!isFilterFragmentVisible()) {
                    // A new filter panel is built each time, wired to the shared beautyFilter, the
                    // filter manager and the top height.
                    filterFragment = new FilterCameraFragment();
                    filterFragment.setFilterEngines(beautyFilter);
                    filterFragment.setFilterManager(filterManager);
                    filterFragment.setScale(topLayoutHeight);
                    // Closing the panel tells the manager, clears filterShown and fades the
                    // allowed bottom labels back in.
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

                    // onCollapse shrinks and fades the bottom controls through animateControlsIn
                    // and closes the seekbar panel and the more menu. onExpand restores the
                    // controls through animateLayersIn and shows the recording label.
                    filterFragment.setActionListener(new BaseCameraFragment.FilterActionListener() {
                        @Override
                        public void onCollapse() {
                            animateControlsIn();
                            if (picRatio != null && filterFragment != null) {
                                filterFragment.onPictureSizeChanged(picRatio);
                            }
                            setPanelsVisible(false, true);
                            if (settingEnabled)
                                hideControls();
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

                    // When a filter is applied, the panel selects the manager's current item.
                    // screenLayout and filterManager are fetched again first if they are null.
                    filterFragment.setAppliedListener(new BaseCameraFragment.FilterAppliedListener() {
                        @Override
                        public void onApplied() {
                            if (filterFragment != null) {
                                if (screenLayout == null) {
                                    screenLayout = ScreenLayout.getInstance(ActivityCameraInternal.this);
                                }
                                if (filterManager == null) {
                                    filterManager = SharedFilterManager.getInstance(ActivityCameraInternal.this);
                                }
                                if (filterManager != null && filterManager.getCurrentItem() != null && filterFragment != null) {
                                    filterFragment.selectFilter(filterManager.getCurrentItem().getIndex(), true);
                                }
                            }
                        }
                    });

                    if (filterManager != null) {
                        filterManager.setFilterPanelOpen(true);
                    }
                    // commitAllowingStateLoss commits even after the activity state has been
                    // saved, so this transaction can be lost if the activity is later restored.
                    fragmentTransaction.replace(R.id.ly_filter_fragment, filterFragment, name);
                    fragmentTransaction.commitAllowingStateLoss();
                    filterShown = true;
                }
                break;
            case "frag_filter_test":
                filterTestFragment = new FilterTestFragment();
                filterTestFragment.setFilterTestManager(filterManager);
                filterTestFragment.setListener(new FilterTestFragment.FilterTestListener() {
                    @Override
                    public void onFilterTestAction(int action) {
                        // Delete, refresh and action 999 rebuild the filter manager through
                        // releaseFilterManager.
                        switch (action) {
                            case 999:
                            case R.id.btn_filtertest2_delete_all:
                            case R.id.btn_filtertest2_delete:
                            case R.id.btn_filtertest_refresh:
                                releaseFilterManager();
                                break;
                            default:
                                break;
                        }
                    }
                });
                fragmentTransaction.replace(R.id.frame_filtertest, filterTestFragment, name);
                // commitNowAllowingStateLoss applies the transaction before it returns.
                fragmentTransaction.commitNowAllowingStateLoss();
                break;
            case "frag_series":
                seriesFragment = new SeriesFragment();
                fragmentTransaction.replace(R.id.frame_series, seriesFragment, name);
                fragmentTransaction.commitAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    /**
     * Clicks are ignored while a capture runs or the save arc is visible. An open guide closes
     * first and swallows the click.
     */
    @TargetApi(value = 23)
    @Override
    public void onClickView(View view) {
        super.onClickView(view);

        Logger.e("dana test0");

        if (captureInProgress || (progressArc != null && progressArc.getVisibility() == View.VISIBLE)) {
            return;
        }

        if (isGuideShowing()) {
            if (guideFragment.close()) {
                guideShown = false;
            }
            return;
        }

        switch (view.getId()) {
            case R.id.btn_shot:
                // The photo shutter acts only in photo mode with the surface ready. It closes the
                // filter panel, the more menu and the label, stops orientation updates, and starts
                // a capture unless the preview view is already capturing.
                if (!captureMode.isVideo() && surfaceReady) {
                    if (isFilterFragmentVisible() && filterShown) {
                        filterFragment.hide();
                    }
                    if (settingEnabled)
                        hideControls();
                    hideLabel();
                    stopOrientationSensor();
                    if (!previewView.isCapturing())
                        prepareCapture();
                }
                break;
            case R.id.btn_fx:
                // The filter button opens the filter panel, as a swipe up does.
                showFragment("frag_filter", false);
                break;
            case R.id.btn_series:
                if (seriesUpdateIcon != null && seriesUpdateIcon.getVisibility() == View.VISIBLE) {
                    seriesUpdateIcon.setVisibility(View.GONE);
                }
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("seriesUpdate", false);
                    prefsEditor.apply();
                }
                SeriesFragment.initialized = false;
                showFragment("frag_series", false);
                break;
            case R.id.btn_flash:
                if (captureMode.isVideo() && previewView != null
                        && previewView.isRecording())
                    return;
                if (cameraView == null) return;
                try {
                    // The front camera cycles between off and torch; the rear camera cycles off,
                    // auto, torch. A mode outside the cycle stays unchanged.
                    if (cameraView.getCameraHelper().getFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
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
                    refreshFlashButton();
                    applyFlashMode();
                    if (prefsEditor != null) {
                        // Saved per camera id, for example "flash_1" for the front camera, so
                        // each camera keeps its own mode.
                        prefsEditor.putString("flash_" + cameraView.getCameraHelper().getCameraId(), flashMode);
                        prefsEditor.apply();
                    }
                } catch (Exception e) {
                    // Empty
                }
                break;
            // Closes the filter panel and opens the album after the permission check.
            case R.id.btn_gallery:
                if (isFilterFragmentVisible() && filterShown) {
                    filterFragment.hide();
                }
                openGallery(true);
                break;
            case R.id.btn_grid:
                if (captureMode.isVideo() && previewView != null
                        && previewView.isRecording()) return;
                // Grid cycle: -1, 0, 1, then -1 again, saved under mGridType.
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
                if (prefsEditor != null) {
                    prefsEditor.putInt("mGridType", AppState.previewHeight);
                    prefsEditor.apply();
                }
                break;
            case R.id.btn_bright:
                if (captureMode.isVideo() && previewView != null
                        && previewView.isRecording()) return;
                // Flips the brightness switch and saves it under bright.
                AppState.isTablet = !AppState.isTablet;
                updateBrightnessControl();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("bright", AppState.isTablet);
                    prefsEditor.apply();
                }
                break;
            // Opens the filter retry screen.
            case R.id.btn_tutorial:
                openFilterRetry();
                break;
            // The beauty button toggles the seekbar panel.
            case R.id.btn_beauty:
                toggleOverlay();
                break;
            // The timer cannot change while recording or during a countdown.
            case R.id.btn_timer:
                if ((captureMode.isVideo() && previewView != null
                        && previewView.isRecording()) ||
                        (handler != null && handler.hasMessages(MESSAGE_COUNTDOWN))) return;
                cycleTimer();
                break;
            case R.id.btn_menu:
                if ((handler != null && handler.hasMessages(MESSAGE_COUNTDOWN)) ||
                        (captureMode.isVideo() && previewView != null
                        && previewView.isRecording())) return;
                toggleControls();
                break;
            case R.id.btn_mode_switcher:
                // The switcher is disabled for 600 ms, so a double tap cannot switch twice.
                if (modeSwitcher != null) {
                    modeSwitcher.setEnabled(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            modeSwitcher.setEnabled(true);
                        }
                    }, 600L);
                }

                if (captureMode == CaptureMode.CAMERA) {
                    switchCaptureMode(CaptureMode.VIDEO_FROM_CAMERA);
                } else if (captureMode == CaptureMode.VIDEO_FROM_CAMERA) {
                    switchCaptureMode(CaptureMode.CAMERA);
                }
                break;
            case R.id.btn_video_shot:
                if (isFilterFragmentVisible() && filterShown) {
                    filterFragment.hide();
                }
                if (settingEnabled)
                    hideControls();
                toggleVideoRecording(true);
                break;
            // In video mode cancel only acts while a recording runs.
            case R.id.btn_video_cancel:
                if (captureMode.isVideo() && previewView != null &&
                        !previewView.isRecording()) return;
                cancelRecording();
                break;
            case R.id.btn_video_save:
                Logger.e("robin click : " + videoSaveButton.isEnabled());
                // Save needs the surface. A running recording is then stopped with FINISH, the
                // label fades, and the controls come back when autoHideControls is on.
                // finishingRecording blocks the shutter until the result message is handled.
                if (!surfaceReady) return;

                if (previewView.isRecording()) {
                    if (cameraView == null) return;
                    if (!cameraView.getCameraHelper().isPreviewRunning()) return;

                    previewView.stopRecording(StopMode.FINISH);

                    if (infiniteRecordText != null && infiniteRecordText.getVisibility() == View.VISIBLE) {
                        infiniteRecordText.setVisibility(View.INVISIBLE);
                        infiniteRecordText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
                    }
                    if (AppState.autoHideControls) {
                        animateOverlay(false);
                        showControls(true);
                    }
                    if (videoShutter != null) {
                        videoShutter.setTouchAnimation(false);
                    }
                    finishingRecording = true;
                }
                break;
            // Cancel closes the delete popup and keeps recording. OK closes it, resets a running
            // timer and discards the recording.
            case R.id.btn_edit_cancel:
                animateDeletePopup(false);
                break;
            case R.id.btn_edit_ok:
                animateDeletePopup(false);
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
     * Closes the filter panel and starts the camera screen again with isFilterExRetry; its result
     * returns with request code 1989.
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
     * refused for an image capture intent, for a pick intent and during a countdown.
     */
    private void openGallery(boolean checkPermission) {
        if (captureMode.isVideo() && previewView != null
                && previewView.isRecording()) {
            animateDeletePopup(true);
            return;
        }
        if (isImageCapture)
            return;
        if (isVideoCapture) {
            return;
        }

        if (handler != null && handler.hasMessages(MESSAGE_COUNTDOWN))
            return;

        if (checkPermission) {
            // When permissions are missing the request (code 12) is raised and the gallery is not
            // opened; permissionRequestPending records the pending request.
            if (checkPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 12) != BaseActivity.PermissionState.ALL_GRANTED) {
                permissionRequestPending = true;
                return;
            }
        }

        if (captureMode.isVideo() && videoShutter != null)
            videoShutter.setTouchAnimation(false);

        focusing = false;
        captureInProgress = false;
        if (filterManager != null) {
            // The filter listener is detached while the album is open and the current filter is
            // remembered, so onActivityResult(56) can restore both.
            filterManager.removeChangeListener(filterListener);
            currentBeautyFilter = filterManager.getCurrentItem();
        }

        setPanelsVisible(false, true);

        if (cameraView != null) {
            // The preview is disabled while the album is on top.
            cameraView.setPreviewDisabled(true);
        }
        Intent intent = new Intent(this, ActivityAlbum.class);
        // Tells the album whether it was opened from photo or video mode.
        if (captureMode == CaptureMode.CAMERA)
            intent.putExtra("isFromCamera", true);
        else
            intent.putExtra("isFromVideo", true);

        startActivityForResult(intent, 56);
        overridePendingTransition(R.anim.slide_up_album, 0);
    }

    /**
     * Switches to video mode after checking the device ABI. If reading the ABI throws, supportAbi
     * stays empty and the not-supported toast shows.
     */
    private void checkVideoSupport() {
        if (isFilterFragmentVisible()) return;
        if (isImageCapture) return;

        String supportAbi = "";
        try {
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
            showToast(getString(R.string.video_not_supported), messageDuration, false);
            return;
        } else if (handler != null && handler.hasMessages(MESSAGE_COUNTDOWN)) {
            return;
        }

        // Switches the preview and the shutters to video with animation.
        setPhotoMode(false, true);
    }

    /**
     * Switches to photo mode and saves the mode name, for example CAMERA, under isLastCameraMode.
     */
    private void saveCameraMode() {
        if (captureMode.isVideo() && previewView != null &&
                previewView.isRecording()) return;
        if (isFilterFragmentVisible()) return;
        if (handler != null && handler.hasMessages(MESSAGE_COUNTDOWN)) return;
        if (isVideoCapture) return;

        setPhotoMode(true, true);
        if (prefsEditor != null && captureMode != null) {
            prefsEditor.putString("isLastCameraMode", captureMode.toString()).apply();
        }
    }
    /**
     * Starts, pauses or resumes recording. Callers pass checkPermission false right after a grant,
     * so the check is not repeated.
     */
    private void toggleVideoRecording(boolean checkPermission) {
        if (!surfaceReady)
            return;

        // Taps during the shutter's own animation are dropped.
        if (videoShutter != null && videoShutter.isAnimating()) {
            return;
        }

        if (checkPermission) {
            if (checkPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}, 4) != BaseActivity.PermissionState.ALL_GRANTED) {
                permissionRequestPending = true;
                return;
            }
        }

        // No toggle while a finished recording is being saved or while recordingUiReset is set.
        if (finishingRecording || recordingUiReset) {
            return;
        }

        if (previewView == null) return;

        // A running recording toggles pause; otherwise a new recording starts through
        // onShutterTouch.
        if (previewView.isPreviewReady()) {
            if (previewView.isRecording()) {
                previewView.togglePause();
                Logger.e("shot paused2 " + previewView.isPaused());

                if (previewView.isPaused()) {

                    // Frame-based recording keeps the progress animator's play time on pause and
                    // resumes from it. Time-based recording adds the span since the last start:
                    // started at 1000 ms and paused at 4000 ms adds 3000 ms to pausedDuration.
                    if (!VideoConfig.isMaxDuration()) {
                        if (recordProgressAnimator != null && recordProgressAnimator.isRunning()) {
                            recordProgressTime = (int) recordProgressAnimator.getCurrentPlayTime();
                            recordProgressAnimator.cancel();
                        }
                    } else {
                        pausedDuration += System.currentTimeMillis() - recordStartTime;
                    }

                    resumeControls();
                    setImageFadingOut(R.drawable.album_btn_pause, playPauseImage);
                } else {
                    // resume
                    if (!VideoConfig.isMaxDuration()) {
                        if (recordProgressAnimator != null) {
                            recordProgressAnimator.setCurrentPlayTime(recordProgressTime);
                            recordProgressAnimator.start();
                        }
                    } else {
                        recordStartTime = System.currentTimeMillis();
                    }

                    fadeOutControls();
                    setImageFadingOut(R.drawable.album_btn_resume, playPauseImage);
                }
            } else {
                // recordOverlayShown means the recording overlay is already up, so no second start
                // is made.
                if (!recordOverlayShown)
                    onShutterTouch();
            }
        } else {
            Logger.e("video isn't ready recording not yet");
        }
    }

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

    @Override
    protected Camera.Size findPreviewSize(List<Camera.Size> sizeList, int sWidth, int sHeight, PicRatio picRatio) {
        return super.findPreviewSize(sizeList, sWidth, sHeight, picRatio);
    }

    /**
     * A value of true restores still-photo mode: the shutter button is shown, the preview is
     * STILL_IMAGE, and a video-from-camera mode returns to CAMERA. A value of false switches to
     * the VIDEO preview.
     */
    private void setPhotoMode(boolean photo, boolean inAnim) {
        if (photo) {
            shutterButton.clearAnimation();
            shutterButton.setVisibility(View.VISIBLE);

            // With animation, the shutter button fades in over 500 ms while the video shutter
            // stays visible in NORMAL mode. Without animation, the views are switched instantly.
            if (inAnim) {
                videoShutter.setAlpha(1f);
                videoShutter.setVisibility(View.VISIBLE);
                videoShutter.setMode(VideoShutterView.ShutterMode.NORMAL);
                shutterButton.setAlpha(0f);
                // The button stays disabled while it fades in and is enabled at the end.
                shutterButton.animate().setDuration(500).alpha(1f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (shutterButton != null) shutterButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (shutterButton != null) {
                            shutterButton.setVisibility(View.VISIBLE);
                            shutterButton.setEnabled(true);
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
                // Without animation the two shutters switch at once through animateViews.
                animateViews(true, shutterButton);
                animateViews(false, videoShutter);
            }

            // The preview switches to still-image mode.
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
                shutterButton.setAlpha(1f);
                // The photo shutter is disabled while it fades out and is GONE at the end.
                shutterButton.animate().setDuration(500).alpha(0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (shutterButton != null) shutterButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (shutterButton != null) {
                            shutterButton.setVisibility(View.GONE);
                            shutterButton.setEnabled(true);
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
                animateViews(false, shutterButton);
            }

            if (previewView != null) {
                previewView.setDisablePreview(false);
                previewView.setPreviewMode(GLRenderer.PreviewMode.VIDEO);
            }

            if (captureMode == CaptureMode.CAMERA) captureMode = CaptureMode.VIDEO_FROM_CAMERA;
        }
    }

    /**
     * Shows views at alpha 1 and VISIBLE, or hides them at alpha 0 and GONE.
     */
    private void animateViews(boolean visible, View... views) {
        if (visible) {
            applyViewState(1f, View.VISIBLE, views);
        } else {
            applyViewState(0f, View.GONE, views);
        }
    }

    private void applyViewState(float alpha, int visibility, View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    // Running animations are stopped first, so they cannot overwrite the alpha and
                    // visibility set here.
                    view.clearAnimation();
                    view.animate().cancel();
                    view.setAlpha(alpha);
                    view.setVisibility(visibility);
                }
            }
        }
    }

    @Override
    protected void onFirstFrameAvailable() {
        // A guide waiting on the camera change event is dismissed when the first frame is available.
        if (guideFragment != null && guideFragment.getCurrentEvent() == GuideFragment.CameraEvent.CAMERA_CHANGE_CAMERA) {
            guideFragment.dismiss();
        }

        // In video mode the first frame re-arms the shutter's touch animation.
        if (captureMode != null && captureMode.isVideo() && videoShutter != null)
            videoShutter.setTouchAnimation(true);
    }

    /**
     * Sends shot analytics for filters other than the original one, marks the filter manager as
     * triggered by a shot, and then captures at once or queues a countdown.
     */
    private void prepareCapture() {
        if (!captureMode.isVideo()) {
            try {
                if (filterManager != null) {
                    filterManager.applyCurrentFilter();

                    FilterVo filter = filterManager.getCurrentItem();
                    boolean favorite = false;

                    if (filter != null) {
                        // Any filter other than the original counts for the shot event.
                        favorite = !filter.isOriginal();

                        if (filterManager.isCustomFilter(filter.getId())) {
                        } else {
                            if (filterManager.getCurrentItems() != null) {
                                int idx = filterManager.getCurrentItems().indexOf(filter);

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
            filterManager.setMode(FilterManager.FilterTrigger.SHOT);
            String mode = captureMode == null ? "Unknown" : (captureMode.isVideo() ? "Video" : "Camera");

            sendImpressionAnalytics(mode);
        }

        // A delay mode of 0 captures immediately. Any other value is posted to the handler as
        // MESSAGE_COUNTDOWN, with the delay mode in arg1.
        if (captureDelayMode == 0) {
            if (focusCircleView != null) focusCircleView.setFocusState(300);
            takePicture();
        } else if (handler != null) {
            // If a countdown is already queued, nothing is posted, so repeated taps cannot queue
            // several delayed captures.
            if (handler.hasMessages(MESSAGE_COUNTDOWN)) return;

            Message msg = Message.obtain();
            msg.what = MESSAGE_COUNTDOWN;
            msg.arg1 = captureDelayMode;
            handler.sendMessage(msg);
        }
    }

    /**
     * Reports captureInProgress; onSwipeUp reads it.
     */
    public boolean isCapturing() {
        return captureInProgress;
    }

    /**
     * Starts a still capture unless one is running or there is no camera. The camera call runs on
     * a computation thread, and captureCallback plays the flash as soon as this method subscribes.
     */
    @TargetApi(23)
    protected void takePicture() {
        if (captureInProgress || cameraView == null || cameraView.getCameraHelper() == null
                || cameraView.getCameraHelper().getCamera() == null) return;

        if (isFilterFragmentVisible()) {
            filterFragment.hide();
        }

        // captureInProgress is set before any asynchronous work, so repeated shutter presses
        // return at the guard above.
        cameraReady = false;
        captureInProgress = true;

        // This keeps lastCaptureRotation and AppState.captureRotation equal to deviceRotation. They are only
        // written when either differs from it.
        if (AppState.captureRotation != deviceRotation || lastCaptureRotation != deviceRotation) {
            lastCaptureRotation = deviceRotation;
            AppState.captureRotation = deviceRotation;
        }

        Logger.e(" !! pic go : ");


        AppCleaner.clean();

        if (handler != null) {
            handler.removeMessages(5861);
            handler.removeMessages(5862);
        }

        // The option-based path is taken when AppState.isPaused is set, the camera width exceeds
        // its height, or quality is NORMAL; otherwise the plain camera call with pictureCallback
        // is used.
        boolean needCustom = (AppState.isPaused || AppState.cameraWidth > AppState.cameraHeight);

        if (AppState.qualityLevel == AppState.Quality.NORMAL) needCustom = true;

        // The back camera of Sol Prime devices always takes the option-based capture path
        try {
            if (!cameraView.getCameraHelper().isFront() && com.cysavan.android.gpulumera.util.Util.isSolPrimeDevice()) {
                needCustom = true;
            }
        } catch (Exception e) {
        }

        // The saved rotation is restored after the path has been chosen, so it has no effect on
        // needCustom.
        restoreCaptureRotation();

        if (needCustom) {
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> e) {
                    boolean noShutter = false;
                    try {
                        // Only the rear camera reads AppState.backCaptureFlag as noShutter; the
                        // front camera keeps the shutter.
                        if (!cameraView.getCameraHelper().isFront()) noShutter = AppState.backCaptureFlag;
                    } catch (Exception e1) {
                    }
                    Logger.e("casey capture start " + cameraView.getCameraHelper().getCameraId() + " " + captureRotation + " " + noShutter);
                    // The fourth argument is true for the rear camera.
                    cameraView.takePictureWithOptions(ActivityCameraInternal.this, AppState.soundEnabled, AppState.captureOption, !cameraView.getCameraHelper().isFront(), noShutter);
                }
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(captureCallback);

        } else {
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> e) {
                    // The plain path hands pictureCallback to the camera view.
                    cameraView.takePicture(ActivityCameraInternal.this, pictureCallback);
                }
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(captureCallback);
        }
    }


    /**
     * Rebuilds the shared filter manager: it releases the old one and warms up a fresh instance.
     * The field is then set to null, so initFilterCamera creates a new manager and a new
     * beautyFilter.
     */
    private void releaseFilterManager() {
        Logger.e("robin loading");
        filterManager.release(false, true);

        SharedFilterManager.warmUp(this);
        filterManager = null;
        initFilterCamera();

        // The filter test panel is given the new manager.
        if (filterTestFragment != null) filterTestFragment.setFilterTestManager(filterManager);
    }

    /**
     * Cycles the ratio 1:1, 4:3, full screen, then 1:1 again. Without ratioSupported, 4:3 goes
     * straight back to 1:1.
     */
    @Override
    protected void onRatioClicked() {
        super.onRatioClicked();

        if (isFilterFragmentVisible()) {
            filterFragment.hide();
        }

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

        // switchCamera calls this before the new camera opens (the reopen is posted), so the
        // helper still reports the camera being left: a front one here means the rear is next.
        if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isFront()) {
            int beautyLevelValue = prefs.getInt("beautyLevelBack", 0);

            if (!prefs.contains("beautyLevelBack")) {
                beautyLevelValue = 0;
            }

            // Level 0 disables the beauty filter instead of applying a zero level. Other levels
            // are passed to lerp with the bounds 0 and 1.
            if (beautyLevelValue == 0) {
                beautyFilter.setSkinEnabled(false);
            } else {
                beautyFilter.setSkinEnabled(true);
                beautyFilter.setIntensity(lerp(beautyLevelValue, 0f, 1f));
            }

            // The seekbar is set to the level just applied.
            beautySeekbar.setValue(beautyLevelValue, true);
        } else if (cameraView != null && !cameraView.getCameraHelper().isFront()) {
            int beautyLevelValue = prefs.getInt("beautyLevel", 3);

            if (beautyLevelValue == 0) {
                beautyFilter.setSkinEnabled(false);
            } else {
                beautyFilter.setSkinEnabled(true);
                beautyFilter.setIntensity(lerp(beautyLevelValue, 0f, 1f));
            }

            beautySeekbar.setValue(beautyLevelValue, true);
        }

        // The seekbar panel closes after every camera switch.
        setPanelsVisible(false, true);

    }

    /**
     * Lays out the bottom bar, overlay, filter panel and top area for the measured screen. Any
     * exception is logged, and the steps after it are skipped.
     */
    @Override
    protected void onLayoutAdjusted(int scaledH, int bottomH, boolean needResize, int extraH, int totalBottomH) {
        super.onLayoutAdjusted(scaledH, bottomH, needResize, extraH, totalBottomH);
        try {
            bottomLayout.setVisibility(View.VISIBLE);
            overlayLayout.setVisibility(View.VISIBLE);
            // The soft-key spacer takes the navigation bar height.
            ScreenScaler.setHeight(AppState.navBarHeight, softkeyView);

            // Without bottom resize the bottom bar sits above the soft-key spacer. With it, the
            // bar is aligned to the parent's bottom and the dummy layout takes the navigation bar
            // height.
            if (!AppState.needBottomResize) {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                param.addRule(RelativeLayout.ABOVE, R.id.dummy_softkey);
                bottomLayout.setLayoutParams(param);
            } else {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
                param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                bottomLayout.setLayoutParams(param);
                dummyLayout.getLayoutParams().height = AppState.navBarHeight;
            }

            // The bottom bar takes AppState.bottomHeight in both cases.
            bottomLayout.getLayoutParams().height = AppState.bottomHeight;

            if (galleryButton != null) {
                // When the gallery button is no taller than half the bottom bar, the overlay
                // layout is set to half the bar.
                boolean isSmall = galleryButton.getHeight() > AppState.bottomHeight / 2;

                Logger.e("robin isSmall ??? : " + isSmall);
                if (!isSmall) {
                    RelativeLayout.LayoutParams seekBarParam = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();
                    seekBarParam.height = AppState.bottomHeight / 2;
                    overlayLayout.setLayoutParams(seekBarParam);
                }
            }

            View view = findViewById(R.id.ly_filter_fragment);
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Both branches give the same margin: half the bottom bar plus the navigation bar.
            param.bottomMargin = AppState.needBottomResize ? (AppState.bottomHeight / 2 + AppState.navBarHeight) : (AppState.bottomHeight / 2 + AppState.navBarHeight);
            findViewById(R.id.ly_filter_fragment).setLayoutParams(param);

            param = (ViewGroup.MarginLayoutParams) submenuLayout.getLayoutParams();
            // With bottom resize the submenu sits above the bar minus the navigation bar;
            // otherwise above the full bar.
            param.bottomMargin = AppState.needBottomResize ? (AppState.bottomHeight - AppState.navBarHeight) : AppState.bottomHeight;
            submenuLayout.setLayoutParams(param);
            // The shutter row takes half the bottom bar.
            bottomPanel.getLayoutParams().height = AppState.bottomHeight / 2;

            // measure(0, 0) measures with unspecified size, so the shutter's natural width is
            // known before its layout pass.
            shutterButton.measure(0, 0);
            int shutterWidth = shutterButton.getMeasuredWidth();

            // A quarter of the width beside the shutter: (1080 - 200) / 4 = 220 px.
            int margin = (int) ((AppState.screenSize.x - shutterWidth) / 4f);

            ScreenLayout sLayout = screenLayout;
            // The gallery, filter and save buttons all get that width.
            ScreenLayout.applyViewWidths(margin, galleryButton, fxButton, videoSaveButton);
            sLayout.applyFont(FontHolder.defaultTypeface, R.dimen.di_23, filterLabel);

            // Compact screens get smaller margins and paddings on the shutters, labels, top
            // buttons and menu.
            if (sLayout.shouldAdjustLayout()) {
                Logger.e("robin is need resize");
                param = (ViewGroup.MarginLayoutParams) shutterButton.getLayoutParams();
                int marginSize = (int) sLayout.getDimension(R.dimen.di_5);
                param.setMargins(marginSize, marginSize, marginSize, marginSize);
                shutterButton.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) videoShutter.getLayoutParams();
                marginSize = (int) sLayout.getDimension(R.dimen.di_5);
                param.setMargins(marginSize, marginSize, marginSize, marginSize);
                videoShutter.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) galleryLabel.getLayoutParams();
                marginSize = (int) sLayout.getDimension(R.dimen.di_6);
                param.topMargin = marginSize;
                galleryLabel.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) fxLabel.getLayoutParams();
                param.topMargin = marginSize;
                fxLabel.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) videoSaveLabel.getLayoutParams();
                param.topMargin = marginSize;
                videoSaveLabel.setLayoutParams(param);

                param = (ViewGroup.MarginLayoutParams) menuButton.getLayoutParams();
                param.topMargin = (int) sLayout.getDimension(R.dimen.di_2);
                param.leftMargin = (int) sLayout.getDimension(R.dimen.di_2);
                menuButton.setLayoutParams(param);

                int paddingSize = (int) sLayout.getDimension(R.dimen.di_10);
                menuButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

                param = (ViewGroup.MarginLayoutParams) videoCancelButton.getLayoutParams();
                param.topMargin = (int) sLayout.getDimension(R.dimen.di_2);
                param.leftMargin = (int) sLayout.getDimension(R.dimen.di_2);
                videoCancelButton.setLayoutParams(param);
                videoCancelButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

                param = (ViewGroup.MarginLayoutParams) moreMenuLayout.getLayoutParams();
                param.leftMargin = (int) sLayout.getDimension(R.dimen.di_6);
                moreMenuLayout.setLayoutParams(param);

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

                // The side buttons get the resource margin on their outer side and a small top
                // padding.
                galleryButton.setPadding(paddingSize, paddingSize2, galleryButton.getPaddingRight(), galleryButton.getPaddingBottom());
                fxButton.setPadding(fxButton.getPaddingLeft(), paddingSize2, paddingSize, fxButton.getPaddingBottom());

                galleryLabel.setPadding(galleryLabel.getPaddingLeft(), galleryLabel.getPaddingTop(), galleryLabel.getPaddingRight(), paddingSize2);
                fxLabel.setPadding(fxLabel.getPaddingLeft(), fxLabel.getPaddingTop(), fxLabel.getPaddingRight(), paddingSize2);

                videoSaveButton.setPadding(paddingSize, paddingSize2, videoSaveButton.getPaddingRight(), videoSaveButton.getPaddingBottom());
                videoSaveLabel.setPadding(videoSaveLabel.getPaddingLeft(), videoSaveLabel.getPaddingTop(), videoSaveLabel.getPaddingRight(), paddingSize2);
            }

            // Example: margin 220 minus 20 and 20 of padding gives 180, and a bottomHeight of 400
            // minus a 40 px navigation bar gives 360, so btnWidth is 360.
            float btnWidth = Math.max(margin - galleryButton.getPaddingLeft() - galleryButton.getPaddingRight(), AppState.bottomHeight - AppState.navBarHeight);
            // topLayoutHeight holds the top area height in pixels. For example, 1920 -
            // 360 - 40 = 1520, which is then truncated to int.
            topLayoutHeight = AppState.screenSize.y - btnWidth - AppState.navBarHeight;
            ScreenScaler.setHeight((int) topLayoutHeight, topLayout);
            // The brightness seekbar gets a fixed height from resources.
            ScreenScaler.setHeight((int) sLayout.getDimension(R.dimen.fragment_filter_seekbar_exposure_height), brightnessSeekBar);
        } catch (Exception e) {
            Logger.e("adjust layout e : " + e.toString());
        }
    }

    /**
     * Fades the flash in to full alpha over 80 ms; the end starts fadeOutOverlay.
     */
    private void startFadeInAnimation() {
        FadeInAnimator anim = (FadeInAnimator) AnimationType.FadeIn.getAnimator();
        anim.setTargetAlpha(1f);
        AnimationBuilder.with(anim).duration(80).listener(new Animator.AnimatorListener() {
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
        }).start(fadeImageView);
    }
    private RelativeLayout deletePopup;

    /**
     * Fades the flash out over 80 ms and makes it INVISIBLE at the end. Nothing happens if the
     * flash is not visible.
     */
    private void fadeOutOverlay() {
        if (fadeImageView.getVisibility() == View.VISIBLE) {
            AnimationBuilder.with(AnimationType.FadeOut).duration(80)
                    .listener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            if (fadeImageView != null) {
                                fadeImageView.clearAnimation();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (fadeImageView != null) {
                                fadeImageView.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .start(fadeImageView);
        }
    }

    /**
     * Bitmap predicate for the option-based capture. It returns true at once and processes the
     * bitmaps on a computation thread. Without a third image, the second one is recycled and the
     * capture ends in onError.
     */
    @Override
    public boolean compare(final Bitmap secondImage, final Bitmap thirdImage) {
        Logger.e("roakk capture mute - get bitmap data ");
        Observable.create(new ObservableOnSubscribe<BitmapBundle>() {
            @Override
            public void subscribe(ObservableEmitter<BitmapBundle> emitter) throws Exception {
                Logger.e("roakk create "+(Looper.getMainLooper().getThread() == Thread.currentThread()));
                boolean next = checkSecondBitmap(secondImage, thirdImage);
                if(next) {
                    BitmapBundle bitmapBundle = new BitmapBundle(secondImage,thirdImage, null);
                    // enabled true keeps saveCapturedBitmaps from drawing this capture onto the
                    // preview.
                    bitmapBundle.enabled = true ;
                    emitter.onNext(cropToSquare(bitmapBundle));
                } else {
                    // RxJava 2 replaces the null error with a NullPointerException; onError then
                    // logs it and resets the capture.
                    emitter.onError(null);
                }
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createSaveObserver());

        // The return value does not wait for the save; failures surface through the save observer.
        return true;
    }

    /**
     * Builds the observer that saves a processed capture on the main thread. onError resets every
     * capture flag and shows the not-saved toast. onComplete is also called directly once a save
     * has been handed off.
     */
    private Observer<BitmapBundle> createSaveObserver() {
        return new Observer<BitmapBundle>() {
            @Override
            public void onSubscribe(Disposable d) {
                Logger.e("roakk onSubscribe : "+d.isDisposed()+" "+(Looper.getMainLooper().getThread() == Thread.currentThread()));
            }

            @Override
            public void onNext(BitmapBundle bundle) {
                onBundle(bundle);
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("roakk onError : "+(Looper.getMainLooper().getThread() == Thread.currentThread()));
                if (e != null) {
                    Logger.e("roakk onError detail : " + e.getMessage());
                }

                completeProgress();
                cameraReady = false;
                captureInProgress = false;
                AppCleaner.clean();
                showToast(getString(R.string.not_saved_error), messageDuration, false);
            }

            @Override
            public void onComplete() {
                Logger.e("roakk onComplete "+(Looper.getMainLooper().getThread() == Thread.currentThread()));

                // Only in silent quick mode is the next capture allowed as soon as the save has
                // been handed off.
                if (AppState.silentMode && AppState.quickCapture) {
                    captureInProgress = false;
                }
            }

            // A null bundle is treated as an error. For the full-screen ratio both bitmaps are
            // cropped around the centre before saving.
            public void onBundle(BitmapBundle bundle){
                Logger.e("roakk onNext : "+(bundle != null)+" "+(Looper.getMainLooper().getThread() == Thread.currentThread()));
                if (bundle == null) {
                    onError(new Exception("No Data"));
                } else {
                    if(picRatio == PicRatio.PIC_FULL) {
                        // Ratio of the full screen height, including the navigation bar, to the
                        // picture height. Dividing the bitmap size by it maps the capture onto the
                        // visible screen area. For example, a 2340-high screen against a 3000-high
                        // picture gives screenScale = 0.78.
                        float screenScale = (AppState.screenSize.y + AppState.navBarHeight) / (float)pictureHeight;

                        if(bundle.secondary != null && !bundle.secondary.isRecycled()) {
                            int height = (int)(bundle.secondary.getHeight() / screenScale);
                            int width = 0;
                            // At NORMAL quality both dimensions are divided by screenScale. At other levels
                            // the width is multiplied by screenScale, so the aspect ratio of the crop
                            // depends on the quality level.
                            if(AppState.qualityLevel == AppState.Quality.NORMAL) {
                                width = (int)(bundle.secondary.getWidth() / screenScale);
                            } else {
                                width = (int)(bundle.secondary.getWidth() * screenScale);
                            }

                            // The source bitmap is recycled and replaced by the crop.
                            Bitmap crop = cropCenter(bundle.secondary, width, height);
                            bundle.secondary.recycle();
                            bundle.secondary = crop;
                        }

                        if(bundle.original != null && !bundle.original.isRecycled()) {
                            int height = (int) (bundle.original.getHeight() / screenScale);
                            int width = 0;
                            if(AppState.qualityLevel == AppState.Quality.NORMAL) {
                                width = (int)(bundle.original.getWidth() / screenScale);
                            } else {
                                width = (int)(bundle.original.getWidth() * screenScale);
                            }

                            Bitmap crop = cropCenter(bundle.original, width, height);
                            bundle.original.recycle();
                            bundle.original = crop;
                        }
                    }

                    // The bundle's enabled flag decides whether the capture is drawn on the
                    // preview, and the thumbnail uses the secondary bitmap.
                    saveCapturedBitmaps(bundle.original, bundle.secondary, bundle.preview, bundle.enabled);
                    updateThumbnail(bundle.secondary);

                    onComplete();
                }
            }
        };
    }

    /**
     * Resizes both bitmaps to the engine limit and, for 1:1, crops the longer side equally at both
     * ends. The gap is measured on the secondary bitmap and applied to the original as well. Other
     * ratios pass through resized only.
     */
    private BitmapBundle cropToSquare(BitmapBundle bundle) {
        Bitmap original = resizeToMaxSize(bundle.original);
        Bitmap secondary = resizeToMaxSize(bundle.secondary);
        Bitmap showSecondary = secondary;

        if(picRatio == PicRatio.PIC_1X1) {
            if(showSecondary.getWidth() > showSecondary.getHeight()) {
                // Landscape example: 1440 by 1080 gives a gap of 180, source columns 180 to 1260,
                // and a 1080 px square.
                int gap = (int)((secondary.getWidth() - secondary.getHeight()) / 2.0f);
                if(original != null && !original.isRecycled()) {
                    Bitmap result = Bitmap.createBitmap(original.getHeight(), original.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(original, new Rect(gap, 0, original.getWidth() - gap, original.getHeight()), new Rect(0, 0, result.getWidth(), result.getHeight()), null);
                    original.recycle();
                    original = result;
                }

                Bitmap bitmapResult = Bitmap.createBitmap(showSecondary.getHeight(), showSecondary.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(bitmapResult);
                bitmapCanvas.drawBitmap(showSecondary, new Rect(gap, 0, showSecondary.getWidth() - gap, showSecondary.getHeight()), new Rect(0, 0, bitmapResult.getWidth(), bitmapResult.getHeight()), null);
                showSecondary.recycle();
                showSecondary = bitmapResult;
            } else {
                // Portrait example: 1080 by 1440 gives a gap of 180 and source rows 180 to 1260.
                int gap = (int)((showSecondary.getHeight() - showSecondary.getWidth()) / 2.0f);
                if(original != null && !original.isRecycled()) {
                    Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getWidth(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    canvas.drawBitmap(original, new Rect(0, gap, original.getWidth(), original.getHeight() - gap), new Rect(0, 0, result.getWidth(), result.getHeight()), null);
                    original.recycle();
                    original = result;
                }

                Bitmap bitmapResult = Bitmap.createBitmap(showSecondary.getWidth(), showSecondary.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(bitmapResult);
                bitmapCanvas.drawBitmap(showSecondary, new Rect(0, gap, showSecondary.getWidth(), showSecondary.getHeight() - gap), new Rect(0, 0, bitmapResult.getWidth(), bitmapResult.getHeight()), null);
                showSecondary.recycle();
                showSecondary = bitmapResult;
            }
        }

        BitmapBundle newBundle = new BitmapBundle(original, showSecondary, null);
        newBundle.enabled = bundle.enabled;
        return newBundle;
    }

    /**
     * Returns false when there is no third image, recycling the second one first if it is still
     * live; otherwise true.
     */
    public boolean checkSecondBitmap(final Bitmap secondImage, final Bitmap thirdImage) {
        if (thirdImage == null) {
            if(secondImage != null && !secondImage.isRecycled()) {
                secondImage.recycle();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves one capture. Without storage permission the bitmaps are parked and request 11 is
     * raised. Otherwise an I/O thread draws the capture on the preview, unless that is skipped,
     * and starts the save, reporting to jpegCallback.
     */
    public void saveCapturedBitmaps(final Bitmap original, final Bitmap secondary, final Bitmap filter, final boolean rawEnabledVideo) {
        Logger.e("roakK onBitmapThread "+(secondary != null));
        if(checkPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 11) != BaseActivity.PermissionState.ALL_GRANTED) {
            permissionRequestPending = true;
            Logger.e("kang permission file all not granted");
            pendingBitmap = original;
            pendingSecondary = secondary;
            filterBitmap = filter;
            // cameraReady true makes updateThumbnail move the arc to 60 while the save waits for
            // the permission.
            cameraReady = true;

            return;
        }
        Observable.create(new ObservableOnSubscribe<BitmapBundle>() {
            @Override
            public void subscribe(ObservableEmitter<BitmapBundle> emitter) throws Exception {
                Logger.e("roakk onBitmapThread create "+(Looper.getMainLooper().getThread() == Thread.currentThread()));

                // Nothing is drawn on the preview in silent mode or when rawEnabledVideo is true;
                // the save below still runs.
                if (!AppState.silentMode && previewView != null && !rawEnabledVideo) {
                    boolean mirror = false;
                    boolean flip = false;
                    // The front camera without flip-left flips the image at rotations 90 and 270.
                    if(cameraView.getCameraHelper().isFront() && !AppState.isFlipLeft && (captureRotation == 90 || captureRotation == 270)) {
                        flip = true;
                    }

                    // The front camera mirrors when flip-left is on, or when it is off and the
                    // rotation is 90 or 270. The rear camera never mirrors.
                    if(cameraView.getCameraHelper().isFront()) {
                        mirror = AppState.isFlipLeft;
                        if((!AppState.isFlipLeft && (captureRotation == 90 || captureRotation == 270))) mirror = true;
                    } else {
                        mirror = false;
                    }

                    // Rotation of the captured frame, corrected for devices with flipped camera sensors
                    int rotationResult = captureRotation;
                    // Example: front camera, flip-left off, rotation 90 gives 90 + 270 = 360,
                    // which is 0 after the modulo, and a front-flip model adds 180. The rear
                    // camera at 90 gives 180.
                    if(cameraView.getCameraHelper().isFront()) {
                        if(AppState.isFlipLeft) {
                            rotationResult += 90;
                        } else {
                            rotationResult += 270;
                        }

                        if(com.cysavan.android.gpulumera.util.Util.isFrontCameraFlipModel()){
                            rotationResult += 180;
                        }
                    } else {
                        rotationResult += 90;

                        if(com.cysavan.android.gpulumera.util.Util.isBackCameraFlipModel()){
                            rotationResult += 180;
                        }
                    }

                    rotationResult %= 360;

                    Logger.e("유음 로테이션 " + mirror + " " + flip + " " + AppState.isFlipLeft + " " + lastCaptureRotation + " " + captureRotation);
                    // The preview shows the capture with the corrected rotation, mirror and flip
                    // before the save starts.
                    previewView.setImageWithParams(secondary, handler, Rotation.fromAngle(rotationResult), mirror, flip);
                }

                // The result goes to jpegCallback: complete on success, error when saveToGallery
                // returns false.
                if (saveToGallery(original, secondary, filter, ActivityCameraInternal.this)) {
                    emitter.onComplete();
                } else {
                    emitter.onError(null);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jpegCallback);
    }

    /**
     * Hands one capture to ImageSaver. It moves the save arc to 60 unless the arc's pop-in is
     * running, in which case the pop-in's end moves it. It returns false only when a
     * NullPointerException is thrown while the save is started.
     */
    private boolean saveToGallery(Bitmap source, Bitmap image, final Bitmap filter, ImageSaver.SaveCallback callback) {

        if (!this.progressPopIn) {
            animateSaveProgress(60);
        }

        long dateTaken = System.currentTimeMillis();
        String title = ImageSaver.createImageName(dateTaken);

        cameraReady = true;

        // The filter currently on the preview is passed to the saver.
        CameraEngineView cameraEngineView = previewView.getShader().getFilter();
        try {
            // Normal capture saves to the gallery with a .jpg name and advances filterIndex. When
            // isImageCapture is set, the capture is written to the last video URI with an empty
            // file name.
            if (!isImageCapture) {
                // A normal save counts filterIndex up and names the file after the capture time.
                // onFileNameReady receives that name.
                filterIndex++;
                onFileNameReady(title);
                ImageSaver.getOrCreate(this, handler)
                        .saveCaptured(image, getContentResolver(), title, dateTaken, AppState.locationEnabled ? AppState.lastLocation : null, AppState.galleryPath, title + ".jpg", callback, AppState.soundEnabled, cameraView.getCameraHelper().isFront(), false, AppState.isFlipLeft, cameraEngineView, cameraView.getCameraHelper().getOrientation(), AppState.soundEnabled, filter, source, isImageCapture);
            } else {
                ImageSaver.getOrCreate(this, handler)
                        .saveCaptured(image, getContentResolver(), title, dateTaken, AppState.locationEnabled ? AppState.lastLocation : null, AppState.lastVideoUri.toString(), "", callback, AppState.soundEnabled, cameraView.getCameraHelper().isFront(), false, AppState.isFlipLeft, cameraEngineView, cameraView.getCameraHelper().getOrientation(), AppState.soundEnabled, filter, source, isImageCapture);
            }

            return true;
        } catch (NullPointerException e) {

            // Shows the filter error toast and resets the capture flags, so another shot can
            // start.
            showToast(getString(R.string.not_saved_filter_error), messageDuration, false);
            cameraReady = false;
            captureInProgress = false;
        }

        return false;
    }

    public void onFileNameReady(String title) {

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (isSavingFlag) {
            isSavingFlag = false;
        }
    }

    /**
     * A bitmap larger than EngineConfig.maxResizeSize on either side is scaled to 0.703125 of that
     * limit, along the width when the width exceeds it and along the height otherwise. With a
     * limit of 2048 the target is 1440, so 4000 by 3000 becomes 1440 by 1080. The source is
     * recycled after the native scaler copies it; smaller bitmaps are returned as they are.
     */
    private Bitmap resizeToMaxSize(Bitmap sourceBitmap){
        Bitmap resultBitmap = sourceBitmap;

        if (resultBitmap != null) {
            Logger.e("GGGG checkNResizeBitmap resized bitmap before " + sourceBitmap.getWidth() + " " + sourceBitmap.getHeight() + " MAX PIC SIZE " + EngineConfig.maxPictureSize + " MAX_RESIZE_SIZE " + EngineConfig.maxResizeSize);
            int maxSize = EngineConfig.maxResizeSize;
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();

            if (width > maxSize || height > maxSize) {
                float scale = 0.703125f;
                scale = (int) (maxSize * scale);
                float targetScale = 1;
                if (width > maxSize) {
                    targetScale = scale / width;
                } else {
                    targetScale = scale / height;
                }

                Logger.e("GGGG checkNResizeBitmap resized bitmap before " + width + " " + height + " after : " + (width * targetScale) + " " + (targetScale * height));

                ImageNativeLibrary imageNativeLibrary = new ImageNativeLibrary(sourceBitmap);
                sourceBitmap.recycle();
                sourceBitmap = null;

                AppCleaner.clean();

                imageNativeLibrary.scaleBitmap((int) (width * targetScale), (int) (height * targetScale), ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
                resultBitmap = imageNativeLibrary.getBitmapAndFree();
                Logger.e("GGGG checkNResizeBitmap resized bitmap result " + (resultBitmap != null));
            }
        }

        return resultBitmap;
    }

    /**
     * Handles back in priority order: guide, series panel, seekbar panel, more menu, filter panel,
     * a recording (toggles the delete popup), a countdown (cancels it), and otherwise leaves. It
     * returns true in every case.
     */
    @Override
    public boolean isBackLocked() {
        if (previewView != null && !super.isBackLocked()) {
            if (isGuideShowing()) {
                if (guideFragment.dismiss()) {
                    guideShown = false;
                }
            } else if(isUpdateFragmentVisible()) {
                seriesFragment.fadeOut();
                seriesFragment = null;
            } else if (focusLockedFlag) {
                setPanelsVisible(false, true);
            } else if (settingEnabled) {
                hideControls();
            } else if (isFilterFragmentVisible()) {
                // The filter panel ignores back while it is animating or locked.
                if (!filterFragment.isAnimating() && !filterFragment.isLocked()) {
                    filterFragment.hide();
                }
            } else {
                if (captureMode.isVideo() && previewView != null && previewView.isRecording()) {
                    if (deletePopup != null && deletePopup.getVisibility() == View.VISIBLE) {
                        animateDeletePopup(false);
                    } else {
                        animateDeletePopup(true);
                    }
                } else if (handler.hasMessages(MESSAGE_COUNTDOWN)) {
                    // Removing the queued tick cancels the countdown. The timer UI and the capture
                    // flag reset, and a video shutter is re-armed.
                    handler.removeMessages(MESSAGE_COUNTDOWN);
                    resetTimerUi();
                    captureInProgress = false;
                    if (captureMode.isVideo() && videoShutter != null) {
                        videoShutter.setMode(VideoShutterView.ShutterMode.SHOW);
                        videoShutter.setTouchAnimation(true);

                        this.finishingRecording = false;
                        this.recordingUiReset = false;
                    }
                } else {
                    // Capture intents report RESULT_CANCELED before the activity finishes.
                    if(isImageCapture) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    if(isVideoCapture) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    finish();
                }
            }
        }

        return true;
    }

    /**
     * Keeps the newest intent and applies the gallery lock again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        disableLockedLayout();
    }

    private void disableLockedLayout() {
        // In pick mode or camera mode, the gallery button is dimmed and stops taking touches.
        if (isImageCapture || isVideoCapture) {
            if(galleryButton != null) {
                galleryButton.setEnabled(false);
                galleryButton.setClickable(false);
                galleryButton.setAlpha(0.2f);
                galleryButton.setBlockInterceptEvent(true);
            }
        }
    }

    /**
     * The volume keys act as the shutter and are consumed, so the volume does not change. The
     * camera key shoots or starts recording, and the media record key is swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (isGuideShowing()) {
                    return true;
                }

                if (previewView == null) {
                    return super.onKeyDown(keyCode, event);
                }

                if (captureInProgress) {
                    return true;
                }

                // During recording a volume key presses the save button.
                if (captureMode.isVideo() && previewView != null && previewView.isRecording()) {
                    if (videoSaveButton != null) {
                        videoSaveButton.callOnClick();
                    }
                } else {
                    Logger.e("action down : " + captureInProgress);

                    // In video mode without the permissions, request 4 is raised, and its grant
                    // then starts recording.
                    if (captureMode.isVideo()) {
                        if(checkPermissions(new String[] {
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO
                        }, 4) != BaseActivity.PermissionState.ALL_GRANTED) {
                            Logger.e("viddddk 2");
                            permissionRequestPending = true;
                        } else if (!previewView.isRecording()) {
                            if (videoShutter != null) {
                                videoShutter.setMode(VideoShutterView.ShutterMode.PAUSE);
                            }
                            onShutterTouch();
                        } else {
                            if (isGuideShowing()) {
                                if (guideFragment.dismiss()) {
                                    guideShown = false;
                                }
                            } else {
                                onBackPressed();
                            }
                        }
                    } else {
                        // In photo mode a volume key captures, unless the preview view is already
                        // capturing; then it acts as back.
                        if (!previewView.isCapturing()) {
                            prepareCapture();
                        } else {
                            if (isGuideShowing()) {
                                if (guideFragment.dismiss()) {
                                    guideShown = false;
                                }
                            } else {
                                onBackPressed();
                            }
                        }
                    }
                }
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                if (isGuideShowing() || captureInProgress) {
                    return true;
                }
                if (previewView != null) {
                    // A pending key focus from the base class is dropped before acting.
                    handler.removeCallbacks(keyFocusRunnable);
                    if (captureMode.isVideo()) {
                        if (videoShutter != null && !previewView.isRecording()) {
                            // The camera key goes through the video shutter's click path,
                            // including its permission check. The shutter shows PAUSE only when
                            // the permissions are held.
                            onClickView(videoShutter);
                            if(hasPermissions(new String[] {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO
                            })){
                                videoShutter.setMode(VideoShutterView.ShutterMode.PAUSE);
                            }
                        }
                    } else {
                        if (!previewView.isCapturing()) {
                            prepareCapture();
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * After an autofocus started as focus-then-shoot, the pending flag is cleared and exactly one
     * shot or recording starts.
     */
    @Override
    protected void onAutoFocusDone() {
        super.onAutoFocusDone();

        if (focusAtPointPending && focusPointPending) {
            focusPointPending = false;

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
    }

    /**
     * Save callback with the stored URI and bitmap. It clears the capture flags, removes the
     * bitmap from ImageSaver's list on the main thread and completes the arc.
     */
    @Override
    @TargetApi(23)
    public void onUriAndBitmapReady(Uri uri, Bitmap bitmap) {
        cameraReady = false;
        focusing = false;
        captureInProgress = false;
        if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recycleSavedBitmap(uri, bitmap);
                }
            });
        } else {
            recycleSavedBitmap(uri, bitmap);
        }

        completeProgress();
    }

    enum ResizeMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }

    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    /**
     * Stores the new rotation and, when animated, rotates the buttons over 250 ms. Bottom labels
     * show only when upright (rotation a multiple of 180) and the filter panel is closed, and
     * their tag keeps that for later fades.
     */
    @Override
    protected void onRotationChanged(int from, int to, int deg, float rot, boolean anim) {
        super.onRotationChanged(from, to, deg, rot, anim);
        deviceRotation = deg;
        viewRotation = rot;
        rotationHint = deg;
        if (null == previewView) {
            return;
        }
        if (anim) {
            Logger.e("result : " + from + " orientation : " + to + " second : " + deg);
            galleryIcon.animate().setDuration(250).rotation(rot);
            if (galleryLabel != null) {
                galleryLabel.setTag(rot % 180 == 0);
                galleryLabel.animate().setDuration(250).alpha(rot % 180 == 0 && !isFilterFragmentVisible() ? 1.0f : 0.0f).start();
            }
            fxIcon.animate().setDuration(250).rotation(rot);
            if (fxLabel != null) {
                fxLabel.setTag(rot % 180 == 0);
                fxLabel.animate().setDuration(250).alpha(rot % 180 == 0 && !isFilterFragmentVisible() ? 1.0f : 0.0f).start();
            }
            videoSaveIcon.animate().setDuration(250).rotation(rot);
            if (videoSaveLabel != null) {
                videoSaveLabel.setTag(rot % 180 == 0);
                videoSaveLabel.animate().setDuration(250).alpha(rot % 180 == 0 && !isFilterFragmentVisible() ? 1.0f : 0.0f).start();
            }
            modeSwitcher.animate().setDuration(250).rotation(rot);
            beautyButton.animate().setDuration(250).rotation(rot).start();
            if (findViewById(R.id.ly_series) != null)
                findViewById(R.id.ly_series).animate().setDuration(250).rotation(rot).start();
            videoShutter.animate().setDuration(250).rotation(rot).start();

            ratioButton.animate().setDuration(250).rotation(rot).start();
            switchCamButton.animate().setDuration(250).rotation(rot).start();
            menuButton.animate().setDuration(250).rotation(rot).start();

            // The filter label is only turned while hidden; a visible label is turned when its
            // fade ends.
            if (filterLabel != null && filterLabel.getVisibility() != View.VISIBLE)
                updateLabelRotation();

            if (isFilterFragmentVisible()) {
                filterFragment.animateRotation((int) rot, 250);
            }
        }
    }

    /**
     * For an image capture intent the result carries the URI, unless the save was delayed. The
     * last bitmap is recycled, and the activity finishes after every call.
     */
    @Override
    public void onUriSaved(final Uri uri, boolean delayed) {
        Logger.e("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + delayed);

        if (isImageCapture) {
            if (delayed)
                setResult(RESULT_OK);
            else {
                Intent i = new Intent();
                i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                setResult(RESULT_OK, i);
            }
        }
        if ( AppState.lastBitmap != null ) {
            if(! AppState.lastBitmap.isRecycled() )
                AppState.lastBitmap.recycle();
        }
        AppCleaner.clean();
        finish();
    }

    @Override
    public void onUriReady(final Uri uri) {

    }

    /**
     * Unless AppState.keepCapturedBitmap is set, the saved bitmap is removed from ImageSaver's
     * list; it is not recycled here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void recycleSavedBitmap(Uri uri, Bitmap bitmap) {
        Logger.e("ON SAVED PIC " + capturedInBackground);
        if ((null != bitmap) && (!AppState.keepCapturedBitmap)) {
            if (ImageSaver.getInstance() != null) {
                ImageSaver.getInstance().getBitmaps().remove(bitmap);
            }
        }
        AppCleaner.clean();
    }

    /**
     * The fps text gets a yellow background, or a transparent one.
     */
    void setHighlightYellow(boolean flag) {
        if (flag)
            fpsText.setBackgroundColor(Color.YELLOW);
        else
            fpsText.setBackgroundColor(Color.TRANSPARENT);
    }

    void setHighlightRed(boolean flag) {
        if (flag)
            fpsText.setBackgroundColor(Color.RED);
        else
            fpsText.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * When the window regains focus after a capture finished in the background, the capture flags
     * clear and the preview is drawn again. It reads the base class's windowFocused rather than
     * hasFocus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.e("fijwoifjweiojfiewj " + hasFocus);
        if (windowFocused && capturedInBackground) {
            capturedInBackground = false;
            captureInProgress = false;
            cameraReady = false;
            Logger.e("resquest " + hasFocus);
            if (previewView != null) {
                previewView.requestRender();
            }
        }
    }

    /**
     * Receives the filtered capture. A capture that arrives while the window is unfocused is
     * flagged for onWindowFocusChanged. Unless AppState.isRecording is set, the capture flags
     * reset. Above NORMAL quality the bitmap is shown full on the preview with a plain Filter, and
     * a null or recycled bitmap reinitialises the preview view.
     */
    @Override
    public void onBitmapReady(Bitmap bm) {
        try {
            if (null != bm && !bm.isRecycled()) {
                if (!windowFocused) {
                    capturedInBackground = true;
                }
                if (!AppState.isRecording) {
                    captureInProgress = false;
                    cameraReady = false;
                }
                Logger.e("SAVED CAPTUREDPICTURE onCapturedFilteredBitmap " + focusing + " " + ((bm == null || bm.isRecycled() == true) ? false : true));
                AppState.lastBitmap = bm;
                if (AppState.qualityLevel != AppState.Quality.NORMAL) {
                    previewView.setImageFull(bm, null, new CameraEngineView(new Filter()), Rotation.NORMAL, false, false);
                }
                AppCleaner.clean();
            } else {
                this.previewView.init();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("onCapturedFilteredBitmap error " + e.getLocalizedMessage());
        }
    }

    /**
     * The guide drives the same actions a user would take. Showing filters clicks the filter
     * button, the camera step switches camera, and the filter step moves forward or back as the
     * current guide says.
     */
    @Override
    protected void onGuideModeChanged(GuideFragment.CameraEvent cmd) {
        switch (cmd) {
            case CAMERA_SHOW_FILTER:
                onClickView(fxButton);
                break;
            case CAMERA_CHANGE_CAMERA: {
                switchCamera();
            }
            break;
            case CAMERA_SWITCH_FILTER: {
                if (filterManager != null && guideFragment != null && guideFragment.getCurrentGuide() != null) {
                    if (guideFragment.getCurrentGuide().getEvent() == GuideFragment.CameraEvent.SWITCH_FORWARD) {
                        filterManager.switchToNextFilter(true);
                    } else if (guideFragment.getCurrentGuide().getEvent() == GuideFragment.CameraEvent.SWITCH_BACKWARD) {
                        filterManager.switchToPreviousFilter(true);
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
        super.onPlayServicesMissing();
        finish();
    }

    /**
     * Continues the action that raised each request code: 11 saves the parked capture, 12 opens
     * the gallery, 10 fetches the remote config, 3 stores the first use and shows the guide, and 4
     * starts recording.
     */
    @Override
    protected void onPermissionsGranted(int access) {
        super.onPermissionsGranted(access);
        permissionRequestPending = false;

        if (access == 11) {
            Logger.e("kang permission FILE all granted2");
            // Save the pending captures off the main thread
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> emitter) {
                    if (saveToGallery(pendingBitmap, pendingSecondary, filterBitmap, ActivityCameraInternal.this)){
                        emitter.onComplete();
                    }else {
                        emitter.onError(null);
                    }
                    // The parked bitmaps are cleared from the fields after the save is handed off,
                    // whether it succeeded or not.
                    pendingBitmap = null;
                    pendingSecondary = null;
                    filterBitmap = null;

                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(jpegCallback);

        } else if (access == 12) {
            openGallery(false);
        } else if (access == 10) {
            fetchRemoteConfig();
        } else if (access == 3) {
            // The camera was just granted: the first use, which the guide walks through.
            saveCameraFirstFlag();
            showFragment("frag_guide", false);
        } else if (access == 4) {
            // false skips the permission check that was just satisfied.
            toggleVideoRecording(false);
            if (videoShutter != null) {
                videoShutter.setTouchAnimation(true);
                videoShutter.setMode(VideoShutterView.ShutterMode.PAUSE);
            }
        }
    }

    /**
     * A denied storage request drops the parked capture and resets the flags and the arc.
     */
    @Override
    protected void onPermissionsRetry(int access, ArrayList<String> any, ArrayList<String> never, boolean isCamera) {
        super.onPermissionsRetry(access, any, never, isCamera);

        if (access == 11) {
            Logger.e("kang permission FILE cancel");
            permissionRequestPending = false;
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

    /**
     * While the filter panel is open the bottom labels are hidden; closing it shows again those
     * the current rotation allows (their tag, set in onRotationChanged).
     */
    private void setFilterMode(boolean filterMode) {
        for (View label : new View[]{galleryLabel, fxLabel, videoSaveLabel}) {
            if (label != null) {
                boolean upright = !(label.getTag() instanceof Boolean) || (Boolean) label.getTag();
                label.animate().setDuration(250).alpha(upright && !filterMode ? 1.0f : 0.0f).start();
            }
        }
    }

    /**
     * Lets taps on the preview and the video shutter through, or blocks them.
     */
    private void setTouchEnabled(boolean enabled) {
        if (touchLayout != null) touchLayout.setEnabled(enabled);
        if (videoShutter != null) videoShutter.setEnabled(enabled);
    }

    /**
     * The series panel's close button: the panel fades out, as on back.
     */
    public void closeSeries() {
        if (seriesFragment != null) {
            seriesFragment.fadeOut();
            seriesFragment = null;
        }
    }

    // Linear interpolation from min to max in five steps
    protected float lerp(int level, float min, float max) {
        // No clamping is done. With min 0 and max 10, level = 2 gives 4, level = 5 gives max, and level = 7
        // gives 14.
        return min + level * (max - min) / 5f;
    }

    /**
     * Redraws the grid and the timer after returning from the beauty screen.
     */
    private void refreshOverlays() {
        updateGridMode();
        resetTimerUi();
    }

    // Toggles visibility of the selected overlays
    private void toggleOverlay() {
        setPanelsVisible(!focusLockedFlag, true);
    }

    /**
     * Slides the delete popup up from below over 100 ms, or down and then GONE, and disables it
     * while it moves. With a height of 600, showing animates translationY from 600 to 0.
     */
    private void animateDeletePopup(final boolean show) {
        if (deletePopup != null) {
            if (show) {
                deletePopup.setVisibility(View.VISIBLE);
                ValueAnimator animator = ValueAnimator.ofFloat(deletePopup.getLayoutParams().height, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        if (deletePopup != null)
                            deletePopup.setTranslationY(value);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animation.removeAllListeners();
                        deletePopup.setEnabled(true);
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                        if (deletePopup != null)
                            deletePopup.setEnabled(false);
                    }
                });
                animator.setDuration(100);
                animator.start();
            } else {
                ValueAnimator animator = ValueAnimator.ofFloat(0, deletePopup.getLayoutParams().height);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        if (deletePopup != null)
                            deletePopup.setTranslationY(value);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animation.removeAllListeners();
                        deletePopup.setEnabled(true);
                        deletePopup.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        super.onAnimationStart(animator);
                        if (deletePopup != null)
                            deletePopup.setEnabled(false);
                    }
                });
                animator.setDuration(100);
                animator.start();
            }
        }
    }

    /**
     * Shows or hides the elapsed-time label in video mode while the preview runs. The animated
     * show skips the isPreviewReady check that the other three cases need.
     */
    private void updateRecordingLabel(boolean visible, boolean animation) {
        if (animation) {
            if (visible) {
                if (captureMode.isVideo() && previewView != null && previewView.isPreviewing() && infiniteRecordText != null && infiniteRecordText.getVisibility() != View.VISIBLE) {
                    infiniteRecordText.setVisibility(View.VISIBLE);
                    infiniteRecordText.startAnimation(AnimationUtils.loadAnimation(ActivityCameraInternal.this, R.anim.fade_in));
                }
            } else {
                if (captureMode.isVideo() && previewView != null && previewView.isPreviewing() && previewView.isPreviewReady() && infiniteRecordText != null && infiniteRecordText.getVisibility() == View.VISIBLE) {
                    infiniteRecordText.setVisibility(View.INVISIBLE);
                    infiniteRecordText.startAnimation(AnimationUtils.loadAnimation(ActivityCameraInternal.this, R.anim.fade_out));
                }
            }
        } else {
            if (visible) {
                if (captureMode.isVideo() && previewView != null && previewView.isPreviewing() && previewView.isPreviewReady() && infiniteRecordText != null && infiniteRecordText.getVisibility() != View.VISIBLE)
                    infiniteRecordText.setVisibility(View.VISIBLE);
            } else {
                if (captureMode.isVideo() && previewView != null && previewView.isPreviewing() && previewView.isPreviewReady() && infiniteRecordText != null && infiniteRecordText.getVisibility() == View.VISIBLE)
                    infiniteRecordText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows (true) or hides the seekbar panel and keeps the recording label, the filter panel
     * overlay and the auto-hide message in step with it.
     */
    private void setPanelsVisible(boolean flag, boolean animation) {
        // A true flag shows the seekbar wrapper and hides the submenu, and disables the beauty
        // and series buttons. A false flag does the reverse.
        focusLockedFlag = flag;
        if (focusLockedFlag) {
            if (animation) {
                // Both fades start from each view's current alpha, so reversing halfway does not
                // jump.
                ValueAnimator alphaIn = ValueAnimator.ofFloat(seekbarWrapper.getAlpha(), 1);
                alphaIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (seekbarWrapper != null) {
                            float value = (Float) animation.getAnimatedValue();
                            seekbarWrapper.setAlpha(value);
                        }
                    }
                });
                ValueAnimator alphaOut = ValueAnimator.ofFloat(submenuLayout.getAlpha(), 0);
                alphaOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (submenuLayout != null) {
                            float value = (Float) animation.getAnimatedValue();
                            submenuLayout.setAlpha(value);
                        }
                    }
                });
                if (alphaIn != null && alphaOut != null) {
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(250);
                    // While the filter fragment is visible, only the seekbar wrapper's alpha is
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
                            if (seekbarWrapper != null)
                                seekbarWrapper.setEnabled(true);
                            animating = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (seekbarWrapper != null)
                                seekbarWrapper.setEnabled(true);

                            animating = false;
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            animating = true;
                            if (beautyButton != null)
                                beautyButton.setEnabled(false);
                            if (seriesButton != null)
                                seriesButton.setEnabled(false);
                        }
                    });
                    set.start();
                }
            } else {
                if (submenuLayout != null) {
                    submenuLayout.setAlpha(0f);
                }
                if (seekbarWrapper != null) {
                    seekbarWrapper.setAlpha(1f);
                }
                if (seekbarWrapper != null)
                    seekbarWrapper.setEnabled(true);
                if (beautyButton != null)
                    beautyButton.setEnabled(false);
                if (seriesButton != null)
                    seriesButton.setEnabled(false);
            }
        } else {
            if (animation) {
                ValueAnimator alphaOut = ValueAnimator.ofFloat(seekbarWrapper.getAlpha(), 0);
                alphaOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (seekbarWrapper != null) {
                            float value = (Float) animation.getAnimatedValue();
                            seekbarWrapper.setAlpha(value);
                        }
                    }
                });
                ValueAnimator alphaIn = ValueAnimator.ofFloat(submenuLayout.getAlpha(), 1);
                alphaIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (submenuLayout != null) {
                            float value = (Float) animation.getAnimatedValue();
                            submenuLayout.setAlpha(value);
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
                            // On hide, the beauty and series buttons are re-enabled only if the
                            // filter fragment is not visible at that moment.
                            if (!isFilterFragmentVisible()) {
                                if (beautyButton != null)
                                    beautyButton.setEnabled(true);
                                if (seriesButton != null)
                                    seriesButton.setEnabled(true);
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            if (!isFilterFragmentVisible()) {
                                if (beautyButton != null)
                                    beautyButton.setEnabled(true);
                                if (seriesButton != null)
                                    seriesButton.setEnabled(true);
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            animating = true;
                            if (seekbarWrapper != null)
                                seekbarWrapper.setEnabled(false);
                        }
                    });
                    set.start();
                }
            } else {
                if (seekbarWrapper != null)
                    seekbarWrapper.setEnabled(false);
                if (beautyButton != null)
                    beautyButton.setEnabled(true);
                if (seriesButton != null)
                    seriesButton.setEnabled(true);
                if (seekbarWrapper != null) {
                    seekbarWrapper.setAlpha(0f);
                }
                if (submenuLayout != null) {
                    submenuLayout.setAlpha(1f);
                }
            }
        }

        // With the filter panel open, its overlay is shown when the seekbar panel hides, unless
        // the last selected filter is highlighted.
        if (isFilterFragmentVisible() && filterManager != null) {
            FilterVo filterVo = filterManager.getLastSelected();
            if (filterVo != null && !filterVo.isHighlighted())
                filterFragment.setOverlayVisible(!focusLockedFlag, true);
        }

        // The recording label hides while the seekbar panel or the filter panel is open and shows
        // otherwise.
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

        // MESSAGE_HIDE_PANELS is sent only while focusLockedFlag is set, 400000 ms (400 s) after the
        // latest change. Any earlier pending copy is removed first, so each call restarts that
        // delay.
        if (handler != null && handler.hasMessages(MESSAGE_HIDE_PANELS)) {
            handler.removeMessages(MESSAGE_HIDE_PANELS);
        }
        if (focusLockedFlag && handler != null) {
            handler.sendEmptyMessageDelayed(MESSAGE_HIDE_PANELS, 400000);
        }
    }
	protected ScaleLinearLayout optionLayout;

	/**
	 * Inserts a MediaStore video row for a finished file and returns its URI, or null when the
	 * insert fails. Duration and resolution come from the file's metadata, width and height from
	 * recordingInfo.
	 */
	private Uri insertVideoRecord(ContentResolver resolver, String title, String displayName, long date, int orientation, String path, long size, Location location)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.TITLE, title);
		values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
		// DATE_TAKEN is in ms, and DATE_ADDED and DATE_MODIFIED in seconds, so 5000 ms becomes 5.
		values.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(date));
		values.put(MediaStore.Video.Media.DATE_ADDED, Long.valueOf(date / 1000));
		values.put(MediaStore.Video.Media.DATE_MODIFIED, Long.valueOf(date / 1000));
		values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
		// From Android 10 MediaStore names the file itself (the clip is copied into the row below)
		if (Build.VERSION.SDK_INT >= 29)
			values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + new File(path).getParentFile().getName() + "/");
		else
		values.put(MediaStore.Video.Media.DATA, path);
		values.put(MediaStore.Video.Media.SIZE, Long.valueOf(size));

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Any runtime failure here, such as a missing duration that Long.parseLong rejects,
			// leaves duration and resolution out.
			retriever.setDataSource(path);
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			long timeInMillis = Long.parseLong(time);
			if (timeInMillis > 0)
			{
				values.put(MediaStore.Video.Media.DURATION, Long.valueOf(timeInMillis));
				// The resolution string uses the metadata width and height, but it is only written
				// when recordingInfo has a size.
				if (recordingInfo != null && recordingInfo.recordSize != null)
					values.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
				Logger.e("query video : " + timeInMillis + " " + width + " " + height + " " + rotation);
			}
		}
		catch (RuntimeException ex)
		{

		}
		finally
		{
			try { retriever.release(); } catch (java.io.IOException ex) { }
		}

		if (recordingInfo != null && recordingInfo.recordSize != null)
		{
			values.put(MediaStore.Video.Media.WIDTH, recordingInfo.recordSize.getWidth());
			values.put(MediaStore.Video.Media.HEIGHT, recordingInfo.recordSize.getHeight());
		}

		if (location != null)
		{
			values.put(MediaStore.Video.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Video.Media.LONGITUDE, location.getLongitude());
		}

		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		// From API 29 the file is copied into the new entry and then deleted. A copy failure is
		// logged and the URI is still returned.
		if (uri != null && Build.VERSION.SDK_INT >= 29)
		{
			try (java.io.OutputStream out = resolver.openOutputStream(uri))
			{
				java.nio.file.Files.copy(new File(path).toPath(), out);
				new File(path).delete();
			}
			catch (java.io.IOException e)
			{
				Logger.e("video copy to MediaStore failed : " + e.getMessage());
			}
		}
		return uri;
	}

	/**
	 * Discards the current recording and restores the idle UI.
	 */
	private void cancelRecording()
	{
		resetRecordingUi(true);
	}

	/**
	 * Tears down the recording UI. The recordingUiReset check makes repeat calls no-ops, so the flags
	 * are flipped before any work is done. Passing true also stops the recorder with
	 * StopMode.CANCEL.
	 */
	private void resetRecordingUi(boolean cancelRecording)
	{
		if (recordingUiReset)
		{
			return;
		}

		// The flags change before the stop call, so a reset reached again during the stop returns
		// at once.
		finishingRecording = false;
		recordingUiReset = true;

		if (cancelRecording)
		{
			previewView.stopRecording(StopMode.CANCEL);
		}

		if (infiniteRecordText != null && infiniteRecordText.getVisibility() == View.VISIBLE)
		{
			infiniteRecordText.setVisibility(View.INVISIBLE);
			infiniteRecordText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		}

		// The progress bar slides down and is INVISIBLE at the end.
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

		if (recordProgressAnimator != null && recordProgressAnimator.isStarted())
		{
			recordProgressAnimator.cancel();
		}

		if (videoShutter != null)
		{
			videoShutter.setMode(VideoShutterView.ShutterMode.SHOW);
		}

		// The overlay hides and the capture controls return, with the ratio and menu buttons
		// fading in.
		animateOverlay(false);

		showControls(true);
	}

	/**
	 * With no delay, recording starts at once. Otherwise MESSAGE_COUNTDOWN carries the delay in arg1 to
	 * the handler, and the hasMessages check stops a second tap from queuing a second countdown.
	 */
	private void onShutterTouch()
	{
		if (captureDelayMode == 0)
		{
			if (focusCircleView != null)
			{
				focusCircleView.setFocusState(100 * 3);
			}

			startRecording();
		}
		else
		{
			// Delayed capture: the handler runs the countdown
			if (handler != null && !handler.hasMessages(MESSAGE_COUNTDOWN))
			{
				Message message = Message.obtain();
				message.what = MESSAGE_COUNTDOWN;
				message.arg1 = captureDelayMode;
				handler.sendMessage(message);

				// The shutter's touch animation stays off during the countdown; the final tick
				// turns it back on before recording.
				if (videoShutter != null)
				{
					videoShutter.setTouchAnimation(false);
				}
			}
		}
	}

	/**
	 * Maps the device rotation to a capture rotation and prepares the recording. On success it
	 * shows the label, the progress bar and the overlay, dims the controls and blocks touches for
	 * 200 ms.
	 */
	private void startRecording()
	{
		// Rotations other than 0, 90, 180 and 270 keep CW_0.
		CaptureRotation rotation = CaptureRotation.CW_0;
		switch (deviceRotation)
		{
			case 0:
				rotation = CaptureRotation.CW_0;
				break;

			case 90:
				rotation = CaptureRotation.CW_90;
				break;

			case 180:
				rotation = CaptureRotation.CW_180;
				break;

			case 270:
				rotation = CaptureRotation.CW_270;
				break;
		}

		boolean result = false;

		if (cameraView != null && cameraView.getCameraHelper() != null && cameraView.getCameraHelper().getCamera() != null)
		{
			if (cameraView.getCameraHelper().isFront())
			{
				result = prepareRecording(rotation, AppState.isFlipLeft);
			}
			else
			{
				result = prepareRecording(rotation, false);
			}
		}
		else
		{
			result = prepareRecording(rotation, AppState.isFlipLeft);
		}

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

			recordStartTime = System.currentTimeMillis();
			pausedDuration = 0;
		}

		// The bar runs from 0 to 1000 over VideoConfig.recordDuration ms. For example, with 15000 ms
		// each progress step is 15 ms. No bar is shown when isMaxDuration() is true.
		if (!VideoConfig.isMaxDuration() && progressBar != null)
		{
			progressBar.setVisibility(View.VISIBLE);
			progressBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_record));
			progressBar.setMax(1000);
			progressBar.setProgress(0);

			if (recordProgressAnimator == null)
			{
				recordProgressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 1000);
			}
			recordProgressAnimator.setDuration(VideoConfig.recordDuration);
			recordProgressAnimator.start();
		}

		animateOverlay(true);

		pauseControls();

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

	private void sendShotAnalytics(boolean video)
	{
		try
		{
			Analytics.getInstance(ActivityCameraInternal.this).sendEvent("Shot", "Filter", "shot", filterManager != null ? filterManager.getCurrentItem() != null ? "sub9".equalsIgnoreCase("sub6") ? filterManager.getCurrentItem().getName().startsWith("LimitedEdition") ||
					filterManager.getCurrentItem().getName().startsWith("Original") ? filterManager.getCurrentItem().getName() : filterManager.getCurrentItem().getName()
					+ "_LE" : filterManager.getCurrentItem().getName() : "Unknown" : "Unknown", "Value1", cameraView != null ? cameraView.getCameraHelper().isFront() ? "front" : "rear" : "Unknown", "Value2", beautySeekbar == null ? "Unknown" : beautySeekbar.getProgress() + "",
					"Value3", AppState.qualityLevel == AppState.Quality.HIGH ? "0" : AppState.qualityLevel == AppState.Quality.MEDIUM ? "1" : "2", "Value4", filterManager != null ? filterManager.getCurrentFilterValue
					() + "" : "Unknown", "Value5", picRatio == PicRatio.PIC_FULL ? "Full" : picRatio == PicRatio.PIC_1X1 ? "1:1" : "3:4",
					"Value6", video ? "Video" : "Camera");

		}
		catch (Exception e)
		{
			Logger.e("sendFirebaseAnalytics error");
		}


	}

	private void sendImpressionAnalytics(String location)
	{
		try
		{
			Analytics.getInstance(ActivityCameraInternal.this).sendEvent("Imp", "Filter", "shot", filterManager != null ? filterManager.getCurrentItem() != null ? "sub9".equalsIgnoreCase("sub6") ? filterManager.getCurrentItem().getName().startsWith("LimitedEdition") ||
					filterManager.getCurrentItem().getName().startsWith("Original") ? filterManager.getCurrentItem().getName() : filterManager.getCurrentItem().getName()
					+ "_LE" : filterManager.getCurrentItem().getName() : "Unknown" : "Unknown", "Value1", cameraView != null ? cameraView.getCameraHelper().isFront() ? "front" : "rear" : "Unknown", "Value2", beautySeekbar == null ? "Unknown" : beautySeekbar.getProgress() + "",
					"Value3", AppState.qualityLevel == AppState.Quality.HIGH ? "0" : AppState.qualityLevel == AppState.Quality.MEDIUM ? "1" : "2", "Value4", filterManager != null ? filterManager.getCurrentFilterValue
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
		// recordOverlayShown mirrors the overlay state, so it is true from the moment the overlay starts
		// showing.
		recordOverlayShown = flag;

		if (flag)
		{
			ValueAnimator overlayAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			overlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					float value = (Float) animation.getAnimatedValue();
					if (videoCancelButton != null)
					{
						if (videoCancelButton.getAlpha() < value)
						{
							videoCancelButton.setAlpha(value);
						}
					}

					if (videoSaveButton != null)
					{
						if (videoSaveButton.getAlpha() < value)
						{
							videoSaveButton.setAlpha(value);
						}
					}
				}
			});

			// The mode switcher fades from its current alpha, not from 1, so a half-faded switcher
			// does not jump.
			ValueAnimator switcherAnimator = ValueAnimator.ofFloat(modeSwitcher != null ? modeSwitcher.getAlpha() : 1.0f, 0.0f);
			switcherAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					float value = (Float) animation.getAnimatedValue();
					modeSwitcher.setAlpha(value);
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

					if (videoSaveButton != null)
					{
						videoSaveButton.setVisibility(View.VISIBLE);
						videoSaveButton.setEnabled(false);
					}

					// The mode switcher takes part only in the normal camera flow. In intent-pick
					// or camera mode it is neither shown nor played.
					if (!isVideoCapture && !isImageCapture && modeSwitcher != null)
					{
						modeSwitcher.setVisibility(View.VISIBLE);
						modeSwitcher.setEnabled(false);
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

					if (videoSaveButton != null)
					{
						videoSaveButton.setEnabled(true);
					}

					if (!isVideoCapture && !isImageCapture && modeSwitcher != null)
					{
						modeSwitcher.setVisibility(View.INVISIBLE);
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

					if (videoSaveButton != null)
					{
						videoSaveButton.setEnabled(true);
					}

					if (!isVideoCapture && !isImageCapture && modeSwitcher != null)
					{
						modeSwitcher.setVisibility(View.INVISIBLE);
					}
					animating = false;

				}
			});
			// In intent-pick or camera mode only the overlay fade runs. Otherwise the overlay and
			// the mode switcher fade together over the set's 250 ms.
			if (isVideoCapture || isImageCapture)
			{
				if (set != null && overlayAnimator != null)
				{
					set.play(overlayAnimator);
					set.start();
				}
			}
			else
			{
				if (set != null && overlayAnimator != null && switcherAnimator != null)
				{
					set.play(overlayAnimator).with(switcherAnimator);
					set.start();
				}
			}
		}
		else
		{
			ValueAnimator overlayAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
			overlayAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					float value = (Float) animation.getAnimatedValue();
					if (videoCancelButton != null)
					{
						if (videoCancelButton.getAlpha() > value)
						{
							videoCancelButton.setAlpha(value);
						}
					}

					if (videoSaveButton != null)
					{
						if (videoSaveButton.getAlpha() > value)
						{
							videoSaveButton.setAlpha(value);
						}
					}
				}
			});

			// Without a mode switcher, switcherAnimator stays null. In the normal flow the whole set then
			// does not start, and none of the end listeners run.
			ValueAnimator switcherAnimator = null;
			if (modeSwitcher != null)
			{
				switcherAnimator = ValueAnimator.ofFloat(modeSwitcher.getAlpha(), 1.0f);
				switcherAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						float value = (Float) animation.getAnimatedValue();
						modeSwitcher.setAlpha(value);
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
					if (videoSaveButton != null)
					{
						videoSaveButton.setVisibility(View.VISIBLE);
						videoSaveButton.setEnabled(false);
					}
					if (!isVideoCapture && !isImageCapture && modeSwitcher != null)
					{
						modeSwitcher.setVisibility(View.VISIBLE);
						modeSwitcher.setEnabled(false);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
					super.onAnimationCancel(animation);
					animating = false;
					// Cancel and end take the same path, so an interrupted hide still leaves the
					// overlay GONE and the mode switcher enabled.
					if (videoCancelButton != null) videoCancelButton.setVisibility(View.GONE);
					if (videoSaveButton != null) videoSaveButton.setVisibility(View.GONE);
					if (modeSwitcher != null) modeSwitcher.setEnabled(true);
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					animating = false;
					if (videoCancelButton != null) videoCancelButton.setVisibility(View.GONE);
					if (videoSaveButton != null) videoSaveButton.setVisibility(View.GONE);
					if (modeSwitcher != null) modeSwitcher.setEnabled(true);
				}
			});
			if (isVideoCapture || isImageCapture)
			{
				if (set != null && overlayAnimator != null)
				{
					set.play(overlayAnimator);
					set.start();
				}
			}
			else
			{
				if (set != null && overlayAnimator != null && switcherAnimator != null)
				{
					set.play(overlayAnimator).with(switcherAnimator);
					set.start();
				}
			}
		}
	}

	/**
	 * Ratio and menu buttons are fully hidden (alpha 0) when disabled and fully opaque when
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

		if (menuButton != null)
		{
			menuButton.setEnabled(enabled);
			if (animation)
			{
				menuButton.animate().alpha(enabled ? 1.0f : 0.0f).setDuration(200).start();
			}
			else
			{
				menuButton.setAlpha(enabled ? 1.0f : 0.0f);
			}
		}
	}

	/**
	 * Dims the capture controls while recording. The gallery button, camera switch and
	 * submenu go to 0, but the filter button stops at 0.4 and stays visible.
	 */
	private void fadeOutControls()
	{
		ValueAnimator controlsAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
		controlsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float value = (Float) animation.getAnimatedValue();
				if (galleryButton != null)
				{
					if (value < galleryButton.getAlpha())
					{
						galleryButton.setAlpha(value);
					}
				}
				if (switchCamButton != null)
				{
					if (value < switchCamButton.getAlpha())
					{
						switchCamButton.setAlpha(value);
					}
				}
				if (submenuLayout != null)
				{
					if (value < submenuLayout.getAlpha())
					{
						submenuLayout.setAlpha(value);
					}
				}
			}
		});

		ValueAnimator fxAnimator = ValueAnimator.ofFloat(1.0f, 0.4f);
		fxAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float value = (Float) animation.getAnimatedValue();
				if (fxButton != null)
				{
					if (value < fxButton.getAlpha())
					{
						fxButton.setAlpha(value);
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
				if (galleryButton != null)
				{
					galleryButton.setEnabled(false);
				}
				if (switchCamButton != null)
				{
					switchCamButton.setEnabled(false);
				}
				if (submenuLayout != null)
				{
					submenuLayout.setEnabled(false);
				}

				// The beauty and series buttons are only disabled here. Their alpha is never
				// touched.
				if (beautyButton != null)
				{
					beautyButton.setEnabled(false);
				}

				if (seriesButton != null)
				{
					seriesButton.setEnabled(false);
				}

				if (fxButton != null)
				{
					fxButton.setEnabled(false);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Only the gallery button becomes GONE at the end. The other faded views keep their
				// layout space at alpha 0.
				super.onAnimationEnd(animation);
				if (galleryButton != null)
				{
					galleryButton.setVisibility(View.GONE);
				}
			}
		});
		set.setDuration(250);
		if (controlsAnimator != null && fxAnimator != null)
		{
			set.playTogether(controlsAnimator, fxAnimator);
			set.start();
		}
		else
		{
			// Same end state as the animated path, applied at once, except that galleryButton keeps
			// its visibility here.
			if (galleryButton != null)
			{
				galleryButton.setEnabled(false);
				galleryButton.setAlpha(0);
			}
			if (switchCamButton != null)
			{
				switchCamButton.setEnabled(false);
				switchCamButton.setAlpha(0);
			}
			if (submenuLayout != null)
			{
				submenuLayout.setEnabled(false);
				submenuLayout.setAlpha(0);
			}

			if (beautyButton != null)
			{
				beautyButton.setEnabled(false);
			}

			if (seriesButton != null)
			{
				seriesButton.setEnabled(false);
			}

			if (fxButton != null)
			{
				fxButton.setEnabled(false);
				fxButton.setAlpha(0.4f);
			}
		}

		if (videoShutter != null)
		{
			videoShutter.changeMode(VideoShutterView.ShutterMode.PAUSE, true);
		}

		if (focusLockedFlag)
		{
			setPanelsVisible(false, true);
		}
	}

    private class BitmapGroup {
        public boolean active = true;
        public Bitmap first;
        public Bitmap second;
        public Bitmap third;

        public BitmapGroup(Bitmap first, Bitmap second, Bitmap third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /**
     * Fades the submenu in from 0 and the filter button in from 0.4 over 250 ms, then re-enables
     * the buttons, and sets the shutter to RESUME.
     */
    private void resumeControls() {
        ValueAnimator alphaAnimation = null;
        ValueAnimator bottomAnimation = null;

        alphaAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (submenuLayout != null) {
                    if (val > submenuLayout.getAlpha()) {
                        submenuLayout.setAlpha(val);
                    }
                }
            }
        });

        bottomAnimation = ValueAnimator.ofFloat(0.4f, 1.0f);
        bottomAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (fxButton != null) {
                    if (val > fxButton.getAlpha()) {
                        fxButton.setAlpha(val);
                    }
                }
            }
        });

        AnimatorSet visibleSet = new AnimatorSet();
        visibleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (findViewById(R.id.ly_series) != null)
                    findViewById(R.id.ly_series).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (submenuLayout != null) {
                    submenuLayout.setEnabled(true);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(true);
                }
                if (seriesButton != null) {
                    seriesButton.setEnabled(true);
                }
                if (fxButton != null) {
                    fxButton.setEnabled(true);
                }

            }
        });

        visibleSet.setDuration(250);

        if (alphaAnimation == null || bottomAnimation == null) {
            if (submenuLayout != null) {
                submenuLayout.setEnabled(true);
                submenuLayout.setAlpha(1.0f);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(true);
            }
            if (seriesButton != null) {
                seriesButton.setEnabled(true);
            }
            if (fxButton != null) {
                fxButton.setEnabled(true);
                fxButton.setAlpha(1.0f);
            }
        } else {
            visibleSet.playTogether(alphaAnimation, bottomAnimation);
            visibleSet.start();
        }

        if(videoShutter != null) {
            videoShutter.changeMode(VideoShutterView.ShutterMode.RESUME, true);
        }
    }

    /**
     * The inverse of resumeControls: dims the top controls to 0 and the filter button to 0.4,
     * disables input at the start, and hides the gallery button at the end.
     */
    private void pauseControls() {
        ValueAnimator invisibleAnimation = null;
        ValueAnimator bottomAnimation = null;

        invisibleAnimation = ValueAnimator.ofFloat(1.0f, 0.0f);
        invisibleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (galleryButton != null) {
                    if (val < galleryButton.getAlpha()) {
                        galleryButton.setAlpha(val);
                    }
                }
                if (switchCamButton != null) {
                    if (val < switchCamButton.getAlpha()) {
                        switchCamButton.setAlpha(val);
                    }
                }
                if (menuButton != null) {
                    if (val < menuButton.getAlpha()) {
                        menuButton.setAlpha(val);
                    }
                }
                if(ratioButton != null) {
                    if (val  < ratioButton.getAlpha()) {
                        ratioButton.setAlpha(val);
                    }
                }
                if(submenuLayout != null){
                    if (val  < submenuLayout.getAlpha()) {
                        submenuLayout.setAlpha(val);
                    }
                }
            }
        });
        bottomAnimation = ValueAnimator.ofFloat(1.0f, 0.4f);
        bottomAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (fxButton != null) {
                    if (val < fxButton.getAlpha()) {
                        fxButton.setAlpha(val);
                    }
                }
            }
        });
        AnimatorSet invisibleSet = new AnimatorSet();
        invisibleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (galleryButton != null) {
                    galleryButton.setEnabled(false);
                }
                if (switchCamButton != null) {
                    switchCamButton.setEnabled(false);
                }
                if (menuButton != null) {
                    menuButton.setEnabled(false);
                }
                if(ratioButton != null) {
                    ratioButton.setEnabled(false);
                }
                if(submenuLayout != null){
                    submenuLayout.setEnabled(false);
                }
                if(fxButton != null){
                    fxButton.setEnabled(false);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(false);
                }
                if (seriesButton != null) {
                    seriesButton.setEnabled(false);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (galleryButton != null) {
                    galleryButton.setVisibility(View.GONE);
                }
            }
        });

        invisibleSet.setDuration(250);
        if (invisibleAnimation == null || bottomAnimation == null) {
            if (galleryButton != null) {
                galleryButton.setEnabled(false);
                galleryButton.setAlpha(0f);
            }
            if (switchCamButton != null) {
                switchCamButton.setEnabled(false);
                switchCamButton.setAlpha(0.0f);
            }
            if (menuButton != null) {
                menuButton.setEnabled(false);
                menuButton.setAlpha(0.0f);
            }
            if(ratioButton != null) {
                ratioButton.setEnabled(false);
                ratioButton.setAlpha(0f);
            }
            if(submenuLayout != null){
                submenuLayout.setEnabled(false);
                submenuLayout.setAlpha(0.0f);
            }
            if (beautyButton != null) {
                beautyButton.setEnabled(false);
            }
            if (seriesButton != null) {
                seriesButton.setEnabled(false);
            }
            if(fxButton != null){
                fxButton.setEnabled(false);
                fxButton.setAlpha(0.4f);
            }
        } else {
            invisibleSet.playTogether(invisibleAnimation, bottomAnimation);
            invisibleSet.start();
        }

        if(videoShutter != null) {
            videoShutter.changeMode(VideoShutterView.ShutterMode.PAUSE, true);
        }
        if(focusLockedFlag){
            setPanelsVisible(false, true);
        }
    }

    /**
     * Fades the top controls in from 0 and the filter button from 0.4; the gallery button and series
     * layout are made visible at the start so the fade is seen, and buttons are enabled at the
     * end.
     */
    private void showControls(boolean fromTop) {

        ValueAnimator alphaAnimation = null;
        ValueAnimator bottomAnimation = null;

        alphaAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (galleryButton != null) {
                    if (val > galleryButton.getAlpha()) {
                        galleryButton.setAlpha(val);
                    }
                }
                if (switchCamButton != null) {
                    if (val > switchCamButton.getAlpha()) {
                        switchCamButton.setAlpha(val);
                    }
                }
                if(submenuLayout != null){
                    if (val  > submenuLayout.getAlpha()) {
                        submenuLayout.setAlpha(val);
                    }
                }
            }
        });
        bottomAnimation = ValueAnimator.ofFloat(0.4f, 1.0f);
        bottomAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                if (fxButton != null) {
                    if (val > fxButton.getAlpha()) {
                        fxButton.setAlpha(val);
                    }
                }
            }
        });

        AnimatorSet visibleSet = new AnimatorSet();
        visibleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (findViewById(R.id.ly_series) != null)
                    findViewById(R.id.ly_series).setVisibility(View.VISIBLE);
                if (galleryButton != null) {
                    galleryButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (galleryButton != null) {
                    galleryButton.setEnabled(true);
                }
                if (switchCamButton != null) {
                    switchCamButton.setEnabled(true);
                }
                if(submenuLayout != null){
                    submenuLayout.setEnabled(true);
                }
                if (beautyButton != null) {
                    beautyButton.setEnabled(true);
                }
                if (seriesButton != null) {
                    seriesButton.setEnabled(true);
                }
                if(fxButton != null){
                    fxButton.setEnabled(true);
                }
            }
        });

        visibleSet.setDuration(250);
        if (alphaAnimation == null || bottomAnimation == null) {
            if (submenuLayout != null) {
                submenuLayout.setEnabled(true);
                submenuLayout.setAlpha(1.0f);
            }

            if (beautyButton != null) {
                beautyButton.setEnabled(true);
            }
            if (seriesButton != null) {
                seriesButton.setEnabled(true);
            }
            if(fxButton != null){
                fxButton.setEnabled(true);
                fxButton.setAlpha(1.0f);
            }
        } else {

            visibleSet.playTogether(alphaAnimation, bottomAnimation);
            visibleSet.start();
        }

        setControlsEnabled(true, fromTop);
    }

    RecordingInfo buildRecordingInfo(CaptureRotation rot, int collageX, int collageY, boolean recordAudio, SizeFitMode sizeFitMode) {

        float screenRatio;
        boolean isMinDevice;
        boolean isInCollage;
        boolean isSideways;

        RecordingInfo recordingInfo = new RecordingInfo();
        recordingInfo.recordSize = CandyPreviewRecorder.calcPreviewSize(CaptureRotation.CW_0, (picRatio == PicRatio.PIC_FULL));
        screenRatio = picRatio == PicRatio.PIC_FULL ?  ((float) AppState.screenSize.x) / (AppState.screenSize.y + AppState.navBarHeight) : (picRatio == PicRatio.PIC_4X3 ? 0.75f : 1.0f);

        isMinDevice = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN);
        isInCollage = (collageX + collageY > 2);
        isSideways = (CaptureRotation.isSideways(rot));

        if (VideoConfig.collageForceMinSizeMode) {
            Logger.info("Coll:change collage mode to FIT_IN_OUTSIZE due to VideoGlobal.COLLAGE_FORCE_MIN_SIZE_MODE:true");
            sizeFitMode = SizeFitMode.FIT_IN_OUTSIZE;
        }

        // swap size if it is not sideways
        if (!isSideways) {
            int temp = recordingInfo.recordSize.width;
            recordingInfo.recordSize.width = recordingInfo.recordSize.height;
            recordingInfo.recordSize.height = temp;
        }

        final int defaultWidth = (picRatio == PicRatio.PIC_FULL ? 640 : 480);
        final int defaultHeight = 360;
        if (isMinDevice && isInCollage && !VideoConfig.collageForceMinSizeMode) {
            Logger.info("Coll:this is minDevice, change to small size");
            recordingInfo.recordSize = new MuxParams(defaultHeight, defaultWidth);
        } else if (sizeFitMode == SizeFitMode.MULTIPLE_OF_OUTSIZE) {
            if (VideoConfig.restrictTooLarge) {
                if (recordingInfo.recordSize.width > defaultWidth
                        && isInCollage == true) {
                    Logger.info("Coll:restrict too large size due to irregular media player error");

                    float recordScreenRatio = (float) recordingInfo.recordSize.height / recordingInfo.recordSize.width;

                    recordingInfo.recordSize.width = 480;
                    recordingInfo.recordSize.height = Math.round(recordScreenRatio * recordingInfo.recordSize.width);
                }
            }
            recordingInfo.recordSize.width *= collageX;
            recordingInfo.recordSize.height *= collageY;
        } else if (sizeFitMode == SizeFitMode.MIN_SIZE) {
            recordingInfo.recordSize.width = collageX * defaultHeight;
            recordingInfo.recordSize.height = defaultWidth * collageY;
        }

        Rect[] drawRect = CandyPreviewRecorder.createCollageRects(recordingInfo.recordSize, collageX, collageY, screenRatio, rot);
        boolean forceUseFFmpeg = (drawRect[0].width() <= 360);
        if(forceUseFFmpeg) {
            Logger.warn("forceUseFFmpeg = true");
            recordingInfo.useMediaCodec = false;
        } else {
            recordingInfo.useMediaCodec = VideoConfig.useMediaCodec;
        }
        Logger.info("Coll:outSize:" + recordingInfo.recordSize + " collX:" + collageX + " collY:" + collageY + " sizeMode:" + sizeFitMode
                + " mCollageSquare: USE_MEDIA_CODEC:" + VideoConfig.useMediaCodec);

        if(VideoConfig.isMaxDuration()) {
            long timestamp = System.currentTimeMillis();
            String STORE_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/Foodie";
            File mediaStorage = new File(STORE_DIRECTORY);
            if (mediaStorage != null && !mediaStorage.exists()) {
                mediaStorage.mkdirs();
            }
            String outputPath = VideoConfig.testOutputPath = STORE_DIRECTORY + "/" + ImageSaver.createImageName(timestamp) + ".mp4";
            recordingInfo.clips.add(new RecordOption(outputPath, null, drawRect[0], rot, recordAudio));
        } else {
            for (int i = 0; i < drawRect.length; i++) {
                recordingInfo.clips.add(new RecordOption(VideoConfig.MOVIES_DIR + "/" + "coll" + i + ".mp4", VideoConfig.MOVIES_DIR + "/" + "coll" + i + ".pcm", drawRect[i], rot, recordAudio));
            }
        }

        return recordingInfo;
    }

    private boolean prepareRecording(CaptureRotation sensorRot, boolean recordAudio) {
        boolean isNextRecordingLaunched = false;
        boolean isCoordinatesIntegrity;
        // For any count not listed, recordingInfo is not reassigned and the previous static value
        // (possibly null) is used below.
        if (collageCount == 1) {
            recordingInfo = buildRecordingInfo(sensorRot, 1, 1, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
        } else if (collageCount == 2) {
            // Two cells sit side by side upright (CW_0, CW_180) and stacked sideways (CW_90,
            // CW_270); count 3 uses the opposite arrangement.
            if (CaptureRotation.isPortrait(sensorRot)) {
                recordingInfo = buildRecordingInfo(sensorRot, 2, 1, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
            } else {
                recordingInfo = buildRecordingInfo(sensorRot, 1, 2, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
            }
        } else if (collageCount == 3) {
            if (CaptureRotation.isPortrait(sensorRot)) {
                recordingInfo = buildRecordingInfo(sensorRot, 1, 2, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
            } else {
                recordingInfo = buildRecordingInfo(sensorRot, 2, 1, recordAudio, SizeFitMode.MULTIPLE_OF_OUTSIZE);
            }
        } else if (collageCount == 4) {
            recordingInfo = buildRecordingInfo(sensorRot, 2, 2, recordAudio, SizeFitMode.MIN_SIZE);
        } else if (collageCount == 16) {
            recordingInfo = buildRecordingInfo(sensorRot, 4, 4, recordAudio, SizeFitMode.FIT_IN_OUTSIZE);
        }


        isCoordinatesIntegrity = recordingInfo.checkCoordinateIntegrity();

        if (isCoordinatesIntegrity == false) {
            Logger.e("mRecInfo.checkCoordinateIntegrity() failed");
            Toast.makeText(ActivityCameraInternal.this, "콜라주 좌표가 잘못 설정되었습니다. 녹화를 중지합니다", Toast.LENGTH_SHORT).show();
            isNextRecordingLaunched = false;
        } else {
            collageCommandQueue = new ArrayDeque<>();
            for (int i = 0; i < recordingInfo.clips.size(); i++) {
                Logger.debug("command:add:videoPath:" + recordingInfo.clips.get(i).path);
                collageCommandQueue.add(recordingInfo.clips.get(i));
            }
            buildStatsText();
            isNextRecordingLaunched = startNextCommand();
        }
        return isNextRecordingLaunched;
    }


    private boolean startNextCommand() {
        boolean isNextCommandLaunched = false;
        int freeSpaceMB = (int)DeviceCapabilities.getFreeSpaceMb(new File(VideoConfig.MOVIES_DIR));
        if (freeSpaceMB < VideoConfig.minFreeSpaceMb) {
            // Too little space sends MESSAGE_VIDEO_ERROR_STORAGE to the handler and leaves the queue untouched,
            // so the clip can be tried again later.
            handler.sendEmptyMessage(MESSAGE_VIDEO_ERROR_STORAGE);
        } else {
            maxStorageMb = Math.min(VideoConfig.maxTargetSizeMb, (int)(freeSpaceMB * 0.9));
            Logger.info("mTargetMaxSizeMB:" + maxStorageMb);
            CandyPreviewRecorder.setupFps();
            if (collageCommandQueue.peek() != null) {
                Logger.debug("command:consume:videoPath:" + collageCommandQueue.peek().path + " mUseMediaCodec:" + recordingInfo.useMediaCodec);
                isNextCommandLaunched = previewView.startRecording(collageCommandQueue.poll(), recordingInfo.useMediaCodec);
            } else {
                Logger.warn("mCollageCommandQueue is empty");
            }
        }

        return isNextCommandLaunched;
    }

    private String buildStatsText() {
        int width = 0, height = 0, numTex = 0, mem = 0;
        if (recordingInfo != null && recordingInfo.recordSize != null) {
            width = recordingInfo.recordSize.getWidth();
            height = recordingInfo.recordSize.getHeight();
        }

        numTex = PreviewFramePool.getInstance().getPreviewTextureId();
        mem = (width * height * 4 * numTex / 1024 / 1024);

        return "numTex:" + numTex + " Mem:" + mem
                        + "\nColNum:" + ((collageCount == 3) ? "2V" : "" + collageCount)
                        + " GL_THD:" + VideoConfig.glThreadCount + " FPS:" + VideoConfig.fps
                        + " MediaCodec:" + VideoConfig.useMediaCodec + "\n DLev:" + DeviceCapabilities.getDeviceLevel()
                        + "\nFLoss:In/Gap("
                        + (VideoConfig.frameLossStat % 1000) + '/'
                        + (VideoConfig.frameLossStat / 1000) + ") Enc TX" + VideoConfig.encTx + " TS" + VideoConfig.encTs;
    }

    private void setImageFadingOut(final int image, final ImageView imageView) {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(300);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //Empty intentionally
            }
        });

        if (imageView != null) {
            imageView.setImageDrawable(getResources().getDrawable(image));
            imageView.clearAnimation();
            imageView.startAnimation(fadeOut);
        }
    }

    //=============================================
    // UI helpers
    @Override
    public void onCameraFailed(final String logMessage) {
        if (hasPermissions(new String[]{ Manifest.permission.CAMERA })) {
            super.onCameraFailed(logMessage);

            if (isImageCapture || isVideoCapture) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(getString(R.string.error_camera), 2000, false);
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
                        showToast(getString(R.string.error_camera), -1, false);
                        setControlsEnabled(false);
                    }
                });
            }
        }
    }

    /**
     * Every view is null-checked, so this can run before the layout is inflated. Only
     * fxButton is also dimmed, to 30% alpha, to show the disabled state.
     */
    public void setControlsEnabled(boolean enabled) {
        if(switchCamButton != null) switchCamButton.setEnabled(enabled);
        if(beautySeekbar != null) beautySeekbar.setEnabled(enabled);
        if(timerButton != null) timerButton.setEnabled(enabled);
        if(gridButton != null) gridButton.setEnabled(enabled);
        if(flashButton != null) flashButton.setEnabled(enabled);
        if(shutterButton != null) shutterButton.setEnabled(enabled);
        if(videoShutter != null) videoShutter.setEnabled(enabled);
        if(fxButton != null) {
            fxButton.setEnabled(enabled);
            fxButton.setAlpha(enabled?1f:0.3f);
        }
        if(brightnessSeekBar != null) brightnessSeekBar.setEnabled(enabled);
    }

    @Override
    public void applyCameraParameters() {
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
            if (galleryIcon != null) galleryIcon.setImageResource(R.drawable.camera_btn_album_w);
            if (switchCamButton != null) switchCamButton.setImageResource(R.drawable.camera_btn_switch_w);
            if (beautyButton != null) beautyButton.setImageResource(R.drawable.camera_btn_beauty_w);
            if (seriesButton != null) seriesButton.setImageResource(R.drawable.camera_btn_pictail_w);
            if (fxIcon != null) fxIcon.setImageResource(R.drawable.camera_btn_filter_w);
            if (menuButton != null) menuButton.setImageResource(R.drawable.camera_btn_more_w);
            if (backgroundLayout != null) backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
            if (infiniteRecordText != null) infiniteRecordText.setTextColor(Color.WHITE);
            if (fxLabel != null) fxLabel.setTextColor(Color.WHITE);
            if (galleryLabel != null) galleryLabel.setTextColor(Color.WHITE);
            if (modeSwitcher != null)
                modeSwitcher.setImageResource(captureMode == CaptureMode.CAMERA ? R.drawable.camera_btn_video_w : R.drawable.camera_btn_camera_w);
            if (videoSaveIcon != null) videoSaveIcon.setImageResource(R.drawable.video_btn_save_w);
            if (videoCancelButton != null) videoCancelButton.setImageResource(R.drawable.video_btn_cancel_w);
            if (videoSaveLabel != null) videoSaveLabel.setTextColor(Color.WHITE);
            if (beautyLabel != null) beautyLabel.setTextColor(Color.WHITE);
            applyUiTheme(UiTheme.WHITE);
        } else if(ratio == PicRatio.PIC_4X3) {
            if (galleryIcon != null) galleryIcon.setImageResource(R.drawable.camera_btn_album_b);
            if (switchCamButton != null) switchCamButton.setImageResource(R.drawable.camera_btn_switch_w);
            if (beautyButton != null)
                if (AppState.needBottomResize)
                    beautyButton.setImageResource(R.drawable.camera_btn_beauty_b);
                else
                    beautyButton.setImageResource(R.drawable.camera_btn_beauty_w);
            if (seriesButton != null)
                if (AppState.needBottomResize)
                    seriesButton.setImageResource(R.drawable.camera_btn_pictail_b);
                else
                    seriesButton.setImageResource(R.drawable.camera_btn_pictail_w);
            if (fxIcon != null) fxIcon.setImageResource(R.drawable.camera_btn_filter_b);
            if (menuButton != null) menuButton.setImageResource(R.drawable.camera_btn_more_w);
            if (backgroundLayout != null) backgroundLayout.setBackgroundColor(Color.WHITE);
            if (infiniteRecordText != null) infiniteRecordText.setTextColor(Color.WHITE);
            if (fxLabel != null) fxLabel.setTextColor(AppState.defaultColor);
            if (galleryLabel != null) galleryLabel.setTextColor(Color.BLACK);
            if (modeSwitcher != null)
                modeSwitcher.setImageResource(captureMode == CaptureMode.CAMERA ? R.drawable.camera_btn_video_b : R.drawable.camera_btn_camera_b);
            if (videoSaveIcon != null) videoSaveIcon.setImageResource(R.drawable.video_btn_save_b);
            if (videoCancelButton != null) videoCancelButton.setImageResource(R.drawable.video_btn_cancel_w);
            if (videoSaveLabel != null) videoSaveLabel.setTextColor(AppState.defaultColor);
            if (beautyLabel != null) beautyLabel.setTextColor(AppState.needBottomResize?Color.BLACK:Color.WHITE);
            applyUiTheme(AppState.needBottomResize?UiTheme.GRAY:UiTheme.WHITE);
        } else if(ratio == PicRatio.PIC_1X1) {
            if (galleryIcon != null) galleryIcon.setImageResource(R.drawable.camera_btn_album_b);
            if (switchCamButton != null) switchCamButton.setImageResource(R.drawable.camera_btn_switch_b);
            if (beautyButton != null)
                if (AppState.isSmallScreen)
                    beautyButton.setImageResource(R.drawable.camera_btn_beauty_w);
                else
                    beautyButton.setImageResource(R.drawable.camera_btn_beauty_b);
            if (seriesButton != null)
                if (AppState.isSmallScreen)
                    seriesButton.setImageResource(R.drawable.camera_btn_pictail_w);
                else
                    seriesButton.setImageResource(R.drawable.camera_btn_pictail_b);
            if (fxIcon != null) fxIcon.setImageResource(R.drawable.camera_btn_filter_b);
            if (menuButton != null) menuButton.setImageResource(R.drawable.camera_btn_more_b);
            if (backgroundLayout != null) backgroundLayout.setBackgroundColor(Color.WHITE);
            if (infiniteRecordText != null) infiniteRecordText.setTextColor(AppState.defaultColor);
            if (fxLabel != null) fxLabel.setTextColor(AppState.defaultColor);
            if (galleryLabel != null) galleryLabel.setTextColor(AppState.defaultColor);
            if (modeSwitcher != null)
                modeSwitcher.setImageResource(captureMode == CaptureMode.CAMERA ? R.drawable.camera_btn_video_b : R.drawable.camera_btn_camera_b);
            if (videoSaveIcon != null) videoSaveIcon.setImageResource(R.drawable.video_btn_save_b);
            if (videoCancelButton != null) videoCancelButton.setImageResource(R.drawable.video_btn_cancel_b);
            if (videoSaveLabel != null) videoSaveLabel.setTextColor(AppState.defaultColor);
            if (beautyLabel != null) beautyLabel.setTextColor(AppState.isSmallScreen?Color.WHITE:AppState.defaultColor);
            applyUiTheme(AppState.isSmallScreen?UiTheme.WHITE:UiTheme.GRAY);
        }

        // fully transparent white for the full-screen ratio
        if (bottomLayout != null)
            bottomLayout.setBackgroundColor(picRatio == PicRatio.PIC_FULL ? 0x00ffffff : Color.WHITE);
        if (guideOverlay != null)
            guideOverlay.setIs16x9(ratio == PicRatio.PIC_FULL);
        if(filterManager != null)
            filterManager.setSquare(ratio == PicRatio.PIC_1X1);
    }

    //=============================================
    // Beautification
    private void initFilterCamera() {
        if (this.filterManager == null) {
            this.beautyFilter = new FilterEngines();

            this.filterManager = SharedFilterManager.getInstance(this);
            this.filterManager.setFilterEngines(this.beautyFilter);

            this.filterManager.setEnabled(true);
            this.filterManager.addChangeListener(this.filterListener);
            this.filterNameAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_label);
            this.filterNameAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isFilterAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (filterLabel != null && !isFilterAnimating) {
                        filterLabel.setVisibility(View.INVISIBLE);

                        updateLabelRotation();
                    }
                }
            });
        }
    }

    private void updateLabelRotation() {
        if(filterLabel != null && filterLabel.getRotation() != viewRotation) {
            filterLabel.setRotation(viewRotation);
            boolean sidewaysLabel = (Math.abs(viewRotation)%180) != 0;
            RelativeLayout.LayoutParams paramLabel = (RelativeLayout.LayoutParams) filterLabel.getLayoutParams();
            if(sidewaysLabel) {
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
            int margin = screenLayout.scale(30);
            if(rotate)
                paramLabel.bottomMargin = margin + (AppState.screenSize.y - AppState.screenSize.y/2 - paramLabel.height);
            else
                paramLabel.bottomMargin = (AppState.screenSize.y - AppState.previewHeight)/7 - paramLabel.height;
            filterLabel.setLayoutParams(paramLabel);
        }
    }

    private void applyUiTheme(UiTheme theme) {
        if(beautySeekbar != null) {
            Drawable thumb = beautySeekbar.getThumb();
            Drawable peek = beautySeekbar.getPeekDrawable();
            switch(theme) {
                case WHITE:
                    beautySeekbar.setBackgroundColor(0x77ffffff);
                    beautySeekbar.setRangeColor(Color.WHITE);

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
                float scale = (float) valueAnimator.getAnimatedValue();
                setLayerScales(scale, true);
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
            panelAnimator = ValueAnimator.ofFloat(0,galleryRowHeight);
            panelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float offset = (float) valueAnimator.getAnimatedValue();
                    setPanelTranslationY(offset, true);
                }
            });
        }

        if (bottomPanel != null && modeSwitcher != null) {
            // Vertical travel for the bottom panel: centre the mode switcher within the space left
            // over by the preview, less 2dp, plus half the nav bar when the bottom area is
            // resized. Example: previewHeight 1200, panel 300, button 100 gives adjust
            // (1200-300-100)/2 = 400 minus 2dp; the panel then moves by 600 - adjust.
            int adjust = AppState.needBottomResize?(AppState.previewHeight - bottomPanel.getHeight() - modeSwitcher.getHeight())/2 - screenLayout.scale(2) + AppState.navBarHeight/2:(AppState.previewHeight - bottomPanel.getHeight() - modeSwitcher.getHeight())/2 - screenLayout.scale(2);
            bottomAnimator = ValueAnimator.ofFloat(0,AppState.previewHeight/2 - adjust);
            bottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float offset = (float) valueAnimator.getAnimatedValue();
                    setBottomTranslationY(offset, true);
                }
            });
        }

        if(heightScaleAnimator != null && alphaAnimator != null && bottomAnimator != null) {
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    if(videoSaveButton!=null) videoSaveButton.setEnabled(true);
                    if(galleryButton!=null) galleryButton.setEnabled(true);
                    if(fxButton != null) fxButton.setEnabled(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if(videoSaveButton!=null) videoSaveButton.setEnabled(true);
                    if(galleryButton!=null) galleryButton.setEnabled(true);
                    if(fxButton != null) fxButton.setEnabled(true);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if(videoSaveButton!=null) videoSaveButton.setEnabled(false);
                    if(galleryButton!=null) galleryButton.setEnabled(false);
                    if(fxButton != null) fxButton.setEnabled(false);
                    if(bottomPanel != null) bottomPanel.setEnabled(false);
                    if(seriesButton != null) seriesButton.setEnabled(false);
                    if(beautyButton != null) beautyButton.setEnabled(false);
                    if(modeSwitcher != null) modeSwitcher.setEnabled(false);
                }
            });
            // All four animators share the set's 250ms duration. Controls disabled in
            // onAnimationStart are re-enabled only partly on end or cancel: bottomPanel,
            // seriesButton, beautyButton and modeSwitcher stay disabled.
            set.playTogether(bottomAnimator, heightScaleAnimator, alphaAnimator, panelAnimator);
            set.start();
        } else {
            if(seriesButton != null) seriesButton.setEnabled(false);
            if(beautyButton != null) beautyButton.setEnabled(false);
            if(modeSwitcher != null) modeSwitcher.setEnabled(false);
            setLayerScales(0.8f, true);
            setLayerAlphas(0.0f, true);

            if (galleryLabel != null) {
                setPanelTranslationY(galleryLabel.getHeight(), true);
            }

            int adjust = AppState.needBottomResize?(AppState.previewHeight - bottomPanel.getHeight() - modeSwitcher.getHeight())/2 - screenLayout.scale(2) + AppState.navBarHeight/2:(AppState.previewHeight - bottomPanel.getHeight() - modeSwitcher.getHeight())/2 - screenLayout.scale(2);
            setBottomTranslationY(AppState.previewHeight/2 - adjust, true);
        }
    }

    protected void hideLabel(){
        if(filterLabel != null)
            filterLabel.setVisibility(View.INVISIBLE);
    }

	protected RotateTextView mainTitle;
	private AnimatorSet showAnimSet = new AnimatorSet().setDuration(300L);
	private AnimatorSet hideAnimSet = new AnimatorSet().setDuration(300L);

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

		ValueAnimator filterTransition = ValueAnimator.ofFloat(galleryButton.getTranslationY(), 0);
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

		if(animator == null || alphaAnimator == null || bottomTransition == null || filterTransition == null) {
			setLayerScales(1f, false);
			setLayerAlphas(1f, false);
			setPanelTranslationY(0f, false);
			setBottomTranslationY(0f, false);

			if(videoSaveButton != null) videoSaveButton.setEnabled(true);
			if(galleryButton != null) galleryButton.setEnabled(true);
			if(fxButton != null) fxButton.setEnabled(true);
			if(bottomPanel != null) bottomPanel.setEnabled(true);
			if(seriesButton != null) seriesButton.setEnabled(true);
			if(beautyButton != null) beautyButton.setEnabled(true);
			if(modeSwitcher != null) modeSwitcher.setEnabled(true);
		} else {
			AnimatorSet as = new AnimatorSet();
			as.setDuration(250L);
			as.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);

					if(videoSaveButton != null) videoSaveButton.setEnabled(true);
					if(galleryButton != null) galleryButton.setEnabled(true);
					if(fxButton != null) fxButton.setEnabled(true);
					if(bottomPanel != null) bottomPanel.setEnabled(true);
					if(seriesButton != null) seriesButton.setEnabled(true);
					if(beautyButton != null) beautyButton.setEnabled(true);
					if(modeSwitcher != null) modeSwitcher.setEnabled(true);
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if(videoSaveButton != null) videoSaveButton.setEnabled(false);
					if(galleryButton != null) galleryButton.setEnabled(false);
					if(fxButton != null) fxButton.setEnabled(false);
					if(bottomPanel != null) bottomPanel.setEnabled(false);
					if(seriesButton != null) seriesButton.setEnabled(false);
					if(beautyButton != null) beautyButton.setEnabled(false);
					if(modeSwitcher != null) modeSwitcher.setEnabled(false);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);

					if(videoSaveButton != null) videoSaveButton.setEnabled(true);
					if(galleryButton != null) galleryButton.setEnabled(true);
					if(fxButton != null) fxButton.setEnabled(true);
					if(bottomPanel != null) bottomPanel.setEnabled(true);
					if(seriesButton != null) seriesButton.setEnabled(true);
					if(beautyButton != null) beautyButton.setEnabled(true);
					if(modeSwitcher != null) modeSwitcher.setEnabled(true);
				}
			});
			as.playTogether(bottomTransition, animator, alphaAnimator, filterTransition);
			as.start();
		}
	}

	private void setLayerScales(float val, boolean reverse) {
		if (videoSaveButton != null && (reverse ? videoSaveButton.getScaleX() > val : videoSaveButton.getScaleX() < val)) {
			videoSaveButton.setScaleX(val);
			videoSaveButton.setScaleY(val);
		}

		if (galleryButton != null && (reverse ? galleryButton.getScaleX() > val : galleryButton.getScaleX() < val)) {
			galleryButton.setScaleX(val);
			galleryButton.setScaleY(val);
		}

		if (fxButton != null && (reverse ? fxButton.getScaleX() > val : fxButton.getScaleX() < val)) {
			fxButton.setScaleX(val);
			fxButton.setScaleY(val);
		}

		if (bottomPanel != null && (reverse ? bottomPanel.getScaleX() > val : bottomPanel.getScaleX() < val)) {
			bottomPanel.setScaleX(val);
			bottomPanel.setScaleY(val);
		}
	}

	private void setLayerAlphas(float val, boolean reverse) {
		if (submenuLayout != null && (reverse ? submenuLayout.getAlpha() > val : submenuLayout.getAlpha() < val)) {
			submenuLayout.setAlpha(val);
		}

		if ((galleryLabel != null && galleryLabel.getTag() != null && (Boolean) galleryLabel.getTag())) {
			if (reverse ? galleryLabel.getAlpha() > val : galleryLabel.getAlpha() < val) {
				galleryLabel.setAlpha(val);
			}
		}
		if (videoSaveLabel != null) {
			if (reverse ? videoSaveLabel.getAlpha() > val : videoSaveLabel.getAlpha() < val) {
				videoSaveLabel.setAlpha(val);
			}
		}
		if ((fxLabel != null && fxLabel.getTag() != null && (Boolean) fxLabel.getTag())) {
			if (reverse ? fxLabel.getAlpha() > val : fxLabel.getAlpha() < val) {
				fxLabel.setAlpha(val);
			}
		}

		if (modeSwitcher != null && (reverse ? modeSwitcher.getAlpha() > val : modeSwitcher.getAlpha() < val)) {
			modeSwitcher.setAlpha(val);
		}
	}

	private void setPanelTranslationY(float val, boolean reverse) {
		if (videoSaveButton != null && (reverse ? videoSaveButton.getTranslationY() < val : videoSaveButton.getTranslationY() > val)) {
			videoSaveButton.setTranslationY(val);
		}

		if (galleryButton != null && (reverse ? galleryButton.getTranslationY() < val : galleryButton.getTranslationY() > val)) {
			galleryButton.setTranslationY(val);
		}

		if (fxButton != null && (reverse ? fxButton.getTranslationY() < val : fxButton.getTranslationY() > val)) {
			fxButton.setTranslationY(val);
		}
	}

	/**
	 * Uses the same one-direction rule as the panel translation, applied to the bottom panel and
	 * the mode switcher.
	 */
	private void setBottomTranslationY(float val, boolean reverse) {
		if (bottomPanel != null && (reverse ? bottomPanel.getTranslationY() < val : bottomPanel.getTranslationY() > val)) {
			bottomPanel.setTranslationY(val);
		}

		if (modeSwitcher != null && (reverse ? modeSwitcher.getTranslationY() < val : modeSwitcher.getTranslationY() > val)) {
			modeSwitcher.setTranslationY(val);
		}
	}

	@Override
	protected void applyPicRatio(PicRatio ratio) {
		super.applyPicRatio(ratio);
	}

	private void prepareControlFades() {
		ObjectAnimator fadeInAnim = new ObjectAnimator();
		ObjectAnimator fadeOutAnim = new ObjectAnimator();

		fadeInAnim.setInterpolator(decelerateInterpolator);
		fadeOutAnim.setInterpolator(strongDecelerateInterpolator);

		fadeOutAnim.setProperty(View.ALPHA);
		fadeOutAnim.setFloatValues(1f, 0f);
		fadeInAnim.setProperty(View.ALPHA);
		fadeInAnim.setFloatValues(0f, 1f);

		fadeOutAnim.setTarget(moreMenuLayout);
		fadeInAnim.setTarget(moreMenuLayout);

		fadeOutSet.play(fadeOutAnim);
		fadeInSet.play(fadeInAnim);
	}

	private void animateSlide(View view, float slideAmount) {

		ObjectAnimator show = new ObjectAnimator();
		ObjectAnimator hide = new ObjectAnimator();

		show.setInterpolator(overshootInterpolator);
		hide.setInterpolator(strongDecelerateInterpolator);

		hide.setProperty(View.TRANSLATION_Y);
		show.setProperty(View.TRANSLATION_Y);

		hide.setTarget(view);
		show.setTarget(view);

		hide.setFloatValues(0f, slideAmount);
		show.setFloatValues(slideAmount, 0f);

		setHardwareLayerListener(show, view);
		setHardwareLayerListener(hide, view);

		hideAnimSet.play(hide);
		showAnimSet.play(show);
	}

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

	private void hideControlsInternal(boolean immediately) {
		if (settingEnabled) {
			settingEnabled = false;
			hideAnimSet.setDuration(immediately ? 0L : 300L);
			hideAnimSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (moreMenuLayout != null) {
						for (int i = 0; i < moreMenuLayout.getChildCount(); i++) {
							View v = moreMenuLayout.getChildAt(i);
							if (v != null){
								v.setVisibility(View.GONE);
							}
						}
						moreMenuLayout.setVisibility(View.GONE);
					}

					animation.removeAllListeners();
				}
			});
			hideAnimSet.start();

			showAnimSet.cancel();
			fadeOutSet.setDuration(immediately ? 0L : 300L);
			fadeOutSet.start();
			fadeInSet.cancel();

			if(moreMenuLayout != null) moreMenuLayout.setEnabled(false);
		}
	}

	public void toggleControls() {
		if (settingEnabled) {
			hideControls();
		} else {
			showControls();
		}
	}

	public void showControls() {
		if (!settingEnabled) {
			settingEnabled = true;
			hideAnimSet.cancel();
			showAnimSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (moreMenuLayout != null) {

						moreMenuLayout.setVisibility(View.VISIBLE);
						for (int i = 0; i < moreMenuLayout.getChildCount(); i++) {
							View v = moreMenuLayout.getChildAt(i);
							if (v != null){
								v.setVisibility(View.VISIBLE);
							}
						}
					}

					animation.removeAllListeners();
				}
			});
			showAnimSet.start();
			fadeOutSet.cancel();
			fadeInSet.start();

			if(moreMenuLayout != null) moreMenuLayout.setEnabled(true);
		}
	}

	private void updateThumbnail(final Bitmap thumb) {
		if (thumbnailView == null || progressArc == null || !AppState.showSnapThumbnail) return;

		if (AppState.qualityLevel == AppState.Quality.NORMAL) {
			thumbnailView.setRotation(0f);
		} else {
			if(cameraView == null || cameraView.getCameraHelper() == null || cameraView.getCameraHelper().getCamera() == null) {
				thumbnailView.setRotation(0f);
			} else if(cameraView.getCameraHelper().isFront()) {
				if(AppState.isFlipLeft) {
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

		thumbnailView.post(new Runnable() {
			@Override
			public void run() {
				thumbnailView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150L).setInterpolator(new ScaleInterpolator()).start();
			}
		});
		progressArc.setProgress(0);
		progressArc.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150L).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				if (progressArc != null) progressArc.setVisibility(View.VISIBLE);
				// progressPopIn is true only while this pop-in animation runs.
				progressPopIn = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (cameraReady) {
					animateSaveProgress(60);
				} else {
					animateSaveProgress(20);
				}

				progressPopIn = false;
			}
		}).setInterpolator(new BounceInterpolator()).start();

		if(thumb != null && !thumb.isRecycled()) {
			Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, thumbnailView.getMeasuredWidth(), thumbnailView.getMeasuredHeight(), false);
			thumbnailView.setImageBitmap(scaledThumb);
		}
	}

	/**
	 * 100 is the value at which animateSaveProgress shrinks the thumbnail and the arc away.
	 */
	private void completeProgress() {
		if (AppState.showSnapThumbnail)
			animateSaveProgress(100);
	}

	/**
	 * Animates the progress arc to the given value (0 - 100); at 100 the thumbnail and the arc shrink away.
	 *
	 * @param target
	 */
	private void animateSaveProgress(final int target) {
		if (AppState.showSnapThumbnail)
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressArc != null) {
						ObjectAnimator progressAnimation = ObjectAnimator.ofInt(progressArc, "progress", progressArc.getProgress(), target);
						progressAnimation.setInterpolator(new DecelerateInterpolator());
						progressAnimation.setDuration(200).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								int progress = (int) animation.getAnimatedValue();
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

		int width = newWidth > sourceWidth ? sourceWidth : newWidth;
		int height = newHeight > sourceHeight ? sourceHeight : newHeight;

		return Bitmap.createBitmap(source, xStarting, yStarting, width, height);
	}
}
