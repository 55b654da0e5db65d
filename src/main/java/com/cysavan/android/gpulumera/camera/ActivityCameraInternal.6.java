package com.cysavan.android.gpulumera.camera;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.type.Rotation;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.animation.view.AnimationBuilder;
import com.elvaren.base.animation.view.AnimationType;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.log.Logger;
import com.cysavan.android.gpulumera.config.ImageSaver;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.teacorp.foodcam.R;

@TargetApi(17)
public class ActivityCameraInternal extends CameraBaseActivity implements ImageSaver.SaveCallback, SurfaceCameraView.BitmapPredicate {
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

    private int messageDuration = 2000;

    protected RotateImageView cameraTopIcon;
    protected RotateImageView cameraMidIcon;
    protected TextView cameraMidLabel;
    protected ScaleLinearLayout bottomBar;
    protected VideoShutterView videoShutter;
    protected RotateImageView brightIcon;

    protected FilterCameraFragment filterFragment = null;
    protected CaptureMode captureMode = CaptureMode.CAMERA;

    private ScaleRelativeLayout bottomOverlay;
    private boolean isIntentPick = false;
    private boolean cameraModeFlag;
    private boolean isRecordingFlag;
    private boolean isPausedFlag;
    private boolean initialized = false;
    private ImageView fadeImageView;
    private int filterIndex = 0;
    private SeriesFragment cameraCallback;
    protected ScaleRelativeLayout filterPanel;
    private RelativeLayout bottomBar2;
    private boolean isMenuOpen;

    private Bitmap filterBitmap;
    private Bitmap pendingBitmap, pendingSecondary;
    private int cameraIndex;

    private void fadeOutOverlay() {
        if (fadeImageView.getVisibility() == View.VISIBLE) {
            AnimationBuilder.with(AnimationType.FadeOut).duration(80)
                    .withListener(new Animator.AnimatorListener() {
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
                    .playOn(fadeImageView);
        }
    }

    @Override
    public boolean compare(final Bitmap secondImage, final Bitmap thirdImage) {
        Logger.e("roakk capture mute - get bitmap data ");
        Observable.create(new ObservableOnSubscribe<BitmapBundle>() {
            @Override
            public void subscribe(ObservableEmitter<BitmapBundle> emitter) throws Exception {
                Logger.e("roakk create "+(Looper.getMainLooper().getThread() == Thread.currentThread()));
                // A null thirdImage ends the capture here. checkSecondBitmap then recycles
                // secondImage so it does not leak.
                boolean next = checkSecondBitmap(secondImage, thirdImage);
                if(next) {
                    BitmapBundle bitmapBundle = new BitmapBundle(secondImage,thirdImage, null);
                    bitmapBundle.enabled = true ;
                    emitter.onNext(cropToSquare(bitmapBundle));
                } else {
                    emitter.a(null);
                }
            }
        }).subscribeOn(Schedulers.a())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createSaveObserver());

        return true;
    }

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

                // Every failure resets cameraReady and captureInProgress. Without this, the
                // shutter would stay blocked after an error.
                completeProgress();
                cameraReady = false;
                captureInProgress = false;
                AppCleaner.cleanMemory();
                showToast(getString(R.string.not_saved_error), messageDuration, false);
            }

            @Override
            public void onComplete() {
                Logger.e("roakk onComplete "+(Looper.getMainLooper().getThread() == Thread.currentThread()));

                if (AppState.silentMode && AppState.quickCapture) {
                    captureInProgress = false;
                }
            }

