/*
 * Runs a portrait camera screen that subclasses build on: it lays out a preview view for a 4:3,
 * 1:1 or full-screen ratio, sets up the opened camera's sizes, focus, flash, zoom and orientation,
 * and turns taps, pinches and hardware keys into focus and zoom changes. picRatio, pictureHeight
 * and screenWidth are shared state that layout, tap-point correction and picture-size choice all
 * read, so every ratio change recomputes them together. A message handler carries surface state,
 * delayed focus restarts and focus timeouts, and passes every message on to onHandlerMessage.
 * Touches are ignored until applyCameraParameters marks the camera opened.
 */
package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.base.StorageRemoteConfigActivity;
import com.cysavan.android.gpulumera.camera.settings.SettingFragment;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.cysavan.android.gpulumera.ui.CustomDialog;
import com.cysavan.android.gpulumera.ui.FocusCirclularView;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.device.DeviceCapabilities;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.BaseApplication;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.base.ui.ScaleLinearLayout;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ViewUnbinder;
import com.elvaren.base.util.log.Logger;
import com.teacorp.foodcam.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the touch listener for the layout_touch view bound in setContentView, and through
 * onClickView as the click handler for the setting, ratio and camera-switch buttons.
 * enableShutterSound, called in applyCameraParameters, needs API 17, which the version check there
 * also tests.
 */
