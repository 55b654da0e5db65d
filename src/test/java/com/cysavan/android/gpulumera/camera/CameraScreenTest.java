package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.support.v7.widget.RecyclerView;

import com.cysavan.android.gpulumera.NoNetwork;
import com.cysavan.android.gpulumera.ShadowPlayServices;
import com.cysavan.android.gpulumera.base.StorageTest;
import com.cysavan.android.gpulumera.filter.AppState;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.filter.FilterCatalogueTest;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.util.ScreenScaler;
import com.teacorp.foodcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Camera screen tests on a 360x640 dp xhdpi screen, 720x1280 px, with native graphics so bitmaps
 * hold real pixels and saved JPEGs decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class, qualifiers = "w360dp-h640dp-xhdpi")
public class CameraScreenTest {

    @Before
    public void device() throws Exception {
        // VideoRecordTest runs this same setup before its own.
        setUpDevice();
    }

    /** The normal permissions the manifest names: held from install on a device. */
    public static final String[] INSTALL_PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK};

    /**
     * A new filter catalogue (an earlier test's screens still listen to the old one), permissions
     * granted, a rear camera, and this run's storage as the save folder (AppState's
     * default folder is fixed when the class loads, in an earlier test's storage). The screen
     * sizes, measured once per process, are measured anew on this test's screen.
     */
    public static void setUpDevice() throws Exception {
        NoNetwork.install();
        FilterCatalogueTest.startOver();
        AppState.screenSize = null;
        AppState.bottomHeight = 0;
        ReflectionHelpers.setStaticField(ScreenScaler.class, "instance", null);
        // The runtime permissions, granted before any screen opens; the install ones are granted
        // separately below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INSTALL_PERMISSIONS);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // commit(), not apply(): the path is written before this returns, ahead of any screen
        // reading it.
        RuntimeEnvironment.getApplication().getSharedPreferences("pictail_pref", 0).edit()
                .putString("imageSavePath", Environment.getExternalStorageDirectory() + "/DCIM/Foodie").commit();
    }

    /**
     * Reads only the image header, so no pixels are allocated. A missing file or one that is not a
     * decodable image gives null, which fails the check.
     */
    static String mimeType(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds.outMimeType;
    }

    /** The path of the first picture row in MediaStore, or null. */
    public static String savedPicture(Context context) {
        // No selection or order. The tests keep to one picture, so the first row is that one.
        Cursor row = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            // An empty table gives null, which the callers' waits read as not saved yet.
            return row != null && row.moveToFirst() ? row.getString(0) : null;
        } finally {
            if (row != null) row.close();
        }
    }

    /** A camera with the usual 4:3 and 16:9 preview and picture sizes (Robolectric's has 4:3 only). */
    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Usual sensor mountings. The sideways test counts on 90 for the rear camera.
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        // Added to the shadow's own 4:3 preview sizes; 1280x720 and 1920x1080 are both 16:9.
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        // The raw key replaces the picture list with two 4:3 sizes (640x480, 1280x960) and two
        // 16:9 ones.
        parameters.set("picture-size-values", "640x480,1280x960,1280x720,1920x1080");
        parameters.set("zoom-supported", "true");
        // Zoom is offered with levels 0 to 30, starting unzoomed.
        parameters.set("max-zoom", "30");
        parameters.set("zoom", "0");
        // Released so the screen can open the same id itself.
        camera.release();
    }

    /**
     * Polls up to 3000 times, each round sleeping 10 ms and moving the main clock 10 ms. That
     * gives about 30 s of both before the final assertion fails the test.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // the main thread's clock moves with the background threads' time; a loaded machine needs longer
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Runs what the last round posted, then checks once more, so a condition undone by that
        // work fails.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    /** Opens the screen and hands the preview its SurfaceTexture, as the system does. */
    public static ActivityCameraInternal open(ActivityController<ActivityCameraInternal> controller) throws Exception {
        // setup() takes the screen through create, start and resume; the idle runs what they
        // posted.
        final ActivityCameraInternal activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextureView preview = (TextureView) activity.findViewById(R.id.surfaceView);
        // 720x1280 is the 360x640 dp screen in px at xhdpi's 2x.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The camera opens on background threads, so all four states are polled.
                return activity.cameraView != null && activity.cameraView.isCameraOpened()
                        && activity.previewView.isPreviewing() && activity.surfaceReady;
            }
        });
        return activity;
    }

    @Test
    public void shotIsSavedRegisteredAndShown() throws Exception {
        // a later start, after the first run: the screen still opens on the photo shutter
        RuntimeEnvironment.getApplication().getSharedPreferences("pictail_pref", 0).edit()
                .putBoolean("isCameraFirst", false).commit();
        final ActivityCameraInternal activity = open(Robolectric.buildActivity(ActivityCameraInternal.class));
        assertTrue(!activity.isFinishing());
        View shot = activity.findViewById(R.id.btn_shot);
        // A width above 0 shows the button was laid out, not just made visible.
        assertTrue(shot.isShown() && shot.getWidth() > 0);
        assertTrue(activity.findViewById(R.id.btn_switch_cam).getWidth() > 0);

        // The shadow camera takes the picture. Saving runs in the background, hence the wait.
        shot.performClick();
        // the row, and the JPEG written through it
        await(new Callable<Boolean>() {
            public Boolean call() {
                String path = savedPicture(activity);
                return path != null && "image/jpeg".equals(mimeType(path));
            }
        });
        // The file lands in the folder AppState holds, which setUpDevice pointed at this run's
        // storage.
        assertEquals(new File(AppState.galleryPath), new File(savedPicture(activity)).getParentFile());
        ImageView thumbnail = (ImageView) activity.findViewById(R.id.iv_save_status);
        assertNotNull(thumbnail.getDrawable());
    }

    /** A later screen of the process, phone sideways: the shot's frame is shown turned as the phone is. */
    @Test
    public void sidewaysShotOnALaterScreenIsShownTurned() throws Exception {
        AppState.captureRotation = 90; // an earlier screen took its last shot sideways
        final ActivityCameraInternal activity = open(Robolectric.buildActivity(ActivityCameraInternal.class));
        ((OrientationEventListener) ReflectionHelpers.getField(activity, "orientationListener")).onOrientationChanged(90);
        // Gives the screen a second to act on the new orientation before the shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_shot).performClick();
        await(() -> savedPicture(activity) != null && !activity.captureInProgress);
        // the shot as the JPEG path hands it on (Robolectric's camera gives empty JPEG bytes)
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        activity.saveCapturedBitmaps(shot, shot.copy(Bitmap.Config.ARGB_8888, true), null, false);
        // The renderer and its rotation are private, so both are read by reflection.
        final Object renderer = ReflectionHelpers.getField(activity.previewView, "renderer");
        // the rear sensor's 90 degrees plus the phone's 90
        await(() -> ReflectionHelpers.getField(renderer, "rotation") == Rotation.ROTATION_180);
    }

    /** The screen fetches the remote config at once; a cancelled request (an overlap) is no refusal. */
    @Test
    public void heldNetworkPermissionsFetchTheConfigAndACancelledRequestIsNoRefusal() throws Exception {
        final ActivityCameraInternal activity = open(Robolectric.buildActivity(ActivityCameraInternal.class));
        final SharedPreferences prefs = activity.getSharedPreferences("pictail_pref", 0);
        // The fetch answers asynchronously; a stored forceUpdateVer marks that its result was
        // written.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.contains("forceUpdateVer");
            }
        });
        // 0 was stored; -1 would mean the key is missing.
        assertEquals(0, prefs.getInt("seriesVersion", -1));

        // Empty names and results are how a cancelled request is reported.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof PermissionDialog);
        }
    }

    /** The row flips both ways and shows its state; the screen's tap follows it once the panel is closed. */
    @Test
    public void touchShotRowTurnsTheRearPreviewsTapIntoAShotAndBack() throws Exception {
        final ActivityCameraInternal activity = open(Robolectric.buildActivity(ActivityCameraInternal.class));
        String title = activity.getString(R.string.setting_touch_shot);
        // The first tap on the row turns touch shot on.
        StorageTest.findText(StorageTest.settings(activity), title).performClick();
        // The panel is closed so the taps reach the preview.
        activity.findViewById(R.id.btn_close).performClick();
        tapPreview(activity);
        await(() -> savedPicture(activity) != null && "image/jpeg".equals(mimeType(savedPicture(activity))));
        // The shot must finish before the row is flipped back.
        await(() -> !activity.captureInProgress);

        // Looked up again after each click, as the rows may be rebound.
        RecyclerView list = StorageTest.settings(activity);
        StorageTest.findText(list, title).performClick();
        assertFalse(activity.getSharedPreferences("pictail_pref", 0).getBoolean("isTouchShot", true));
        list = StorageTest.settings(activity);
        ImageView state = (ImageView) StorageTest.findText(list, title).findViewById(R.id.iv_state);
        // The off state is told by the resource its drawable came from.
        assertEquals(R.drawable.setting_ic_toggle_off, shadowOf(state.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.btn_close).performClick();
        tapPreview(activity);
        // With touch shot off, the same tap only focuses.
        assertFalse(activity.captureInProgress);
    }

    /** Taps the preview (the first tap closes the open menu), and the camera answers the focus. */
    private static void tapPreview(ActivityCameraInternal activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View touch = activity.findViewById(R.id.layout_touch);
        // Down and up at the same spot, 50 ms apart, twice, with a second of idle after each tap.
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
            touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 300, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Focus is asked of the camera the helper holds. Answering it lets a touch shot go on.
        final Camera camera = activity.cameraView.getCameraHelper().getCamera();
        await(() -> shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tall screen starts on the full ratio; a rear camera with 4:3 preview sizes only (Robolectric's own) still opens, on a 4:3 preview. */
    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    public void cameraWithout16x9PreviewSizesOpensWithA4x3Preview() throws Exception {
        // Only a default CameraInfo: facing back, orientation 0, and no sizes beyond Robolectric's
        // own.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityCameraInternal activity = open(Robolectric.buildActivity(ActivityCameraInternal.class));
        // width*3 == height*4 holds for 4:3 with width the long side, e.g. 640x480 gives 1920 =
        // 1920.
        assertEquals(activity.previewWidth * 3, activity.previewHeight * 4);
    }
}