            public void onBundle(BitmapBundle bundle){
                Logger.e("roakk onNext : "+(bundle != null)+" "+(Looper.getMainLooper().getThread() == Thread.currentThread()));
                if (bundle == null) {
                    // A null bundle is routed into the same path as a failure, so the progress UI
                    // is closed and the capture flags are cleared.
                    onError(new Exception("No Data"));
                } else {
                    if(picRatio == PicRatio.PIC_FULL) {
                        // Ratio of the full screen height, including the navigation bar, to the
                        // picture height. Dividing the bitmap size by it maps the capture onto the
                        // visible screen area. For example, a 2340-high screen against a 3000-high
                        // picture gives y = 0.78.
                        float y = (AppState.screenSize.y + AppState.navigationBarHeight) / (float)pictureHeight;

                        if(bundle.secondary != null && !bundle.secondary.isRecycled()) {
                            int height = (int)(bundle.secondary.getHeight() / y);
                            int width = 0;
                            // At NORMAL quality both dimensions are divided by y. At other levels
                            // the width is multiplied by y, so the aspect ratio of the crop
                            // depends on the quality level.
                            if(AppState.qualityLevel == AppState.Quality.NORMAL) {
                                width = (int)(bundle.secondary.getWidth() / y);
                            } else {
                                width = (int)(bundle.secondary.getWidth() * y);
                            }

                            // cropCenter returns a new bitmap, so the source is recycled right
                            // after to release its pixels. The bundle field is then replaced so
                            // later steps never touch the recycled bitmap.
                            Bitmap crop = cropCenter(bundle.secondary, width, height);
                            bundle.secondary.recycle();
                            bundle.secondary = crop;
                        }

                        if(bundle.original != null && !bundle.original.isRecycled()) {
                            int height = (int) (bundle.original.getHeight() / y);
                            int width = 0;
                            if(AppState.qualityLevel == AppState.Quality.NORMAL) {
                                width = (int)(bundle.original.getWidth() / y);
                            } else {
                                width = (int)(bundle.original.getWidth() * y);
                            }

                            Bitmap crop = cropCenter(bundle.original, width, height);
                            bundle.original.recycle();
                            bundle.original = crop;
                        }
                    }

                    // The bundle is saved first and then used for the thumbnail. Both use the
                    // cropped bitmaps that replaced the recycled ones above.
                    saveCapturedBitmaps(bundle.original, bundle.secondary, bundle.preview, bundle.enabled);
                    updateThumbnail(bundle.secondary);

                    // Called directly rather than through the emitter, so the captureInProgress
                    // reset for silent quick capture happens once the bundle has been handled.
                    onComplete();
                }
            }
        };
    }

    private BitmapBundle cropToSquare(BitmapBundle bundle) {
        // resizeToMaxSize may recycle its argument and return a new bitmap. From here on, use only
        // the returned references, never bundle.original or bundle.secondary.
        Bitmap original = resizeToMaxSize(bundle.original);
        Bitmap secondary = resizeToMaxSize(bundle.secondary);
        Bitmap showSecondary = secondary;

        if(picRatio == PicRatio.PIC_1X1) {
            // Only the 1:1 ratio is cropped here. This reads showSecondary's size, so a null
            // secondary throws at this point.
            if(showSecondary.getWidth() > showSecondary.getHeight()) {
                int gap = (int)((secondary.getWidth() - secondary.getHeight()) / 2.0f);
                if(original != null && !original.isRecycled()) {
                    // Center crop for a landscape frame: keep the middle height x height block of
                    // the original. Gap comes from the secondary's size, so this only centers
                    // correctly when both images share dimensions after resizing; with 4000x3000
                    // the gap is 500 and the source rect runs from x=500 to x=3500.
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
                // Portrait or square frame: trim the top and bottom by gap. A square input gives a
                // gap of 0, so the copy is a full-frame redraw.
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
     * Returns true only when thirdImage is present. When it is absent, secondImage is recycled and
     * must not be used again by the caller.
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
     * Without storage permission, the bitmaps are parked in the pending fields so they can be
     * saved once a grant arrives. Request code 11 ties this request to its permission result.
     */
    public void saveCapturedBitmaps(final Bitmap original, final Bitmap final2, final Bitmap filter, final boolean rawEnabledVideo) {
        Logger.e("roakK onBitmapThread "+(final2 != null));
        if(checkPermissions(new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 11) != BaseActivity.PermissionState.ALL_GRANTED) {
            isMenuOpen = true;
            Logger.e("kang permission file all not granted");
            pendingBitmap = original;
            pendingSecondary = final2;
            filterBitmap = filter;
            cameraReady = true;

            return;
        }
        Observable.create(new ObservableOnSubscribe<BitmapBundle>() {
            @Override
            public void subscribe(ObservableEmitter<BitmapBundle> emitter) throws Exception {
                Logger.e("roakk onBitmapThread create "+(Looper.getMainLooper().getThread() == Thread.currentThread()));

                // The captured frame is shown in the preview only for a normal (non-silent)
                // capture that is not video-raw.
                if (!AppState.silentMode && previewView != null && !rawEnabledVideo) {
                    boolean mirror = false;
                    boolean flip = false;
                    // A front camera that is not mirrored, at 90 or 270 degrees, needs both
                    // flipping and mirroring to display upright.
                    if(cameraView.getCameraInfo().isFront() && !AppState.mirrorFrontCamera && (cameraIndex == 90 || cameraIndex == 270)) {
                        flip = true;
                    }

                    if(cameraView.getCameraInfo().isFront()) {
                        mirror = AppState.mirrorFrontCamera;
                        if((!AppState.mirrorFrontCamera && (cameraIndex == 90 || cameraIndex == 270))) mirror = true;
                    } else {
                        mirror = false;
                    }

                    // Rotation of the captured frame, corrected for devices with flipped camera sensors
                    int rotationResult = cameraIndex;
                    // Converts the device orientation into the frame rotation. The front camera
                    // adds 90 when mirrored and 270 otherwise; the back camera adds 90. Models
                    // with flipped sensors add a further 180. For example, a front camera at 270
                    // that is mirrored on a flip model gives 270+90+180 = 540, and 540 % 360 =
                    // 180.
                    if(cameraView.getCameraInfo().isFront()) {
                        if(AppState.mirrorFrontCamera) {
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

                    Logger.e("유음 로테이션 " + mirror + " " + flip + " " + AppState.mirrorFrontCamera + " " + lastCameraId + " " + cameraIndex);
                    previewView.showCapturedFrame(final2, handler, Rotation.fromInt(rotationResult), mirror, flip);
                }

                // A completion with no items, or an error, is handed to jpegCallback. A failed
                // save signals an error.
                if (saveToGallery(original, final2, filter, ActivityCameraInternal.this)) {
                    emitter.onComplete();
                } else {
                    emitter.a(null);
                }
            }
        }).subscribeOn(Schedulers.b())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jpegCallback);
    }

    private boolean saveToGallery(Bitmap source, Bitmap image, final Bitmap filter, ImageSaver.SaveCallback callback) {

        if (!this.initialized) {
            snapOrientation(60);
        }

        long dateTaken = System.currentTimeMillis();
        String title = ImageSaver.createImageName(dateTaken);

        // cameraReady is set before saving and is cleared again only on failure or in
        // onUriAndBitmapReady.
        cameraReady = true;

        CameraEngineView cameraEngineView = previewView.getShader().getEngineView();
        boolean ret = false;
        try {
            // Normal capture saves to the gallery with a .jpg name and advances filterIndex. When
            // cameraModeFlag is set, the capture is written to the last video URI with an empty
            // file name.
            if (!cameraModeFlag) {
                filterIndex++;
                onFileNameReady(title);
                ImageSaver.getOrCreate(this, handler)
                        .saveCaptured(image, getContentResolver(), title, dateTaken, AppState.locationEnabled ? AppState.lastLocation : null, AppState.galleryPath, title + ".jpg", callback, AppState.soundEnabled, cameraView.getCameraInfo().isFront(), false, AppState.mirrorFrontCamera, cameraEngineView, cameraView.getCameraInfo().getOrientation(), AppState.saveOriginalEnabled, filter, source, cameraModeFlag);
            } else {
                ImageSaver.getOrCreate(this, handler)
                        .saveCaptured(image, getContentResolver(), title, dateTaken, AppState.locationEnabled ? AppState.lastLocation : null, AppState.lastVideoUri.toString(), "", callback, AppState.soundEnabled, cameraView.getCameraInfo().isFront(), false, AppState.mirrorFrontCamera, cameraEngineView, cameraView.getCameraInfo().getOrientation(), AppState.saveOriginalEnabled, filter, source, cameraModeFlag);
            }

            return true;
        } catch (NullPointerException e) {

            showToast(getString(R.string.not_saved_filter_error), messageDuration, false);
            cameraReady = false;
            captureInProgress = false;
        }

        return ret;
    }

    /**
     * Hook called with the image title before saving. It does nothing here.
     */
    public void onFileNameReady(String title) {

    }

    private boolean isSavingFlag = false;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (isSavingFlag) {
            isSavingFlag = false;
        }
    }

    /**
     * Carries one capture through cropping and saving. The fields are replaced whenever a bitmap
     * is recycled and re-created.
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

    enum SizeFitMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }

    private Bitmap resizeToMaxSize(Bitmap sourceBitmap){
        Bitmap resultBitmap = sourceBitmap;

        if (resultBitmap != null) {
            Logger.e("GGGG checkNResizeBitmap resized bitmap before " + sourceBitmap.getWidth() + " " + sourceBitmap.getHeight() + " MAX PIC SIZE " + EngineConfig.maxPictureSize + " MAX_RESIZE_SIZE " + EngineConfig.maxResizeSize);
            int maxSize = EngineConfig.maxResizeSize;
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();

            if (width > maxSize || height > maxSize) {
                // The longer side is shrunk to a fixed fraction of maxSize, not to maxSize itself.
                // With maxSize 4096 the target is (int)(4096*0.703125) = 2880, so a 5000x3750
                // image becomes 2880x2160.
                float scale = 0.703125f;
                scale = (int) (maxSize * scale);
                float targetScale = 1;
                // The width is checked first. When only the height is over the limit, the scale is
                // based on the height instead.
                if (width > maxSize) {
                    targetScale = scale / (float) width;
                } else {
                    targetScale = scale / (float) height;
                }

                Logger.e("GGGG checkNResizeBitmap resized bitmap before " + width + " " + height + " after : " + (width * targetScale) + " " + (targetScale * height));

                // The native copy is made before the Java bitmap is recycled, so the pixels
                // survive the recycle. cleanMemory then runs while only the native buffer is held,
                // which lowers peak memory during scaling.
                ImageNativeLibrary imageNativeLibrary = new ImageNativeLibrary(sourceBitmap);
                sourceBitmap.recycle();
                sourceBitmap = null;

                AppCleaner.cleanMemory();

                imageNativeLibrary.scaleBitmap((int) (width * targetScale), (int) (height * targetScale), ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
                resultBitmap = imageNativeLibrary.getBitmapAndFree();
                Logger.e("GGGG checkNResizeBitmap resized bitmap result " + (resultBitmap != null));
            }
        }

        return resultBitmap;
    }

    @Override
    public boolean isBackLocked() {
        // Back presses are handled in order: guide, update fragment, focus lock, settings, filter
        // panel, then recording and timer. Only the last case finishes the activity. The method
        // always returns true, so the event never reaches the default handling.
        if (previewView != null && !super.isBackLocked()) {
            if (isGuideShowing()) {
                if (guideFragment.dismiss()) {
                    guideShown = false;
                }
            } else if(isUpdateFragmentVisible()) {
                cameraCallback.fadeOut();
                cameraCallback = null;
            } else if (focusLockedFlag) {
                setPanelsVisible(false, true);
            } else if (settingEnabled) {
                closeSettingPanel();
            } else if (isFilterFragmentVisible()) {
                if (!filterFragment.isAnimating() && !filterFragment.isLocked()) {
                    filterFragment.close();
                }
            } else {
                if (captureMode.isVideo() && previewView != null && previewView.isRecording()) {
                    if (bottomBar2 != null && bottomBar2.getVisibility() == View.VISIBLE) {
                        animateBottomBar(false);
                    } else {
                        animateBottomBar(true);
                    }
                } else if (handler.hasMessages(112)) {
                    handler.removeMessages(112);
                    resetTimerUi();
                    captureInProgress = false;
                    if (captureMode.isVideo() && videoShutter != null) {
                        videoShutter.setMode(VideoShutterView.ShutterMode.SHOW);
                        videoShutter.setTouchAnimation(true);

                        this.isRecordingFlag = false;
                        this.isPausedFlag = false;
                    }
                } else {
                    // finish() may be called more than once in this branch. The calls before it
                    // only set the canceled result for callers that started the activity for a
                    // result.
                    if(cameraModeFlag) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    if(isIntentPick) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    finish();
                }
            }
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        disableLockedLayout();
    }

    private void disableLockedLayout() {
        // In pick mode or camera mode, the filter panel is dimmed and stops taking touches.
        if (cameraModeFlag || isIntentPick) {
            if(filterPanel != null) {
                filterPanel.setEnabled(false);
                filterPanel.setClickable(false);
                filterPanel.setAlpha(0.2f);
                filterPanel.setBlockInterceptEvent(true);
            }
        }
    }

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

                // Volume keys are swallowed while a capture is running, so a second shot cannot
                // start.
                if (captureInProgress) {
                    return true;
                }

                if (captureMode.isVideo() && previewView != null && previewView.isRecording()) {
                    if (bottomOverlay != null) {
                        bottomOverlay.callOnClick();
                    }
                } else {
                    Logger.e("action down : " + captureInProgress);

                    if (captureMode.isVideo()) {
                        // Request code 4 covers video permissions. While permission is missing,
                        // recording does not start.
                        if(checkPermissions(new String[] {
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO
                        }, 4) != BaseActivity.PermissionState.ALL_GRANTED) {
                            Logger.e("viddddk 2");
                            isMenuOpen = true;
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
                        if (!previewView.isTakingPicture()) {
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
                    handler.removeCallbacks(keyFocusRunnable);
                    if (captureMode.isVideo()) {
                        if (videoShutter != null && !previewView.isRecording()) {
                            // The camera key presses the video shutter. The pause look is shown
                            // only when the permissions it needs are already granted.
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
                        if (!previewView.isTakingPicture()) {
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

    @Override
    protected void onAutoFocusDone() {
        super.onAutoFocusDone();

        // The capture was waiting for tap-to-focus. The pending flag is cleared first so the
        // capture fires only once.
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

    @Override
    @TargetApi(23)
    public void onUriAndBitmapReady(Uri uri, Bitmap bitmap) {
        cameraReady = false;
        focusing = false;
        captureInProgress = false;
        // Recycling touches views, so it is moved to the UI thread when called from a saver
        // thread. The capture flags are reset right away on any thread.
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
}