@TargetApi(17)
public class CameraBaseActivity extends StorageRemoteConfigActivity implements View.OnTouchListener {
    /**
     * Read once in onCreate from Camera.getNumberOfCameras. A value of 1 disables the switch
     * button in setContentView and pins the stored cameraId to 0, so it must be set before
     * setContentView runs.
     */
    protected int cameraCount;
    protected boolean guideShown;
    protected GuideFragment guideFragment;
    protected FragmentManager fragmentManager;
    protected FragmentTransaction fragmentTransaction;
    protected int previewHeight;
    protected int previewWidth;
    /**
     * When non-null, showFragment uses this as the guide step instead of choosing one by
     * guideSwitchFilter.
     */
    protected GuideFragment.CameraEvent savedGuideMode;
    /**
     * Set by switchCamera and cleared by a fixed 2.5 s timer, not by the end of the switch; while
     * true the switch button does nothing.
     */
    protected boolean switchingCamera = false;
    protected boolean settingShown = false;
    protected CustomDialog customDialog;
    /**
     * Turns true on handler message 5859 and false on 5858 and 5860.
     */
    protected boolean surfaceAvailable;
    /**
     * Turns true only on the frame message 807 and false on 5860.
     */
    protected boolean surfaceReady;
    protected View touchLayout;
    protected boolean flashLocked;
    /**
     * Opaque cover shown during camera switches and ratio changes; while it is visible the ratio
     * button is ignored.
     */
    protected View blackView;
    protected boolean cameraReady = false;
    protected boolean windowFocused = false;
    protected boolean focusing;
    protected boolean focusAtPointPending = true;
    /**
     * Set true as the last step of applyCameraParameters and false in onCameraFailed; onTouch
     * drops every touch while it is false.
     */
    private boolean cameraOpened;
    protected LocationService locationService;
    protected int screenWidth;
    protected int pictureHeight;
    /**
     * When the sensor reports a move, the sensor is reset and continuous focus is scheduled to
     * return after 100 ms; requestRestartAutoFocus drops any restart already queued, so repeated
     * moves keep pushing it back.
     */
    private OrientationSensor.OrientationListener moveListener = new OrientationSensor.OrientationListener() {
        @Override
        public void onOrientationChanged() {
            if (orientationSensor != null) {
                orientationSensor.reset();
            }
            requestRestartAutoFocus(100);
        }
    };
    protected OrientationSensor orientationSensor;
    protected int pictureWidth = 0;
    protected boolean focusPointPending;
    protected boolean focusLockedFlag = false;
    protected Camera.Size pictureSize;
    protected SurfaceCameraView cameraView;
    protected SettingFragment settingFragment = null;
    protected GLTextureAll previewView;
    protected PermissionDialog overlayPermissionDialog;
    protected ScaleRotateImageView shotButton;
    protected ScaleLinearLayout settingButton;
    protected RotateImageView settingIcon;
    protected TextView settingLabel;
    protected ScaleRotateImageView ratioButton;
    protected ScaleRotateImageView switchCamButton;
    protected String flashMode;
    protected FocusCirclularView focusCircleView;
    protected GestureDetector gestureDetector;
    protected ScaleGestureDetector scaleDetector;
    protected int maxZoom;
    /**
     * Turns true only when a rear camera reports a nonzero max zoom; pinch and zoom keys do
     * nothing while it is false.
     */
    protected boolean zoomSupported;
    protected int targetWidth;
    protected boolean settingEnabled = true;
    /**
     * While true, onClickView ignores every button and back is consumed; resetFocusState clears it
     * on each resume.
     */
    protected boolean captureInProgress = false;
    /**
     * zoomLevel is the integer index sent to the camera; zoomRatio holds the clamped target
     * computed before it is compared and copied. Each pinch event or zoom key moves zoomLevel by
     * at most 2.
     */
    protected float zoomRatio = 1.0f;
    protected int zoomLevel = 0;
    /**
     * True only for a zoom-capable rear camera; it makes applyCameraParameters write zoom 0 so a
     * reconfigured camera starts unzoomed.
     */
    protected boolean useZoomReset = false;
    /**
     * While true, onTouch feeds events only to the scale detector, so a pinch cannot also produce
     * a tap focus.
     */
    protected boolean zoomInProgress = false;
    /**
     * Starts true so the first guide shows the switch-filter step; dismissing that step sets it
     * false, and later guides without savedGuideMode show the show-filter step.
     */
    private boolean guideSwitchFilter = true;
    protected int swipeDistance = 120;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A 32-bit RGBA window with dithering, and the screen locked to portrait.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The sensor runs from here, is stopped in onPause and restarted in onResume; moveListener
        // receives its changes.
        orientationSensor = new OrientationSensor((SensorManager) this.getSystemService(SENSOR_SERVICE));
        orientationSensor.start();
        orientationSensor.setListener(moveListener);
        // Both branches read rearPicMode as a PicRatio ordinal and differ only in the default, 1:1
        // or full screen; a stored value outside the enum range would throw here.
        if ("sub9".equalsIgnoreCase("sub8")) {
            picRatio = PicRatio.values()[prefs.getInt("rearPicMode", PicRatio.PIC_1X1.ordinal())];
        } else {
            picRatio = PicRatio.values()[prefs.getInt("rearPicMode", PicRatio.PIC_FULL.ordinal())];
        }
        // On a screen shorter than 16:9 the full-screen ratio is not offered: ratioSupported goes
        // false and 1:1 is forced before any layout. A 1080 wide screen with 1800 px full height
        // gives 1.67, below 1.78, so it is not wide.
        if (!isWideScreen()) {
            ratioSupported = false;
            picRatio = PicRatio.PIC_1X1;
        }
        // Replaces the default 120 with the dp_swipe_distance dimension converted to pixels.
        swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);
        Logger.log("e1e1 : " + System.getProperty("os.arch"));
        // Both detectors are fed only from onTouch: the scale detector gets every event, the tap
        // detector only single-finger events outside a zoom.
        gestureDetector = new GestureDetector(this, new TapGestureListener());
        scaleDetector = new ScaleGestureDetector(this, new ZoomGestureListener());
        Logger.log("e1e1 : convertJPPXtoPX : " + ScreenLayout.getInstance(this).scale((float) swipeDistance) + "convertJPPXtoPX : " + ScreenLayout.getInstance(this).scale(50) + " orig : " + swipeDistance);

        cameraCount = Camera.getNumberOfCameras();

        // With a single camera the stored cameraId is overwritten with 0 here.
        if (cameraCount == 1 && prefsEditor != null) {
            prefsEditor.putInt("cameraId", 0);
            prefsEditor.apply();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Views are looked up after the layout is set, so subclasses must pass a layout holding
        // these ids; layout_touch, tv_setting, btn_switch_ratio and btn_switch_cam are used
        // without null checks, while btn_setting may be absent.
        super.setContentView(layoutResID);

        this.blackView = findViewById(R.id.iv_black);
        touchLayout = findViewById(R.id.layout_touch);
        touchLayout.setOnTouchListener(this);
        focusCircleView = (FocusCirclularView) findViewById(R.id.focus_view);


        settingButton = (ScaleLinearLayout) findViewById(R.id.btn_setting);
        settingIcon = (RotateImageView) findViewById(R.id.iv_setting);
        settingLabel = (TextView) findViewById(R.id.tv_setting);
        settingLabel.setTypeface(FontHolder.typeface);

        if (settingButton != null) {
            settingButton.setOnClickListener(this);
        }
        ratioButton = (ScaleRotateImageView) findViewById(R.id.btn_switch_ratio);
        ratioButton.setOnClickListener(this);
        switchCamButton = (ScaleRotateImageView) findViewById(R.id.btn_switch_cam);
        switchCamButton.setOnClickListener(this);

        // cameraCount comes from onCreate, which has to run before this.
        if (cameraCount == 1) {
            switchCamButton.setEnabled(false);
        }
    }

    /**
     * Computes pictureHeight from the screen width and ratio, lays out the preview, then checks
     * the camera permission with request code 3. Only when it is already granted does it set up
     * location and call onCameraGranted here; otherwise onPermissionsGranted does that for request
     * 3.
     */
    @Override
    protected void onFirstDraw() {
        Logger.clear();
        screenWidth = AppState.screenSize.x;
        // Height is width times 16/9, 4/3 or 1, then raised to even. Width 1080: full gives 1920;
        // 4:3 gives 1439.99… truncated to 1439 and bumped to 1440; 1:1 gives 1080.
        pictureHeight = (int) (AppState.screenSize.x * (picRatio == PicRatio.PIC_FULL ? 1.77777777777778 : picRatio == PicRatio.PIC_4X3 ? 1.33333333333333 : 1.0));
        if (pictureHeight % 2 == 1) {
            pictureHeight = pictureHeight + 1;
        }
        layoutPreview(pictureHeight, screenWidth, true, AppState.screenSize.x, getFullHeight());
        if (checkPermissions(new String[]{Manifest.permission.CAMERA}, 3) == BaseActivity.PermissionState.ALL_GRANTED) {
            // Geotagging stays on only when coarse location is already granted and the network
            // provider is enabled; in either other case it is switched off in AppState and in the
            // stored isGeoTag preference.
            if(AppState.locationEnabled) {
                if(hasPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})){
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationService = new LocationService(this);
                        locationService.init();
                        locationService.requestLocation();
                    } else {
                        prefsEditor.putBoolean("isGeoTag", false).apply();
                        AppState.locationEnabled = false;
                    }
                } else {
                    prefsEditor.putBoolean("isGeoTag", false).apply();
                    AppState.locationEnabled = false;
                }
            }
            onCameraGranted();
        }
    }

    /**
     * Sets the preview's size limit for the current ratio: full screen passes getPreviewRatio, 1:1
     * passes 0 and 4:3 passes 1. With full screen chosen but unsupported nothing is set now; the
     * check that then switches to 1:1 and saves it runs 200 ms later, so it sees ratioSupported as
     * applyCameraParameters leaves it if that ran in between.
     */
    protected void onCameraGranted() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ratioSupported && picRatio == PicRatio.PIC_FULL) {
                    applyPicRatio(PicRatio.PIC_1X1);
                }
            }
        }, 200L);
        if (ratioSupported || picRatio != PicRatio.PIC_FULL) {
            if (picRatio == PicRatio.PIC_FULL) {
                previewView.setMaxScreenSizeRatio(getPreviewRatio());
            } else if (picRatio == PicRatio.PIC_1X1) {
                previewView.setMaxScreenSizeRatio(0.0f);
            } else {
                previewView.setMaxScreenSizeRatio(1.0f);
            }
        }
    }

    /**
     * Consumes touches only when both detectors exist and the camera is opened; otherwise the
     * event is left unhandled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (scaleDetector == null) {
            return false;
        } else if (gestureDetector == null) {
            return false;
        } else if (!cameraOpened) {
            return false;
        } else {
            try {
                // The scale detector must see every event, including the first down and the last
                // up, to track a pinch; the tap detector is skipped while two or more fingers are
                // down or a zoom is active.
                scaleDetector.onTouchEvent(event);
                if (event.getPointerCount() > 1 || zoomInProgress) {
                    return true;
                }
                gestureDetector.onTouchEvent(event);
                return true;
            } catch (Exception e1) {
                return false;
            }
        }
    }

    /**
     * Focuses on a view point for touch-shot taps: cancels any running focus, falls back to the
     * preview centre when a coordinate is negative (the !(x >= 0) form also catches NaN), draws
     * the focus circle, sets a focus area, starts auto focus and queues a cancel after 2 s. An
     * early return skips onFocusRequested; otherwise it is called even when starting the focus
     * failed.
     */
    private void focusAt(float x, float y) {
        if (cameraView == null) {
            return;
        }
        if (focusCircleView == null) {
            return;
        }
        if (previewView == null) {
            return;
        }
        if (cameraView.getCameraHelper() == null) {
            return;
        }
        Camera camera = cameraView.getCameraHelper().getCamera();
        if (camera == null) {
            return;
        }
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e1) {
        }

        float focusAreaX;
        float focusAreaY;
        float touchX;
        float touchY;

        touchX = x;
        touchY = y;
        focusAreaX = previewView.getWidth() / 2;
        focusAreaY = previewView.getHeight() / 2;

        if (!(touchX >= 0) || !(touchY >= 0)) {
            touchX = focusAreaX;
            touchY = focusAreaY;
        }
        focusCircleView.showFocusAt(301, (int) touchX, (int) touchY);
        try {
            // With onScreenTouch false the point is already in preview coordinates, so the
            // preview's own size is the reference.
            setFocusArea(camera, (int) touchX, (int) touchY, 100, false, new Point(previewView.getWidth(), previewView.getHeight()));
            camera.autoFocus(autoFocusCallback);
            scheduleFocusReset((int) touchX, (int) touchY, 2000);
        } catch (Exception e) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException ignored) {
            }
        }
        onFocusRequested();
    }

    /**
     * Applies the mode through the camera helper only when it is in the helper's reported list; an
     * unsupported mode is skipped and helper errors are logged. The result is false on every path.
     */
    protected boolean setFocusModeIfSupported(final String focusMode) {
        Logger.logTagged("Quill","SET FOCUS MODE : " + focusMode);
        if(cameraView != null && cameraView.getCameraHelper() != null){
            try{
                List<String> modes = cameraView.getCameraHelper().getFocusModes();

                if(modes != null && modes.contains(focusMode)){
                    cameraView.getCameraHelper().setFocusMode(focusMode);
                }
            }catch (Exception e){
                Logger.logTagged("Quill","Can't set focus mode : " + focusMode + " cause by " + e.toString());
                e.printStackTrace();
            }
        }

        return false;

    }

    /**
     * Hook called by focusAt after it tried to start a focus; empty here.
     */
    protected void onFocusRequested() {
    }

    /**
     * Handles a confirmed single tap after asking for auto focus mode. Touch-shot mode always
     * focuses through focusAt and consumes the tap. Otherwise a tap during a running focus returns
     * false and a tap with no camera is consumed without focusing. focusing is set before the
     * focus starts and cleared by autoFocusCallback or the 2.5 s reset. TapGestureListener checks
     * the camera helper before calling.
     */
    protected boolean handleTapFocus(MotionEvent event) {
        setFocusModeIfSupported(Camera.Parameters.FOCUS_MODE_AUTO);

        if (AppState.isTouchShot) {
            focusPointPending = true;
            focusAt(event.getX(), event.getY());
            return true;
        }

        if (focusing) {
            return false;
        }
        Camera camera = cameraView.getCameraHelper().getCamera();
        if (camera == null) {
            return true;
        }
        focusing = true;
        float touchX;
        float touchY;

        // In 1:1 the preview is moved down by centerSquare (see layoutPreview), so the tap is
        // moved up by the same amount; x needs no change. Width 1080: (int)(1080 × 4/3) = 1439,
        // minus pictureHeight 1080 gives 359, halved to 179.
        if (picRatio == PicRatio.PIC_1X1) {
            int diffH4 = (int) (AppState.screenSize.x * 1.33333333333333) - pictureHeight;
            int centerSquare = diffH4 / 2;
            touchX = event.getX();
            touchY = event.getY() - centerSquare;
        } else {
            touchX = event.getX();
            touchY = event.getY();
        }
        focusCircleView.showFocusAt(301, (int) touchX, (int) touchY);
        try {
            // Stops any focus still in progress before the new area is set.
            camera.cancelAutoFocus();
            setFocusArea(camera, (int) touchX, (int) touchY, 100, false, new Point(previewView.getWidth(), previewView.getHeight()));
            camera.autoFocus(autoFocusCallback);
            scheduleFocusReset((int) touchX, (int) touchY, 2500);
        } catch (Exception e) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException ignored) {
            }
        }

        return true;
    }

    /**
     * Fling hook from TapGestureListener; false here leaves the fling unconsumed.
     */
    protected boolean onFlingGesture(MotionEvent e1, MotionEvent e2) {
        return false;
    }

    /**
     * Receives every handler message after the built-in cases, including codes the handler itself
     * does not act on.
     */
    protected void onHandlerMessage(Message msg) {
    }

    /**
     * Called on handler message 807, after surfaceReady is set and the black cover starts fading.
     */
    protected void onFirstFrameAvailable() {
    }

    /**
     * Decides whether a surface change needs no further setup. It returns true after reapplying
     * the image when the application is back in the foreground with a running preview, and true
     * when cameraView has its preview disabled. Otherwise, including a non-BaseApplication
     * application or a null cameraView, it returns false and message 5859 goes on to
     * setupOnSurfaceChanged.
     */
    protected boolean isSurfaceChangeHandled() {
        boolean retryOnly = false;
        if (getApplication() != null && getApplication() instanceof BaseApplication) {
            if (((BaseApplication) getApplication()).getStatus() == BaseApplication.AppStatus.RETURNED_TO_FOREGROUND && previewView != null && previewView.isRunning()) {
                previewView.reapplyImage();
                return true;
            }

            Logger.log("showblack onsurfacechanged " + ((BaseApplication) getApplication()).getStatus() + " " + getLocalClassName() + " " + (!(cameraView == null || !cameraView.isPreviewDisabled())));

            if (cameraView == null || !cameraView.isPreviewDisabled()) {
                return retryOnly;
            }

            return true;
        }

        return retryOnly;
    }

    /**
     * Calls startPreviewSetup if a picture was taken, or else only once the camera is ready.
     * Exceptions are logged.
     */
    protected void setupOnSurfaceChanged() {
        Logger.log("comm setup SURFACE_CHANGED " + (cameraView != null) + ((BaseApplication) getApplication()).getStatus());

        if (this.cameraView != null) {
            Logger.log("comm setup SURFACE_CHANGED3333 " + cameraView.isPictureTaken());
            if (cameraView.isPictureTaken()) {
                try {
                    Logger.log("comm setup ONSURFACECHANGED444");
                    startPreviewSetup();
                } catch (Exception e) {
                    Logger.log(e.getLocalizedMessage());
                }
            } else {
                try {
                    Logger.log("comm setup ONSURFACECHANGED2");
                    if (cameraView.checkCameraOpened()) {
                        Logger.log("comm start preview setup SURFACE_CHANGED");
                        startPreviewSetup();
                    }
                } catch (Exception e) {
                    Logger.log(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Empty here; setupOnSurfaceChanged is its only caller in this class.
     */
    protected void startPreviewSetup() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.log("activity cycle : onStart ");
    }

    @Override
    protected void keepScreenOn() {
        applyKeepScreenOn();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // orientationDelayMs is inherited and set to 400 ms on every resume. resetFocusState
        // clears focusing and captureInProgress, so a focus or capture still marked running when
        // the activity paused cannot block taps, buttons or back after return.
        orientationDelayMs = 400L;
        Logger.log("activity cycle : onResume");
        resetFocusState();
        startOrientationSensor();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With the sensor stopped, moveListener cannot queue focus restarts while the activity is
        // paused.
        stopOrientationSensor();
    }

    protected void startOrientationSensor() {
        if (orientationSensor != null) orientationSensor.start();
    }

    protected void stopOrientationSensor() {
        if (orientationSensor != null) orientationSensor.stop();
    }

    protected void resetFocusState() {
        focusing = false;
        captureInProgress = false;
    }

    @Override
    protected void onSavePathChanged() {
        super.onSavePathChanged();

        if (settingFragment != null) {
            settingFragment.resetImageSavePath();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger.log("activity cycle : onStop ");
    }

    /**
     * Request 9102 with a settings fragment present is the overlay screen: its result code is
     * ignored and only Settings.canDrawOverlays counts, which below Android M is always a denial.
     * Otherwise request 9 turns geotagging on with RESULT_OK (and asks for a location) and off
     * with RESULT_CANCELED; other result codes change nothing. Every result outside the 9102
     * branch is also handed to the settings fragment when it exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (settingFragment != null && requestCode == 9102) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this.getApplicationContext())){
                forwardSettingResult(requestCode, true);
            } else {
                forwardSettingResult(requestCode, false);
            }
        } else {
            if (requestCode == 9) {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (locationService != null) locationService.requestLocation();
                        prefsEditor.putBoolean("isGeoTag", true).apply();
                        AppState.locationEnabled = true;
                        break;
                    case Activity.RESULT_CANCELED:
                        prefsEditor.putBoolean("isGeoTag", false).apply();
                        AppState.locationEnabled = false;
                        break;
                    default:
                        break;
                }
            }
            if (settingFragment != null) {
                settingFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * switchingCamera blocks the switch button for a fixed 2.5 s, independent of how long the
     * switch itself runs.
     */
    protected void switchCamera() {
        if (handler == null) return;
        switchingCamera = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchingCamera = false;
            }
        }, 2500L);
        // The switch runs later on the handler. The next id wraps around: with 2 cameras, id 0
        // goes to 1 and id 1 back to 0.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraView != null && cameraView.getCameraHelper().getCameraCount() > 1) {
                    int nCamera = cameraView.getCameraHelper().getCameraCount();
                    if (nCamera > 0) {
                        int id = (cameraView.getCameraHelper().getCameraId() + 1) % nCamera;
                        Logger.log("vantor switchcamera start ");
                        try {
                            // The ratio is read for the camera being switched to: leaving a front
                            // camera loads rearPicMode (default full screen or 1:1 by branch),
                            // leaving a rear camera loads frontPicMode (default 4:3).
                            if (cameraView.getCameraHelper().isFront()) {
                                if ("sub9".equalsIgnoreCase("sub8")) {
                                    changePicRatioForCamera(PicRatio.values()[prefs.getInt("rearPicMode", PicRatio.PIC_1X1.ordinal())], id, true);
                                } else {
                                    changePicRatioForCamera(PicRatio.values()[prefs.getInt("rearPicMode", PicRatio.PIC_FULL.ordinal())], id, true);
                                }
                            } else {
                                changePicRatioForCamera(PicRatio.values()[prefs.getInt("frontPicMode", PicRatio.PIC_4X3.ordinal())], id, true);
                            }
                        } catch (Exception e) {
                            Logger.log(e.getLocalizedMessage());
                            onCameraFailed(e.getLocalizedMessage());
                            return;
                        }
                        Logger.log("vantor switchcamera end " + id);
                        // The new id is saved as soon as the reopen has been posted, before that
                        // reopen runs.
                        if (prefsEditor != null) {
                            prefsEditor.putInt("cameraId", id);
                            prefsEditor.apply();
                        }
                        onCameraSwitched();
                        Logger.log("vantor switchcamera child end ");
                    }
                }
            }
        });
    }

    protected void onCameraSwitched() {
    }

    /**
     * Shows the guide or the settings panel by tag; any other tag only begins a transaction. Both
     * paths commit with commitNowAllowingStateLoss, which runs at once and does not throw after
     * the state was saved, at the cost of the change not being in that saved state.
     */
    protected void showFragment(String tag, boolean fadeInAnimation) {
        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();

        fragmentTransaction = fragmentManager.beginTransaction();

        switch (tag) {
            case "frag_guide":
                if (guideFragment != null)
                    guideFragment = null;
                // A new guide fragment replaces any earlier one each time; the dismiss listener
                // below decides the next step.
                guideFragment = new GuideFragment();
                final RelativeLayout guideLayout = (RelativeLayout) findViewById(R.id.ly_fragment_guide_camera);

                guideFragment.setDismissListener(new GuideFragment.GuideDismissListener() {
                    @Override
                    public void onDismiss(boolean showButtonEffect) {
                        if (guideFragment != null) {
                            // A switch-filter guide is dismissed but stays referenced, and
                            // guideSwitchFilter turns off, so the next guide, shown once the
                            // step is done, is the show-filter step.
                            if (guideFragment.getEvent() == GuideFragment.CameraEvent.CAMERA_SWITCH_FILTER) {
                                guideSwitchFilter = false;
                                guideFragment.dismiss(false);
                                if (showButtonEffect) {
                                    onGuideModeChanged(GuideFragment.CameraEvent.CAMERA_SWITCH_FILTER);
                                    showFragment("frag_guide", false);
                                }
                            } else if (guideFragment.getEvent() == GuideFragment.CameraEvent.CAMERA_SHOW_FILTER) {
                                guideFragment.dismiss(false);
                                guideFragment = null;
                                guideLayout.setVisibility(View.GONE);

                                if (showButtonEffect) {
                                    onGuideModeChanged(GuideFragment.CameraEvent.CAMERA_SHOW_FILTER);
                                }else{
                                    onGuideModeChanged(GuideFragment.CameraEvent.NONE);
                                }

                            } else if (guideFragment.getEvent() == GuideFragment.CameraEvent.CAMERA_CHANGE_CAMERA) {
                                guideFragment.dismiss(false);
                                guideFragment = null;
                                guideLayout.setVisibility(View.GONE);
                                if (showButtonEffect) {
                                    onGuideModeChanged(GuideFragment.CameraEvent.CAMERA_CHANGE_CAMERA);
                                }
                            }
                        } else {
                            guideLayout.setVisibility(View.GONE);
                        }
                    }
                });

                // A saved mode wins; otherwise guideSwitchFilter picks the switch-filter step
                // first and the show-filter step once that was dismissed.
                if (savedGuideMode == null) {
                    guideFragment.setEvent(guideSwitchFilter ? GuideFragment.CameraEvent.CAMERA_SWITCH_FILTER : GuideFragment.CameraEvent.CAMERA_SHOW_FILTER);
                } else {
                    guideFragment.setEvent(savedGuideMode);
                }

                // guideShown is set only when the container exists and the fragment was committed
                // into it.
                if (guideLayout != null) {
                    guideLayout.setVisibility(View.VISIBLE);
                    fragmentManager.beginTransaction().replace(R.id.ly_fragment_guide_camera, guideFragment, tag).commitNowAllowingStateLoss();
                    guideShown = true;
                }
                break;
             case "frag_setting_new":
                 // The settings fragment is created once and reused; its mode, callbacks and
                 // listener are set again on every show.
                 if(settingFragment == null){
                     settingFragment = new SettingFragment();
                 }

                 // Camera or video mode is read only when this activity's class name contains
                 // ActivityCameraInternal's simple name, after which it is cast; any other
                 // activity opens settings in camera mode.
                 if(this.getLocalClassName().contains(ActivityCameraInternal.class.getSimpleName())){
                     if(((ActivityCameraInternal)this).getCaptureMode() == ActivityCameraInternal.CaptureMode.CAMERA){
                         settingFragment.setMode(SettingFragment.CaptureMode.CAMERA);
                     } else {
                         settingFragment.setMode(SettingFragment.CaptureMode.VIDEO);
                     }
                 } else {
                     settingFragment.setMode(SettingFragment.CaptureMode.CAMERA);
                 }

                 settingFragment.setPermissionCallback(new SettingFragment.PermissionCallback() {

                     @Override
                     public void onRequestPermissions(String[] permissions, int requestCode) {
                         // The overlay permission is not granted through a runtime request, so its
                         // dialog opens the system overlay settings for this package with request
                         // 9102, which onActivityResult reads back through
                         // Settings.canDrawOverlays. Any other permission list goes through
                         // checkPermissions with the fragment's request code.
                         if(permissions != null && permissions.length > 0 && permissions[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)){
                             String[] permission = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};

                             overlayPermissionDialog = new PermissionDialog(CameraBaseActivity.this, permission, new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 9102);
                                     if (overlayPermissionDialog != null) overlayPermissionDialog.dismiss();
                                 }
                             }, new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     if (overlayPermissionDialog != null) overlayPermissionDialog.dismiss();
                                 }
                             });
                             overlayPermissionDialog.setTypeface(getDialogTypeface());
                             overlayPermissionDialog.show();

                         } else {

                             checkPermissions(permissions, requestCode);
                         }
                     }
                 });
                 // While the background update runs, updatingPicSize makes onClickView ignore the
                 // shot button.
                 settingFragment.setChangeListener(new SettingFragment.ChangeListener() {
                     @Override
                     public void onChanged() {
                         // Recompute the picture size off the UI thread.
                         Observable.create(new ObservableOnSubscribe<Object>() {
                             @Override
                             public void subscribe(ObservableEmitter<Object> emitter) {
                                 updatePictureSize();
                             }
                         }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe();
                     }
                 });
                 // Uses the transaction begun at the top of this method.
                 fragmentTransaction.replace(R.id.ly_fragment_setting, settingFragment, tag);
                 fragmentTransaction.commitNowAllowingStateLoss();
                 settingShown = true;
                 break;
            default:
                break;
        }

    }

    protected void onGuideModeChanged(GuideFragment.CameraEvent event) {
    }

    /**
     * Passes a grant result to the settings fragment only for request codes 9, 13 and 9102;
     * others, such as the camera's 3, are dropped here.
     */
    private void forwardSettingResult(int requestCode, boolean granted) {
        if (settingFragment != null && (requestCode == 9
                || requestCode == 13 || requestCode == 9102)) {
            settingFragment.onPermissionResult(requestCode, granted);
        }
    }

    /**
     * Checks run in order: a running capture blocks every button, a picture-size update blocks
     * only the btn_shot id, then isInputLocked can block all. The shot button itself is not
     * handled in this switch.
     */
    @Override
    @TargetApi(23)
    public void onClickView(View v) {
        if (captureInProgress || (updatingPicSize && v.getId() == R.id.btn_shot)) {
            return;
        } else {
            if (isInputLocked()) {
                return;
            }
            switch (v.getId()) {
                case R.id.btn_switch_cam:
                    if (cameraView == null || switchingCamera) {
                        return;
                    }
                    // The cover hides the old preview during the switch; handler message 807 fades
                    // it out again.
                    setBlackViewVisible(true);
                    switchCamera();
                    break;
                case R.id.btn_setting:
                    if (settingEnabled) {
                        showFragment("frag_setting_new", false);
                    }
                    break;
                case R.id.btn_switch_ratio:
                    if (cameraView == null) return;
                    // A visible black cover means a switch or ratio change is still running, so
                    // the ratio click is dropped.
                    if(blackView != null && blackView.getVisibility() == View.VISIBLE) return;
                    onRatioClicked();
                    break;
            }
        }
    }

    protected void onRatioClicked() {
        if(ratioButton == null) return;

    }

    /**
     * Checked by onClickView after the capture and picture-size checks; false here.
     */
    protected boolean isInputLocked() {
        return false;
    }


    /**
     * Configures the opened camera in order: zoom state, rear focus mode, stored flash, shutter
     * sound, preview and picture sizes, zoom reset, one setParameters call for these, camera info
     * into AppState, display orientation, and finally cameraOpened, which onTouch needs. It may
     * run off the main thread (it logs which), so the flash UI update is posted with
     * runOnUiThread. Without a camera view and helper nothing happens.
     */
    @SuppressLint("NewApi")
    public void applyCameraParameters() {

        if (cameraView == null) {
            return;
        }
        if (cameraView.getCameraHelper() == null) {
            return;
        }
        Logger.log("vantor ready camera start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
        List<Camera.Size> previewSizes = cameraView.getCameraHelper().getPreviewSizes();
        List<Camera.Size> pictureSizes = cameraView.getCameraHelper().getPictureSizes();
        int cameraId = cameraView.getCameraHelper().getCameraId();
        boolean isSupportZoom = cameraView.getCameraHelper().isZoomSupported();
        List<String> focusModes = cameraView.getCameraHelper().getFocusModes();
        final List<String> flashModes = cameraView.getCameraHelper().getFlashModes();

        if(targetWidth == 0){
            targetWidth = AppState.screenSize.x;
        }
        // Zoom is set up only for a rear camera; the front camera keeps useZoomReset false and the
        // pinch handler refuses it too.
        if (isSupportZoom) {
            if (cameraView.getCameraHelper().isFront()) {
                this.useZoomReset = false;
            } else {
                this.useZoomReset = true;
                try{
                    maxZoom = cameraView.getCameraHelper().getMaxZoom();
                }catch(Exception e){
                }

                if (maxZoom != 0) {
                    zoomSupported = true;
                    zoomRatio = 1.0f;
                    zoomLevel = 0;
                }
            }
        } else {
            this.useZoomReset = false;
        }
        if (focusModes != null) {
            // The focus mode is chosen only when the camera id equals CAMERA_FACING_BACK (0),
            // trying continuous-picture, then auto, then infinity; a failure is logged and setup
            // goes on.
            if(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK){
                try {
                    Camera camera = cameraView.getCameraHelper().getCamera();
                    if(camera != null){
                        Camera.Parameters param = camera.getParameters();
                        if (param != null) {
                            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                camera.setParameters(param);
                                Logger.logTagged("Quill","Set Camera Mode : Continuous-picture");
                            }else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                                param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                camera.setParameters(param);
                                Logger.logTagged("Quill","Set Camera Mode : Auto");
                            }else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                                param.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                                camera.setParameters(param);
                                Logger.logTagged("Quill","set camera param : infinity");
                            }
                        }
                    }

                }catch(Exception e){
                    Logger.logTagged("Quill","Can't init focus Mode");
                    e.printStackTrace();
                }
            }
        }

        // Flash is stored per camera id, for example under flash_0, defaulting to off. It is set
        // on the camera only when the supported list contains it, but the UI gets the stored value
        // and the full list either way.
        flashMode = prefs.getString("flash_" + cameraId, Camera.Parameters.FLASH_MODE_OFF);

        try {
            if (flashModes != null) {
                Logger.log("FLASH_MODE  : " + flashMode + " - " + flashModes);
                if (flashModes.contains(flashMode)) {
                    cameraView.getCameraHelper().setFlashMode(flashMode);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFlashUi(flashModes, flashMode);
                }
            });
        } catch (Exception e2) {
            Logger.log("brisk e: " + e2.toString());
        }

        Camera camera = cameraView.getCameraHelper().getCamera();
        // Shutter sound is turned off from API 17 on; an exception from the device is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                camera.enableShutterSound(false);
            } catch (Exception ex) {
            }

        }


        // Outside portrait, screen width and height are swapped.
        int targetPreviewWidth = AppState.screenSize.x;
        int targetPreviewHeight = AppState.screenSize.y;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            targetPreviewWidth = AppState.screenSize.y;
            targetPreviewHeight = AppState.screenSize.x;
        }

        Camera.Parameters params = camera.getParameters();

        // Refreshed from each camera's preview sizes, so a camera switch can turn full screen on
        // or off; onCameraGranted's delayed check reads it.
        ratioSupported = hasRatio16x9(previewSizes);
        Logger.log("Corwin Support 16x9 ratio ? : " + ratioSupported + ", cameraID : " + cameraView.getCameraHelper().getCameraId());

        // Height and width are passed in swapped order. findPreviewSize only uses the list and
        // ratio, so the order has no effect there. A camera without 16:9 sizes gets the 4:3 size of
        // the 1:1 ratio that onCameraGranted then switches to.
        Camera.Size previewSize = findPreviewSize(previewSizes, targetPreviewHeight, targetPreviewWidth, ratioSupported ? picRatio : PicRatio.PIC_1X1);
        Logger.log("!!! Corwin프리" + previewSize.width + " - " + previewSize.height);

        int previewW = previewSize.width;
        int previewH = previewSize.height;
        params.setPreviewSize(previewW, previewH);
        Logger.log("PreviewSize get check : " + params.getPreviewSize().width + " x " + params.getPreviewSize().height);

        previewHeight = previewSize.height;
        previewWidth = previewSize.width;

        // The limit is the smaller of the engine's picture and preview caps. Full screen asks for
        // 16:9 pictures; 4:3 and 1:1 both ask for 4:3.
        try{
            int max = Math.min(EngineConfig.maxPicSize, EngineConfig.maxPreviewSize);
            pictureSize = findPictureSize(pictureSizes, picRatio == PicRatio.PIC_FULL ? 1.77777777777778 : 1.33333333333333, max);
            Logger.log("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + max + " RESIZE_SIZE : " + EngineConfig.resizeSize + " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);

            params.setPictureSize(pictureSize.width, pictureSize.height);
            // The boolean is only logged, but the call also sets AppState.isPaused.
            Logger.log("check memory : " + checkMemory(pictureSize.width, pictureSize.height, 4));
        }catch(Exception e){
            Logger.log("set picture param error : " + e.getLocalizedMessage());
        }

        try {
            // The zoom goes back to 0; zoomLevel was reset to 0 above when maxZoom is nonzero.
            if (useZoomReset) {
                params.setZoom(0);
            }
        } catch (Exception ex) {
        }

        // If the device rejects the parameters, the preview size is retried with width and height
        // swapped; a second failure is not caught and leaves the method before cameraOpened is
        // set.
        try {
            camera.setParameters(params);
        } catch (Exception e) {
            params.setPreviewSize(previewH, previewW);
            camera.setParameters(params);
        }
        // Focal length, white balance and the driver's iso and aperture entries are copied to
        // AppState; Camera.Parameters.get returns null for a key the device lacks, and any error
        // here is ignored.
        try {
            AppState.focalLength = params.getFocalLength();
            AppState.whiteBalance = params.getWhiteBalance();
            AppState.iso = params.get("iso");
            AppState.aperture = params.get("aperture");
            Logger.log("camera para info " + AppState.focalLength + " " + AppState.whiteBalance + " " + AppState.iso + " " + AppState.aperture);
        } catch (Exception ex) {
        }
        try {
            // Window rotation to display orientation: 0 gives 180, 90 gives 0, 180 gives 270 and
            // 270 gives 180 degrees; errors are ignored.
            switch (this.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0: {
                    camera.setDisplayOrientation(90 + 90);
                    break;
                }
                case Surface.ROTATION_90: {
                    camera.setDisplayOrientation(0);
                    break;
                }
                case Surface.ROTATION_180: {
                    camera.setDisplayOrientation(270);
                    break;
                }
                case Surface.ROTATION_270: {
                    camera.setDisplayOrientation(180);
                    break;
                }
            }
        } catch (Exception ex) {

        }

        cameraOpened = true;
        Logger.log("vantor ready camera end ");

    }

    /**
     * Called on the UI thread with the camera's supported flash modes, which may be null, and the
     * stored mode.
     */
    protected void updateFlashUi(List<String> flashModes, String flashMode) {
    }

    /**
     * Reentry guard for updatePictureSize, which can run on an Rx computation thread; onClickView
     * also reads it to ignore the shot button.
     */
    private boolean updatingPicSize = false;
    /**
     * Recomputes only the picture size for the current ratio and writes it to the camera, leaving
     * preview size and zoom alone. A call made while another runs returns at once. If the camera,
     * its sizes or its parameters can't be read, the flag is cleared and nothing changes; a
     * rejected setParameters is ignored.
     */
    public void updatePictureSize(){
        if(updatingPicSize){
            return;
        }
        updatingPicSize = true;
        Camera camera;
        List<Camera.Size> pictureSizes;
        Camera.Parameters params;

        try{
            camera = cameraView.getCameraHelper().getCamera();
            pictureSizes = cameraView.getCameraHelper().getPictureSizes();
            params = camera.getParameters();
        }catch (Exception e){
            updatingPicSize = false;
            return;
        }

        double ratio = picRatio == PicRatio.PIC_FULL ? 1.77777777777778 : 1.33333333333333;

        try{
            int max = Math.min(EngineConfig.maxPicSize, EngineConfig.maxPreviewSize);
            pictureSize = findPictureSize(pictureSizes, ratio, max);

            Logger.log("getOptimalPicSize RESULT - C.MAX_PIC_SIZE : " + max + " RESIZE_SIZE : " + EngineConfig.resizeSize + " !!!! 사진 " + pictureSize.width + " - " + pictureSize.height);

            params.setPictureSize(pictureSize.width, pictureSize.height);
        }catch(Exception e){
            Logger.log("set picture param error : " + e.getLocalizedMessage());
        }

        try {
            camera.setParameters(params);
        } catch (Exception e) {}

        updatingPicSize = false;
    }

    /**
     * Estimates one picture in KB as width × height × bytes per pixel / 1024 and reports memory
     * short when three times that reaches the heap limit. Example 4000 × 3000 × 4: 46875 KB, times
     * 3 is 140625 KB; under a 262144 KB heap it returns true and clears AppState.isPaused, under a
     * 131072 KB heap it returns false and sets it.
     */
    protected boolean checkMemory(long width, long height, int scale) {
        boolean enough = false;
        long size = (width * height * scale) / 1024;
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        boolean check = (size * 3) >= maxMemory;
        if(check){
            AppState.isPaused = true;

        } else {
            AppState.isPaused = false;

            enough = true;
        }
        Logger.log("check memory : " + size + " : " + maxMemory + " isOnlyMute : " + AppState.isPaused + " " + width + " " + height);

        return enough;
    }

    /**
     * Picks a preview size of exact 16:9 shape for full screen or 4:3 for any other ratio, with a
     * cap chosen by device level: 1440 × 1080 at level 3 and up, 1280 × 960 at level 2, 960 × 720
     * below. Returns null for a null list or when no size has the exact shape.
     */
    protected Camera.Size findPreviewSize(List<Camera.Size> previewSizes, int targetWidth, int targetHeight, PicRatio ratio) {
        if (previewSizes == null) {
            return null;
        }

        int pictureWidth, pictureHeight;

        int level = DeviceCapabilities.getDeviceLevel();

        if (level >= 3) {
            pictureWidth = 1440;
            pictureHeight = 1080;
        } else if (level == 2) {
            pictureWidth = 1280;
            pictureHeight = 960;
        } else {
            pictureWidth = 960;
            pictureHeight = 720;
        }

        // First prefer the smallest ratio-matching size above the performance cap.
        Camera.Size ret = null;
        for (Camera.Size size : previewSizes) {
            if (pictureWidth < size.width || pictureHeight < size.height) {

                int fr = ratio == PicRatio.PIC_FULL ? 16 : 4;
                int sr = ratio == PicRatio.PIC_FULL ? 9 : 3;

                // The shape test is exact in integers: height × 16 == width × 9, or height × 4 ==
                // width × 3. At level 2 with 4:3, sizes 1600 × 1200, 1280 × 960 and 640 × 480 give
                // 1600 × 1200, the only one larger than the cap in a dimension.
                if (size.height * fr == size.width * sr) {
                    if (ret == null || (ret.width * ret.height > size.width * size.height)) {
                        ret = size;
                    }
                }
            }
        }

        // Runs only when nothing matched above the cap and takes the largest matching size within
        // it: with 1280 × 960 and 640 × 480 at level 2, both fit and 1280 × 960 wins.
        if (ret == null) {
            for (Camera.Size size : previewSizes) {
                if (pictureWidth >= size.width && pictureHeight >= size.height) {
                    int fr = ratio == PicRatio.PIC_FULL ? 16 : 4;
                    int sr = ratio == PicRatio.PIC_FULL ? 9 : 3;

                    if (size.height * fr == size.width * sr) {
                        if (ret == null || (ret.width * ret.height < size.width * size.height)) {
                            ret = size;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Chooses a picture size within 0.05 of compareRatio and no wider than the cap, where 0 means
     * 3000. Sizes are walked in the camera's list order, collecting matches until the first whose
     * width is below pictureHeight or height below screenWidth. AppState.qualityLevel then picks
     * from the collected list, a too-small pick may be replaced, and with no match at all the size
     * whose height is nearest the display's short side is returned. A null list returns null.
     */
    private Camera.Size findPictureSize(List<Camera.Size> sizes, double compareRatio, int MAX_PIC_SIZE) {

        if (sizes == null) {
            return null;
        }

        if(MAX_PIC_SIZE == 0){
            MAX_PIC_SIZE = 3000;
        }
        Camera.Size optimalSize = null;

        Display display = getWindowManager().getDefaultDisplay();
        // Used only by the last-resort pick at the end.
        int targetHeight = Math.min(display.getHeight(), display.getWidth());
        if (targetHeight <= 0) {
            // We don't know the size of SurfaceView, use screen height
            WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            targetHeight = windowManager.getDefaultDisplay().getHeight();
        }
        Logger.log(" modelName " + Build.MODEL.toUpperCase());
        int setPictureHeight = pictureHeight;
        int setPictureWidth = screenWidth;
        double ratio;

        List<Camera.Size> selectSizes = new ArrayList<Camera.Size>();
        // collect ratio-matching sizes until one is smaller than the preview
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            ratio = (double) size.width / size.height;
            Logger.log("getOptimalPicSize p ratio " + size.width + "x" + size.height + " : " + ratio + " " + setPictureHeight + " " + setPictureWidth);
            if (Math.abs(ratio - compareRatio)
                    < 0.05) {
                if (size.width > MAX_PIC_SIZE) continue;
                Logger.log(" call ratio " + size.width + "x" + size.height + " : " + ratio);
                selectSizes.add(size);
                if (size.width < setPictureHeight || size.height < setPictureWidth) {
                    break;
                }
            }
        }

        // pick by quality setting
        if (optimalSize == null && selectSizes.size() > 0) {

            // Example with 4:3, cap 3000, pictureHeight 1440 and screenWidth 1080, listed 4000 ×
            // 3000, 3264 × 2448, 2048 × 1536, 1280 × 960: the first two exceed the cap, 2048 ×
            // 1536 is collected, and 1280 × 960 is collected and stops the walk since 1280 < 1440.
            // HIGH and MEDIUM take 2048 × 1536; any other level takes 1280 × 960.
            if (AppState.qualityLevel == AppState.Quality.HIGH) {

                optimalSize = selectSizes.get(0);

            } else if (AppState.qualityLevel == AppState.Quality.MEDIUM) {

                if (selectSizes.get(0).width >= setPictureHeight && selectSizes.get(0).height >= setPictureWidth) {
                    // Middle entry, rounded down for even counts: 5 entries give index 2, 4 give
                    // 1, 2 and 1 give 0. This and the lowest level only move off the first entry
                    // when that entry covers the preview.
                    int mediumQuality = selectSizes.size() / 2;
                    if (selectSizes.size() % 2 == 0 && mediumQuality > 0) {
                        mediumQuality = mediumQuality - 1;
                    }
                    optimalSize = selectSizes.get(mediumQuality);

                } else {
                    optimalSize = selectSizes.get(0);
                }
            } else {
                if (selectSizes.get(0).width >= setPictureHeight && selectSizes.get(0).height >= setPictureWidth) {
                    optimalSize = selectSizes.get(selectSizes.size() - 1);
                } else {
                    optimalSize = selectSizes.get(0);
                }
            }
            Logger.log(" result call ratio " + optimalSize.width + "x" + optimalSize.height + " : " + (double) optimalSize.width / optimalSize.height + " " + selectSizes.size() + " " + AppState.qualityLevel);
        }
        // result smaller than the preview: take the last ratio match listed before it
        if (optimalSize != null && (optimalSize.width < setPictureHeight || optimalSize.height < setPictureWidth)) {
            // NORMAL skips this and keeps its smaller size; for the other levels, with no earlier
            // ratio match the small size is kept.
            if (AppState.qualityLevel != AppState.Quality.NORMAL) {
                Camera.Size pickupSize = null;
                for (int i = 0; i < sizes.size(); i++) {
                    Camera.Size size = sizes.get(i);
                    ratio = (double) size.width / size.height;
                    if (size.width == optimalSize.width && size.height == optimalSize.height) {
                        break;
                    } else if (Math.abs(ratio - compareRatio) < 0.05) {
                        pickupSize = size;
                    }
                }
                if (pickupSize != null) {
                    Logger.log("getOptimalPicSize is low display size - new Size " + pickupSize.width + " " + pickupSize.height);
                    optimalSize = pickupSize;
                }
            }
        }
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            Logger.log("No preview size match the aspect ratio");
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                // Only a strictly smaller difference replaces the pick, so ties keep the size
                // listed first.
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Sizes and places the preview from picRatio, pictureHeight and screenWidth; the arguments
     * only go on to onLayoutAdjusted. Full screen gets the full height (screen height plus bottom
     * offset), 4:3 and 1:1 get pictureHeight, and 1:1 gets a top margin that centres the square in
     * the 4:3 area: width 1080 gives (1439 − 1080) / 2 = 179 px. Layout errors are logged and do
     * not stop the hook call.
     */
    protected void layoutPreview(int targetPreviewHeight, int targetPreviewWidth, boolean fillScreen, int ratioWidth, int ratioHeight) {
        if (previewView != null) {
            previewView.setFinalWidth(screenWidth);
            previewView.setFinalHeight(pictureHeight);
        }
        getPreviewRatio();

        try {
            if(previewView != null) {
                int centerSquare = ((int)(AppState.screenSize.x * 1.33333333333333) - pictureHeight) / 2;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewView.getLayoutParams();

                params.height = picRatio == PicRatio.PIC_FULL ? getFullHeight() : pictureHeight;
                params.topMargin = picRatio == PicRatio.PIC_1X1 ? centerSquare : 0;

                previewView.setLayoutParams(params);
                // Only full screen sets a scale ratio here; changePicRatio sets 1.0 for the
                // others.
                if (picRatio == PicRatio.PIC_FULL) {
                    previewView.setPreviewScaleRatio(getPreviewRatio());
                }
            }

        } catch (Exception e) {
            Logger.log("adjust layout e : " + e.toString());
        }
        try {
            onLayoutAdjusted(targetPreviewHeight, targetPreviewWidth, fillScreen, ratioWidth, ratioHeight);
        } catch (Exception e) {
            Logger.log("adjust layout e : " + e.toString());
        }
    }

    /**
     * Receives layoutPreview's arguments after the preview's layout params are set; exceptions
     * thrown here are logged by the caller.
     */
    protected void onLayoutAdjusted(int targetPreviewHeight, int targetPreviewWidth, boolean fillScreen, int ratioWidth, int ratioHeight) {
    }

    /**
     * Builds one focus and metering area from a point; a negative coordinate clears the areas
     * instead. The x offset from centre becomes the rectangle's vertical bounds, negated, and the
     * y offset its horizontal bounds; with onScreenTouch true the screen axes are swapped and x is
     * mirrored first. On a 1080 × 1920 preview, a touch at (540, 960) with radius 100 gives
     * areaTop −100, areaLeft −100, areaBottom 0, areaRight 0, so Rect(−100, 0, 0, 100). Below API
     * 14 nothing happens.
     */
    @SuppressLint("NewApi")
    protected void setFocusArea(Camera camera, int focusCenterX, int focusCenterY, int radius, boolean onScreenTouch, Point screenSize) {
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }
        if ((focusCenterX < 0) || (focusCenterY < 0)) {
            applyFocusAreas(camera, null);
            return;
        }
        int centerX;
        int centerY;
        int pointX;
        int pointY;

        if (!onScreenTouch) {
            centerY = screenSize.y >> 1;
            centerX = screenSize.x >> 1;
            pointX = focusCenterX;
            pointY = focusCenterY;
        } else {
            centerY = screenSize.x >> 1;
            centerX = screenSize.y >> 1;
            pointY = screenSize.x - focusCenterX;
            pointX = focusCenterY;
        }
        Logger.log("setAutoFocusArea " + focusCenterX + " " + focusCenterY + " " + screenSize.x + " " + screenSize.y + " " + centerY + " " + centerX);

        // Map the point into the camera's -1000..1000 area space.
        float areaTop = (int) ((pointX - centerX) * (1000.0f / centerX)) - radius;
        int areaLeft = (int) ((pointY - centerY) * (1000.0f / centerY)) - radius;
        float areaBottom = areaTop + radius;
        int areaRight = areaLeft + radius;

        Logger.log("setAutoFocusArea22 " + areaTop + " " + areaBottom + " " + areaLeft + " " + areaRight);

        // Only the outer edges are clamped: top and left against −1000, bottom and right against
        // 1000.
        if (areaTop < -1000.0f) {
            areaTop = -1000.0f;
        }
        if (areaLeft < -1000) {
            areaLeft = -1000;
        }
        if (areaBottom > 1000.0f) {
            areaBottom = 1000.0f;
        }

        if (areaRight > 1000) {
            areaRight = 1000;
        }
        Rect focusRect = new Rect(areaLeft, (int) -areaBottom, areaRight, (int) -areaTop);

        ArrayList<Camera.Area> focusArea = new ArrayList<Camera.Area>();
        // 1000 is the top of the weight range Camera.Area accepts.
        focusArea.add(new Camera.Area(focusRect, 1000));
        try {
            applyFocusAreas(camera, focusArea);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the areas, where null clears them, only on a camera reporting at least one focus or
     * metering area, switches to auto focus when supported, and writes everything in one
     * setParameters call whose failure is ignored.
     */
    @SuppressLint("NewApi")
    private void applyFocusAreas(Camera camera, List<Camera.Area> areas) {
        Camera.Parameters parameters = camera.getParameters();
        int numAreas = parameters.getMaxNumFocusAreas();
        int numMetering = parameters.getMaxNumMeteringAreas();
        if (numAreas > 0) {
            parameters.setFocusAreas(areas);
        }
        if (numMetering > 0) {
            parameters.setMeteringAreas(areas);
        }

        if(parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Logger.logTagged("Quill", "setFocusMode : auto");
        }

        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    /**
     * Runs when a focus from a tap, key or touch-shot ends. It drops the queued focus reset 5862
     * and clears focusing. On success with a ready sensor it locks and at once unlocks the
     * sensor's orientation; on success without one, continuous focus returns after 5 s, and on
     * failure after 3 s. The result is then handled on the main thread, directly when already
     * there.
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        @TargetApi(14)
        public void onAutoFocus(final boolean success, final Camera camera) {

            if (handler != null) {
                handler.removeMessages(5862);
            }
            focusing = false;
            if (success) {
                if (orientationSensor != null && orientationSensor.isReady()) {
                    orientationSensor.lockOrientation();
                    orientationSensor.unlockOrientation();
                } else {
                    requestRestartAutoFocus(5000);
                }

            } else {
                requestRestartAutoFocus(3000);
            }
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onAutoFocusResult(success, camera);
                    }
                });
            } else {

                onAutoFocusResult(success, camera);
            }

        }
    };

    /**
     * A failed focus shows a 2 s toast only on a camera without continuous-picture mode; errors
     * reading the parameters are printed, and onAutoFocusDone runs in every case.
     */
    private void onAutoFocusResult(boolean success, Camera camera) {
            try {

                if (!success && camera != null && camera.getParameters() != null && !camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    showToast(getResources().getString(R.string.camera_no_support_focus), 2000, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        onAutoFocusDone();
    }

    protected void onAutoFocusDone() {
    }

    /**
     * Any queued restart message 5861 is dropped before the new one is queued, so only the last
     * delay counts: calls with 5000 then 100 ms restore continuous focus once, after 100 ms.
     */
    protected void requestRestartAutoFocus(int time) {
        Logger.logTagged("Quill","requestRestartAutoFocus(" + time + ")");
        if (handler != null) {
            handler.removeMessages(5861);
            handler.sendEmptyMessageDelayed(5861, time);
        }
    }

    /**
     * Queues message 5862, which cancels a focus still running, replacing any earlier one; the
     * point rides in arg1 and arg2.
     */
    protected void scheduleFocusReset(int x, int y, int delay) {
        if (handler == null) {
            return;
        }
        handler.removeMessages(5862);
        Message msg = new Message();
        msg.what = 5862;
        msg.arg1 = x;
        msg.arg2 = y;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Codes: 5861 restores continuous-picture focus, 5862 cancels a focus still running, 5863 runs
     * AppCleaner.clean, 5858, 5859 and 5860 track the surface, and 807 marks a frame. Every
     * message, known or not, then goes to onHandlerMessage.
     */
    protected MessageHandler handler = new MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5861:
                    if(cameraView != null &&  cameraView.getCameraHelper() != null){
                        Camera camera = cameraView.getCameraHelper().getCamera();
                        if (camera != null) {
                            // cameraView is non-null here, so continuous focus returns only while
                            // cameraView.isPictureTaken() is true and the preview view is absent
                            // or not running; otherwise the message is dropped.
                            if((cameraView == null || cameraView.isPictureTaken()) && (previewView == null || !previewView.isRunning())){
                                try {
                                    List<String> supportedFocusModes = camera.getParameters().getSupportedFocusModes();
                                    if (supportedFocusModes != null  ) {
                                        Camera.Parameters param = camera.getParameters();
                                        if(param != null){
                                            // Clearing the areas drops the last tapped point, only
                                            // on cameras that support areas; the cleared values
                                            // reach the camera only through the setParameters call
                                            // in the continuous-picture branch below.
                                            if(param.getMaxNumFocusAreas() > 0){
                                                param.setFocusAreas(null);
                                                param.setFocusAreas(null);
                                            }
                                            if(param.getMaxNumMeteringAreas() > 0){
                                                param.setMeteringAreas(null);
                                            }
                                        }
                                        if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ) {

                                            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                            Logger.logTagged("Quill","setFocusMode : Continuous-picture");
                                            Logger.log("initializeFocusMode FOCUS_MODE_CONTINUOUS_PICTURE");
                                            camera.cancelAutoFocus();
                                            camera.setParameters(param);
                                        }
                                    }
                                } catch (RuntimeException e) {
                                    Logger.log("initializeFocusMode : " + e.toString());
                                }
                            }
                        }
                    }
                    break;
                case 5862:
                    if(cameraView != null &&  cameraView.getCameraHelper() != null && cameraView.getCameraHelper().getCamera()!=null){
                        if((cameraView == null || cameraView.isPictureTaken()) && (previewView == null || !previewView.isRunning())) {
                            // A focus still marked running is cancelled and any queued
                            // continuous-focus restart is dropped; focusing is cleared before the
                            // cancel, so a failing cancel still frees taps.
                            if (focusing) {
                                if (handler != null) {
                                    handler.removeMessages(5861);
                                }
                                try {
                                    focusing = false;
                                    cameraView.getCameraHelper().getCamera().cancelAutoFocus();
                                } catch (RuntimeException e) {
                                    Logger.log("CANCEL_FOCUSING fail e : " + e.toString());
                                }
                            }
                        }
                    }
                    break;
                case 5863:
                    AppCleaner.clean();
                    break;
                case 5858:
                    surfaceAvailable = false;
                    Logger.log("SURFACE_CREATED");
                    break;
                case 5859:
                    surfaceAvailable = true;
                    // The surface setup runs only when isSurfaceChangeHandled returns false.
                    if (!isSurfaceChangeHandled()) {
                        setupOnSurfaceChanged();
                    }
                    break;
                case 5860:
                    if(getApplication() != null && getApplication() instanceof BaseApplication){
                        Logger.log("SURFACE_DESTROYED - app status : " + ((BaseApplication)getApplication()).getStatus() + " from " + getLocalClassName());
                    }
                    surfaceReady = false;
                    surfaceAvailable = false;
                    break;
                // Fades out the black cover shown by camera switches and ratio changes, then calls
                // onFirstFrameAvailable.
                case 807:
                    Logger.log("frame available");
                    surfaceReady = true;
                    setBlackViewVisible(false);
                    onFirstFrameAvailable();
                    break;
                default:
                    break;
            }
            onHandlerMessage(msg);
        }
    };

    /**
     * Back is consumed without a preview view or during a capture; an open settings panel is
     * closed instead of leaving. Otherwise back proceeds.
     */
    @Override
    public boolean isBackLocked() {
        if (previewView == null || captureInProgress) {
            return true;
        }
        if (isSettingVisible()) {
            settingFragment.tryClose();
            settingShown = false;
            return true;
        }
        return false;
    }

    /**
     * Location updates stop, the camera is released, views are unbound from the decor view and
     * AppCleaner.clean runs, all before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        Logger.log("onDestroy");
        if(locationService != null){
            locationService.destory();
            locationService = null;
        }
        if(cameraView != null){
            cameraView.releaseCamera();
        }
        ViewUnbinder.unbind(this.getWindow().getDecorView());
        AppCleaner.clean();
        super.onDestroy();
    }

    /**
     * Volume, camera and focus keys are consumed with no action here. When the camera view exists
     * but reports the camera closed, menu and zoom keys are consumed too; otherwise menu falls
     * through to the superclass. Zoom keys step 2 levels within 0 and max: at level 29 of 30 zoom
     * in goes to 30, zoom out to 27.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ((cameraView == null || cameraView.isCameraOpened()) == false) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_ZOOM_IN) {
            if ((cameraView == null || cameraView.isCameraOpened()) == false) {
                return true;
            }
            if (zoomSupported == true) {

                zoomRatio = Math.min(zoomLevel + 2, cameraView.getCameraHelper().getMaxZoom());

                try {
                    if (zoomLevel < zoomRatio) {
                        zoomLevel = (int) zoomRatio;
                        cameraView.getCameraHelper().setZoom(zoomLevel);
                        zoomInProgress = true;
                    }
                } catch (Exception ex) {
                }

            }
        } else if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT) {
            if ((cameraView == null || cameraView.isCameraOpened()) == false) {
                return true;
            }
            if (zoomSupported == true) {
                zoomRatio = Math.max(zoomLevel - 2, 0);

                try {
                    if (zoomLevel > zoomRatio) {
                        zoomLevel = (int) zoomRatio;
                        cameraView.getCameraHelper().setZoom(zoomLevel);
                        zoomInProgress = true;
                    }
                } catch (Exception ex) {
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * A focus key is consumed while the camera is closed or a capture runs, and left to the
     * superclass while a focus runs. Otherwise the queued focus reset is dropped and a centre
     * focus is scheduled 250 ms later; presses within 250 ms reschedule it, so only the last one
     * focuses.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            if ((cameraView == null || cameraView.isCameraOpened()) == false) {
                return true;
            }
            if (captureInProgress) {
                return true;
            }
            if (focusing) {
                return false;
            }
            if (handler != null) {
                handler.removeMessages(5862);
            }
            handler.removeCallbacks(keyFocusRunnable);
            handler.postDelayed(keyFocusRunnable, 250L);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Centre focus for the focus key with a 2 s reset. It marks focusing before the camera calls
     * and needs cameraView, its helper, previewView and the focus circle to exist.
     */
    protected Runnable keyFocusRunnable = new Runnable() {
        @Override
        public void run() {

            Camera camera = cameraView.getCameraHelper().getCamera();
            if (camera != null) {
                focusing = true;
                float touchX = 0;
                float touchY = 0;

                touchX = previewView.getWidth() / 2;
                touchY = previewView.getHeight() / 2;

                focusCircleView.showFocusAt(301, (int) touchX, (int) touchY);
                try {
                    camera.cancelAutoFocus();
                    setFocusArea(camera, (int) touchX, (int) touchY, 100, false, new Point(previewView.getWidth(), previewView
                            .getHeight()));
                    camera.autoFocus(autoFocusCallback);
                    scheduleFocusReset((int) touchX, (int) touchY, 2000);

                } catch (Exception e) {
                    try {
                        camera.cancelAutoFocus();
                    } catch (RuntimeException ex) {
                    }
                }

            }
        }
    };

    /**
     * A yes/no dialog for the flip setting: positive stores isFlipLeft true, negative false, in
     * AppState and the preference, refreshes the setting item and closes the dialog, using the
     * listener's dialog when given and the stored one otherwise.
     */
    protected void showSaveAsPreviewDialog() {
        customDialog = new CustomDialog(this, getString(R.string.setting_save_as_preview_hint), new CustomDialog.CustomDialogListener() {
            @Override
            public void onPositive(com.elvaren.base.ui.CustomDialog dialog) {
                AppState.isFlipLeft = true;
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("isFlipLeft", AppState.isFlipLeft).apply();
                }
                if (settingFragment != null) {
                    settingFragment.refreshFlipItem(true);
                }

                if (dialog != null) {
                    dialog.dismiss();
                } else if (customDialog != null) {
                    customDialog.dismiss();
                }
            }

            @Override
            public void onNegative(com.elvaren.base.ui.CustomDialog dialog) {
                Logger.log("brisk 00");
                AppState.isFlipLeft = false;
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("isFlipLeft", AppState.isFlipLeft).apply();
                }
                if (settingFragment != null) {
                    settingFragment.refreshFlipItem(false);
                }

                if (dialog != null) {
                    dialog.dismiss();
                } else if (customDialog != null) {
                    customDialog.dismiss();
                }
            }
        }) {
            @Override
            protected void initViews() {
                super.initViews();
                rootLayout = (RelativeLayout) findViewById(R.id.ly_dialog_root);
                dialogLayout = (RelativeLayout) findViewById(R.id.ly_dialog);
                // The dummy soft-key view is sized to AppState.navBarHeight.
                ScreenScaler.setHeight(AppState.navBarHeight, rootLayout.findViewById(R.id.dummy_softkey));
            }

            @Override
            protected void resizeViews() {
                super.resizeViews();
                if (positiveButton != null) {
                    ScreenLayout.getInstance(getContext()).applyFont(FontHolder.typeface, R.dimen.custom_dialog_user_input_title_text_size, new TextView[]{(TextView) positiveButton});
                }
                if (dialogLayout != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dialogLayout.getLayoutParams();
                    // The dialog body takes a quarter of the screen height, 480 px on a 1920 px
                    // screen.
                    params.height = (int) (AppState.screenSize.y / 4f);
                    dialogLayout.setLayoutParams(params);
                }
            }
        };
        customDialog.setStyle(CustomDialog.DialogType.CUSTOM).setStyleName(CustomDialog.DialogStyle.CUSTOM.toString())
                .setLayout(R.layout.custom_dialog_normal);
        customDialog.show();
    }

    /**
     * Showing is immediate and fully opaque; hiding fades alpha to 0 over 500 ms, sets INVISIBLE
     * at the end, and does nothing when the cover isn't visible. Because hiding works through
     * alpha, showing resets alpha to 1.
     */
    public void setBlackViewVisible(boolean visible) {
        if (blackView != null) {
            if (visible) {
                blackView.clearAnimation();
                blackView.setAlpha(1f);
                blackView.setVisibility(View.VISIBLE);
            } else {
                if (blackView.getVisibility() == View.VISIBLE) {
                    blackView.animate().alpha(0f).setDuration(500l).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (blackView != null) {
                                blackView.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
                }
            }
        }
    }

    @Override
    protected void onRotationChanged(int prevRotation, int prevIndicatorRotation, int currentRotation, float duration, boolean horizontal) {
        if(previewView == null) return;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Logger.log("has focus : " + hasFocus);
        this.windowFocused = hasFocus;
    }

    /**
     * Request 9 creates the location service if needed, then turns geotagging on when the network
     * provider is enabled or has the service check the location settings otherwise. Request 3
     * opens the camera if closed and runs onCameraGranted even when opening threw. Every code is
     * then offered to the settings fragment, which keeps only 9, 13 and 9102.
     */
    @Override
    protected void onPermissionsGranted(int requestCode) {
        if (requestCode == 9) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationService == null) {
                locationService = new LocationService(this);
                locationService.init();
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                prefsEditor.putBoolean("isGeoTag", true).apply();
                AppState.locationEnabled = true;
            } else {
                locationService.checkLocationSettings();
            }
            if (settingFragment != null) {
                settingFragment.removeGrantedItems();
            }
        } else if (requestCode == 3) {
            try {
                cameraView.openCameraIfClosed();
                cameraView.checkCameraOpened();
                Logger.log("moro permission CAMERA all granted2");
            } catch (Exception e) {
                Logger.log("permission granted and open camera error : " + e.getLocalizedMessage());
            }
            onCameraGranted();
        }
        forwardSettingResult(requestCode, true);
    }

    /**
     * For request 3 the permission dialog is shown with the rationale flag; every code is reported
     * to the settings fragment as denied.
     */
    @Override
    protected void onPermissionsRetry(int requestCode, ArrayList<String> nativePermission, ArrayList<String> other, boolean showRationale) {
        super.onPermissionsRetry(requestCode, nativePermission, other, showRationale);
        if (requestCode == 3) {
            showPermissionDialog(nativePermission, other, showRationale);
        }
        forwardSettingResult(requestCode, false);
    }

    @Override
    protected void onPlayServicesReady() {

    }

    @Override
    protected void onPlayServicesMissing() {

    }

    @Override
    public void onSavePathSet(String path) {
        if (settingFragment != null) {
            settingFragment.setImageSavePath(path);
        }
    }

    /**
     * True while a guide fragment is referenced and is visible or was shown; the switch-filter
     * step stays referenced after it is dismissed.
     */
    protected boolean isGuideShowing() {
        return guideFragment != null &&(guideFragment.isVisible() || guideShown) ;
    }

    public enum VideoSource {
        CAMERA, VIDEO_FROM_CAMERA
    }

    /**
     * Stored in preferences by ordinal under rearPicMode and frontPicMode, so the order of the
     * constants must stay as it is.
     */
    public enum PicRatio {
        PIC_4X3, PIC_1X1, PIC_FULL
    }

    protected VideoSource sourceType = VideoSource.VIDEO_FROM_CAMERA;
    protected VideoSource pendingSourceType = VideoSource.VIDEO_FROM_CAMERA;
    protected boolean shutterEnabled = true;
    protected PicRatio picRatio;
    protected boolean ratioSupported = true;
    protected ScreenLayout screenLayout;

    protected void updateRatioIcon(PicRatio ratio) {
        if (ratioButton != null) {
            switch (ratio) {
                case PIC_1X1:
                    ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_1_1, null));
                    break;
                case PIC_4X3:
                    ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_4_3, null));
                    break;
                case PIC_FULL:
                    ratioButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.camera_ratio_16_9, null));
                    break;
            }
        }
    }

    /**
     * Makes onTouch ignore touches until applyCameraParameters sets the flag again.
     */
    public void onCameraFailed(final String error) {
        Logger.log("Camera Failed : " + error);
        cameraOpened = false;
    }

    /**
     * Ratio change that is also saved for the current camera side.
     */
    protected void applyPicRatio(PicRatio ratio) {
        changePicRatio(ratio, true);
    }

    /**
     * Switches the ratio of the current camera. picRatio changes at once and is saved under
     * rearPicMode for a rear camera, frontPicMode otherwise, including a null cameraView. The
     * black cover is shown, then the layout work is posted to the UI thread through the cover's
     * view.
     */
    protected void changePicRatio(final PicRatio newRatio, boolean persist) {
        if (previewView == null) return;
        final PicRatio oldRatio = picRatio;
        picRatio = newRatio;
        if (persist && prefsEditor != null) {
            if (cameraView != null && !cameraView.getCameraHelper().isFront()) {
                prefsEditor.putInt("rearPicMode", picRatio.ordinal()).apply();
            } else {
                prefsEditor.putInt("frontPicMode", picRatio.ordinal()).apply();
            }
        }
        updateRatioIcon(picRatio);
        if (picRatio == PicRatio.PIC_FULL) {
            previewView.setPreviewScaleRatio(getPreviewRatio());
        } else {
            previewView.setPreviewScaleRatio(1.0f);
        }
        setBlackViewVisible(true);
        if (blackView != null) {
            blackView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        screenWidth = AppState.screenSize.x;
                        pictureHeight = (int) (AppState.screenSize.x * (picRatio == PicRatio.PIC_FULL ? 1.77777777777778 : picRatio == PicRatio.PIC_4X3 ? 1.33333333333333 : 1.0));
                        if (pictureHeight % 2 == 1) {
                            pictureHeight = pictureHeight + 1;
                        }
                        // Unlike onFirstDraw, the ratio height passed here is the screen height
                        // without the bottom offset.
                        layoutPreview(pictureHeight, screenWidth, true, AppState.screenSize.x, AppState.screenSize.y);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
                        int diffH4 = (int) (AppState.screenSize.x * 1.33333333333333) - pictureHeight;
                        int centerSquare = diffH4 / 2;
                        float ratio = getPreviewRatio();
                        if (newRatio == PicRatio.PIC_FULL) {
                            previewView.setMaxScreenSizeRatio(ratio);
                            layoutParams.topMargin = 0;
                        } else if(newRatio == PicRatio.PIC_1X1){
                            previewView.setMaxScreenSizeRatio(0);
                            layoutParams.topMargin = centerSquare;
                        } else {
                            previewView.setMaxScreenSizeRatio(1);
                            layoutParams.topMargin = 0;
                        }
                        // Moving to or from full screen restarts the preview and leaves the cover
                        // for frame message 807 to fade; switching between 4:3 and 1:1 keeps the
                        // preview, reapplies camera parameters (including the zoom reset on a
                        // zoom-capable rear camera), resets the renderer and hides the cover at
                        // once.
                        if (oldRatio == PicRatio.PIC_FULL || newRatio == PicRatio.PIC_FULL) {
                            cameraView.restartPreview(null, false);
                        } else {
                            setBlackViewVisible(false);
                            applyCameraParameters();
                            previewView.resetRenderer();
                        }
                        previewView.setLayoutParams(layoutParams);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sets the ratio for a camera switch and reopens the camera with id. The saved key is the side
     * being switched to, the opposite of changePicRatio: leaving a rear camera saves frontPicMode,
     * leaving a front one saves rearPicMode. No cover is shown here; onClickView shows it before
     * switchCamera.
     */
    protected void changePicRatioForCamera(final PicRatio newRatio, final int id, final boolean persist) {
        if (previewView == null) return;
        picRatio = newRatio;
        if (persist && prefsEditor != null) {
            if (cameraView != null && !cameraView.getCameraHelper().isFront()) {
                prefsEditor.putInt("frontPicMode", picRatio.ordinal()).apply();
            } else {
                prefsEditor.putInt("rearPicMode", picRatio.ordinal()).apply();
            }
        }
        updateRatioIcon(picRatio);
        if (picRatio == PicRatio.PIC_FULL) {
            previewView.setPreviewScaleRatio(getPreviewRatio());
        } else {
            previewView.setPreviewScaleRatio(1.0f);
        }
        if (blackView != null) {
            blackView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        screenWidth = AppState.screenSize.x;
                        pictureHeight = (int) (AppState.screenSize.x * (picRatio == PicRatio.PIC_FULL ? 1.77777777777778 : picRatio == PicRatio.PIC_4X3 ? 1.33333333333333 : 1.0));
                        if (pictureHeight % 2 == 1) {
                            pictureHeight = pictureHeight + 1;
                        }
                        layoutPreview(pictureHeight, screenWidth, true, AppState.screenSize.x, AppState.screenSize.y);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
                        int diffH4 = (int) (AppState.screenSize.x * 1.33333333333333) - pictureHeight;
                        int centerSquare = diffH4 / 2;
                        float ratio = getPreviewRatio();
                        Logger.log("brisk set ratio : " + String.valueOf(newRatio));
                        if(newRatio == PicRatio.PIC_FULL) {
                            previewView.setMaxScreenSizeRatio(ratio);
                            layoutParams.topMargin = 0;
                            cameraView.reopenCamera(id ,null);
                        }else if(newRatio == PicRatio.PIC_1X1){
                            previewView.setMaxScreenSizeRatio(0);
                            layoutParams.topMargin = centerSquare;
                            cameraView.reopenCamera(id ,null);
                        }else{
                            previewView.setMaxScreenSizeRatio(1);
                            layoutParams.topMargin = 0;
                            cameraView.reopenCamera(id ,null);
                        }
                        // After the reopen, message 5859 marks the surface available and runs the
                        // surface-changed path, which may reach startPreviewSetup.
                        handler.sendEmptyMessage(5859);
                        previewView.setLayoutParams(layoutParams);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Wide when full height over width is at least 16/9: 1080 by 1920 is exactly 16/9 and counts
     * as wide; 1080 by 1800 gives 1.67 and does not.
     */
    protected boolean isWideScreen() {
        return !((float) this.getFullHeight() / (float) AppState.screenSize.x < (16f / 9f));
    }

    /**
     * Needs a wide screen and a preview size whose float ratio equals 16f/9f exactly: 1920 × 1080
     * and 1280 × 720 pass, 854 × 480 (1.779) does not.
     */
    private boolean hasRatio16x9(List<Camera.Size> previewSizes) {
        if (!isWideScreen()) return false;
        Iterator<Camera.Size> iterator = previewSizes.iterator();
        while (iterator.hasNext()) {
            Camera.Size size = iterator.next();
            float ratio = (float) size.width / (float) (size.height);
            if (ratio == (16f / 9f)) return true;
        }
        return false;
    }

    /**
     * All three must hold; isBackLocked uses it to close settings on back.
     */
    protected boolean isSettingVisible() {
        return settingFragment != null && settingFragment.isVisible() && settingShown;
    }

    /**
     * Full height over pictureHeight: a 1920 px screen with a 120 px bottom offset and
     * pictureHeight 1920 gives 2040 / 1920 = 1.0625. With pictureHeight still 0 the float division
     * gives Infinity rather than throwing.
     */
    protected float getPreviewRatio() {
        return (float) this.getFullHeight() / (float) pictureHeight;
    }

    /**
     * Pinch zoom for a rear camera, stepping up to 2 zoom levels per scale event; onScaleBegin
     * refuses front cameras, so no zoom state is set for them.
     */
    private class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            if (cameraView.getCameraHelper().isFront() == true) {
                return false;
            }

            zoomInProgress = true;
            return true;
        }

        /**
         * zoomInProgress clears 200 ms after the pinch ends, so the last finger to lift is not
         * taken for a tap by onTouch.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zoomInProgress = false;
                    }
                }, 200L);
            }
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (cameraView == null || cameraView.getCameraHelper().getCamera() == null) {
                return false;
            }
            if (cameraView.getCameraHelper().isFront() == true) {
                return false;
            }

            // Span changes under 4 px are ignored, so tiny moves don't step the zoom.
            if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) < 4f) {
                return false;
            }

            if (!zoomSupported) return false;
            // Spreading gives min(level + 2, max), pinching gives max(level − 2, 0). At level 1
            // pinching goes to 0, and a further pinch changes nothing but still returns true.
            if (detector.getScaleFactor() > 1) {

                zoomRatio = Math.min(zoomLevel + 2, cameraView.getCameraHelper().getMaxZoom());
                try {
                    if (zoomLevel < zoomRatio) {
                        zoomLevel = (int) zoomRatio;
                        cameraView.getCameraHelper().setZoom(zoomLevel);
                        zoomInProgress = true;
                    }
                } catch (Exception ex) {
                    return false;
                }

            } else if (detector.getScaleFactor() < 1) {
                zoomRatio = Math.max(zoomLevel - 2, 0);
                try {
                    if (zoomLevel > zoomRatio) {
                        zoomLevel = (int) zoomRatio;
                        cameraView.getCameraHelper().setZoom(zoomLevel);
                        zoomInProgress = true;
                    }
                } catch (Exception ex) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Screen height plus the scaler's bottom offset, or 0 before AppState.screenSize is known.
     */
    private int getFullHeight(){
        if(AppState.screenSize != null) {
            return ScreenScaler.getInstance(this).getBottomOffset() + AppState.screenSize.y;
        }
        return 0;
    }

    /**
     * Confirmed single taps, which GestureDetector sends only when no second tap follows, go to
     * handleTapFocus once the camera helper exists; flings go to onFlingGesture, and double taps
     * keep the default behaviour.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        public TapGestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (cameraView == null) return false;
            if (cameraView.getCameraHelper() == null) return false;
            return handleTapFocus(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return onFlingGesture(e1, e2);
        }

    }
}
