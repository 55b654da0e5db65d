/*
 * Robolectric tests with native graphics on a fixed 360x640dp xhdpi screen that operate
 * ActivityCameraInternal's controls through clicks, touches and key events. Each test checks the
 * view state, the "pictail_pref" preferences and the parameters of the shadowed Camera the screen
 * holds. Device setup, opening the screen, adding a camera and waiting on a condition come from
 * CameraScreenTest. The click, tap and pinch helpers advance the main looper by fixed times so
 * that posted work and fades settle before asserting. The restore checks open a second screen
 * after FilterCatalogueTest.startOver(), so the settings have to come back from preferences.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ShadowPlayServices;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.elvaren.android.filter.FilterCatalogueTest;
import com.elvaren.base.ui.NumberSeekbar;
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
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The camera controls, each through a click on the screen, and their restore on the next start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class, qualifiers = "w360dp-h640dp-xhdpi")
public class CameraControlsTest {

    @Before
    public void device() throws Exception {
        CameraScreenTest.setUpDevice();
    }

    private static void click(ActivityCameraInternal activity, int id) {
        activity.findViewById(id).performClick();
        // 700 ms covers the fades the tests assert on, such as ly_seekbar_wrapper reaching alpha 1
        // after btn_beauty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private static Camera.Parameters camera(ActivityCameraInternal activity) {
        // Reads the camera the cameraView's helper holds now, so after a switch it returns the
        // other camera's parameters.
        return activity.cameraView.getCameraHelper().getCamera().getParameters();
    }

    @Test
    public void topMenuTimerFlashGridBrightnessRatioAreKeptAndRestored() throws Exception {
        ActivityController<ActivityCameraInternal> controller = Robolectric.buildActivity(ActivityCameraInternal.class);
        ActivityCameraInternal activity = CameraScreenTest.open(controller);
        SharedPreferences prefs = activity.getSharedPreferences("pictail_pref", 0);
        // Hidden at start; btn_menu toggles it, and the second click further down closes it again.
        View menu = activity.findViewById(R.id.layout_more_menu);
        assertFalse(menu.isShown());
        click(activity, R.id.btn_menu);
        assertTrue(menu.isShown());

        click(activity, R.id.btn_timer);
        // A single click moves the timer from unset (0) to 3 seconds, both in "timer" and on the
        // tv_menu_timer label.
        assertEquals(3, prefs.getInt("timer", 0));
        assertEquals(activity.getString(R.string.text_3_sec), ((TextView) activity.findViewById(R.id.tv_menu_timer)).getText().toString());

        click(activity, R.id.btn_flash);
        // The flash key carries the camera id: flash_0 is the rear camera, and the front test
        // below seeds flash_1. One click gives "auto", applied to the camera parameters as well.
        assertEquals("auto", prefs.getString("flash_0", null));
        assertEquals("auto", camera(activity).getFlashMode());

        click(activity, R.id.btn_grid);
        // The -1 fallback shows that a value was written; grid type 0 shows the guide overlay.
        assertEquals(0, prefs.getInt("mGridType", -1));
        GuideOverlayView grid = (GuideOverlayView) activity.findViewById(R.id.layout_guide);
        assertTrue(grid.isShown());

        click(activity, R.id.btn_bright);
        // Turning "bright" on enables the exposure seekbar.
        assertTrue(prefs.getBoolean("bright", false));
        assertTrue(activity.findViewById(R.id.sb_exposure).isEnabled());

        // tutorial: the filter experience again, as a retry that answers 1989
        click(activity, R.id.btn_tutorial);
        // The tutorial re-runs ActivityCamera for a result with request code 1989 and the
        // isFilterExRetry flag set.
        ShadowActivity.IntentForResult retry = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1989, retry.requestCode);
        assertEquals(ActivityCamera.class.getName(), retry.intent.getComponent().getClassName());
        assertTrue(retry.intent.getBooleanExtra("isFilterExRetry", false));

        click(activity, R.id.btn_menu);
        assertFalse(menu.isShown());

        // full -> 1:1: the preview is laid out square
        assertEquals(CameraBaseActivity.PicRatio.PIC_FULL, activity.picRatio);
        click(activity, R.id.btn_switch_ratio);
        assertEquals(CameraBaseActivity.PicRatio.PIC_1X1, activity.picRatio);
        // The rear ratio is stored as the PicRatio ordinal under rearPicMode. The equal width and
        // height check the square layout.
        assertEquals(CameraBaseActivity.PicRatio.PIC_1X1.ordinal(), prefs.getInt("rearPicMode", -1));
        assertEquals(activity.previewView.getWidth(), activity.previewView.getHeight());

        // the next start: the new screen comes up as the old one goes (whose onDestroy would end
        // the process, as the app does on a device)
        controller.pause();
        // Resets the filter catalogue, as a new process would.
        FilterCatalogueTest.startOver();
        // Sets the rear camera's flash back to off, so the "auto" checked below must be reapplied
        // from flash_0.
        Camera.open(0).getParameters().setFlashMode("off");
        ActivityCameraInternal again = CameraScreenTest.open(Robolectric.buildActivity(ActivityCameraInternal.class));
        controller.stop();
        assertEquals(activity.getString(R.string.text_3_sec), ((TextView) again.findViewById(R.id.tv_menu_timer)).getText().toString());
        assertEquals("auto", camera(again).getFlashMode());
        assertTrue(again.findViewById(R.id.layout_guide).isShown());
        assertTrue(again.findViewById(R.id.sb_exposure).isEnabled());
        assertEquals(CameraBaseActivity.PicRatio.PIC_1X1, again.picRatio);
    }

    @Test
    public void tapFocusPinchZoomBeautyAndSwitchCameraRestoresThatCamerasSettings() throws Exception {
        // Adds camera id 1 as a front camera, so btn_switch_cam has a target.
        CameraScreenTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        final ActivityCameraInternal activity = CameraScreenTest.open(Robolectric.buildActivity(ActivityCameraInternal.class));
        SharedPreferences prefs = activity.getSharedPreferences("pictail_pref", 0);

        // a tap on the preview focuses there, with the focus ring
        View touch = activity.findViewById(R.id.layout_touch);
        long now = SystemClock.uptimeMillis();
        // A tap at (200, 300) is a down and an up 50 ms apart; the 400 ms idle lets the focus
        // request and the ring appear.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Camera rear = activity.cameraView.getCameraHelper().getCamera();
        assertTrue(shadowOf(rear).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, rear.getParameters().getFocusMode());
        assertTrue(activity.findViewById(R.id.focus_view).isShown());

        // a pinch zooms the rear camera
        pinch(touch);
        // Any zoom above zero shows the pinch was handled; the value is kept as the base for the
        // key check.
        int zoom = rear.getParameters().getZoom();
        assertTrue(zoom > 0);
        // and so does the zoom key, two steps a press
        activity.onKeyUp(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
        assertEquals(zoom + 2, rear.getParameters().getZoom());

        // btn_beauty shows the beauty bar, levels 0..5; the level is kept for the rear camera
        NumberSeekbar beauty = (NumberSeekbar) activity.findViewById(R.id.sb_beauty);
        // Before btn_beauty the bar is faded out, so a tap at 90% of its width leaves the progress
        // at 0.
        tap(beauty, beauty.getWidth() * 0.9f, beauty.getHeight() / 2f);
        assertEquals(0, beauty.getProgress()); // faded out, it takes no touch
        click(activity, R.id.btn_beauty);
        assertTrue(beauty.isShown());
        assertEquals(1f, activity.findViewById(R.id.ly_seekbar_wrapper).getAlpha(), 0f);
        tap(beauty, beauty.getWidth() * 0.9f, beauty.getHeight() / 2f);
        // After the bar is shown, the same tap sets a level in 1..5, saved under beautyLevelBack
        // for the rear camera.
        int rearLevel = beauty.getProgress();
        assertTrue(rearLevel > 0 && rearLevel <= 5);
        assertEquals(rearLevel, prefs.getInt("beautyLevelBack", -1));

        // front: its own ratio (4:3 by default), flash and beauty level
        prefs.edit().putString("flash_1", "off").commit();
        click(activity, R.id.btn_switch_cam);
        // The switch completes asynchronously; this waits until the helper reports the front
        // camera and the surface is ready again.
        CameraScreenTest.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return activity.cameraView.getCameraHelper().isFront() && activity.surfaceReady;
            }
        });
        // The front camera's state: cameraId becomes 1, the ratio is 4:3, and the beauty bar shows
        // the beautyLevel value, read with a fallback of 3 here, instead of the rear's
        // beautyLevelBack.
        assertEquals(1, prefs.getInt("cameraId", 0));
        assertEquals(CameraBaseActivity.PicRatio.PIC_4X3, activity.picRatio);
        assertEquals("off", camera(activity).getFlashMode());
        assertEquals(prefs.getInt("beautyLevel", 3), beauty.getProgress());

        // back on the rear (a switch blocks the next for 2.5 s): its own level again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        click(activity, R.id.btn_switch_cam);
        CameraScreenTest.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !activity.cameraView.getCameraHelper().isFront() && activity.surfaceReady;
            }
        });
        assertEquals(rearLevel, beauty.getProgress());
    }

    /** Started on the front camera, the rear keeps the ratio saved for it. */
    @Test
    public void eachCameraKeepsItsRatioFromAFrontStart() throws Exception {
        CameraScreenTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Starts on the front camera with 1:1 saved for the rear. The front opens at 4:3, and
        // switching to the rear must pick up the rear's 1:1 from rearPicMode.
        RuntimeEnvironment.getApplication().getSharedPreferences("pictail_pref", 0).edit().putInt("cameraId", 1)
                .putInt("rearPicMode", CameraBaseActivity.PicRatio.PIC_1X1.ordinal()).commit();
        final ActivityCameraInternal activity = CameraScreenTest.open(Robolectric.buildActivity(ActivityCameraInternal.class));
        assertEquals(CameraBaseActivity.PicRatio.PIC_4X3, activity.picRatio);
        click(activity, R.id.btn_switch_cam);
        CameraScreenTest.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return !activity.cameraView.getCameraHelper().isFront() && activity.surfaceReady;
            }
        });
        assertEquals(CameraBaseActivity.PicRatio.PIC_1X1, activity.picRatio);
    }

    @Test
    public void timedShotWaitsForTheCountdown() throws Exception {
        // A 3-second timer is stored before the screen opens, so the shot button starts a
        // countdown.
        RuntimeEnvironment.getApplication().getSharedPreferences("pictail_pref", 0).edit().putInt("timer", 3).commit();
        final ActivityCameraInternal activity = CameraScreenTest.open(Robolectric.buildActivity(ActivityCameraInternal.class));
        // No idle follows the click, so the pending handler message can be checked before the
        // looper runs it.
        activity.findViewById(R.id.btn_shot).performClick();
        // the shot is only queued behind the countdown (3, 2, 1 a second apart)
        assertTrue(activity.handler.hasMessages(112));
        assertFalse(activity.previewView.isCapturing());
        // Idling shows tv_timer; the wait then lasts until CameraScreenTest.savedPicture finds the
        // captured picture.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.tv_timer).isShown());
        CameraScreenTest.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return CameraScreenTest.savedPicture(activity) != null;
            }
        });
    }

    private static void tap(View view, float x, float y) {
        // The coordinates are in the view's own frame; the 100 ms idle lets the tap's effect
        // settle.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Two fingers moving apart. */
    private static void pinch(View view) {
        // Pointer 0 starts at x 300 and pointer 1 at x 420, both on y 640, so they are 120 px
        // apart. Six moves spread each finger 40 px further per step, ending at x 60 and 660, 600
        // px apart.
        long down = SystemClock.uptimeMillis();
        // Pointer ids are 0 (the default) and 1, set on the second entry.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        view.dispatchTouchEvent(fingers(down, down, MotionEvent.ACTION_DOWN, props, 1, 0));
        // The pointer index is shifted into the action, so this is the second finger going down;
        // the count of 2 makes the event carry both pointers.
        view.dispatchTouchEvent(fingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 2, 0));
        for (int i = 1; i <= 6; i++) {
            view.dispatchTouchEvent(fingers(down, down + 10 + 20 * i, MotionEvent.ACTION_MOVE, props, 2, 40 * i));
        }
        // The second finger lifts first at the full spread of 240, then the first finger ends the
        // gesture with a count of 1.
        view.dispatchTouchEvent(fingers(down, down + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 2, 240));
        view.dispatchTouchEvent(fingers(down, down + 160, MotionEvent.ACTION_UP, props, 1, 240));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static MotionEvent fingers(long down, long time, int action, MotionEvent.PointerProperties[] props, int count, float spread) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // With a spread of s the fingers sit at 300 - s and 420 + s, 120 + 2s apart; count selects
        // whether one or both entries are used.
        coords[0].x = 300 - spread;
        coords[0].y = 640;
        coords[1].x = 420 + spread;
        coords[1].y = 640;
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
